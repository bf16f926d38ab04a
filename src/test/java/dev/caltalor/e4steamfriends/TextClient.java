/*
 * Runs the text launcher on its own thread, with System.in fed from send() and System.out captured
 * into a buffer. The await methods poll the output or Alice's user file until the text appears or
 * 10 seconds pass. The static helpers set Alice's sign-in properties, write Bob's file and read
 * Alice's.
 */
package dev.caltalor.e4steamfriends;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import launch.TextLauncher;

/** The README's text client in this JVM, as Alice (Steam id 100); Bob (200) is a friend written by hand. */
public final class TextClient {

    private final PipedOutputStream input = new PipedOutputStream();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Path steam;

    TextClient(Path steam, String loader) throws IOException {
        this.steam = steam;
        // The JVM-wide standard streams are replaced, so only one client can run at a time.
        System.setIn(new PipedInputStream(input));
        System.setOut(new PrintStream(output, true));
        new Thread(() -> assertDoesNotThrow(() -> TextLauncher.main(
                new String[] {"--loader", loader, "--username", "alice_mc"}))).start();
    }

    public static void signIn(Path steam) {
        System.setProperty("steam.id", "100");
        System.setProperty("steam.dir", steam.toString());
    }

    public static void bob(Path steam, String... presence) throws IOException {
        // All the extra presence lines go into one list element, and an empty call leaves a blank
        // last line.
        Files.write(steam.resolve("200.properties"), List.of("name=Bob", "state=Online",
                "rp.e4steam_version=26.2", "rp.e4steam_minecraft=bob_mc", String.join("\n", presence)));
    }

    public static String alice(Path steam) {
        try {
            return Files.readString(steam.resolve("100.properties"));
        } catch (IOException notYetWritten) {
            return "";
        }
    }

    void send(String... commands) throws IOException {
        input.write((String.join("\n", commands) + "\n").getBytes());
        input.flush();
    }

    String output() {
        return output.toString();
    }

    void await(String text) {
        await(() -> output().contains(text));
    }

    void awaitAlice(String text) {
        await(() -> alice(steam).contains(text));
    }

    void quit() throws IOException {
        send("quit");
        // Waits until the client has shut Steam down, which marks Alice Offline in her file.
        awaitAlice("state=Offline");
    }

    private void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            // On timeout, the assertion message is the whole captured output.
            assertTrue(System.currentTimeMillis() < deadline, this::output);
            Thread.onSpinWait();
        }
    }
}
