package com.codedisaster.steamworks;

import java.io.*;
import java.nio.file.*;
import java.util.Properties;

/**
 * Stand-in for steamworks4j's SteamAPI and the Steam client: a shared folder, one file a Steam user,
 * STEAMID.properties (name, state, rp.KEY rich presence). Settings: steam.id, steam.name, steam.dir.
 */
public class SteamAPI {
    static Path folder;
    static long localId;

    public static boolean init() {
        String id = System.getProperty("steam.id");
        if (id == null || System.getProperty("steam.dir") == null) {
            return false;
        }
        folder = Path.of(System.getProperty("steam.dir"));
        localId = Long.parseUnsignedLong(id);
        return write(localId, user(System.getProperty("steam.name", id), "Online"));
    }

    public static void shutdown() { write(localId, user(read(localId).getProperty("name"), "Offline")); }

    /** As steamworks4j's SteamUser.getSteamID(). */
    public static SteamID getSteamID() { return new SteamID(localId); }

    static Path file(long id) { return folder.resolve(Long.toUnsignedString(id) + ".properties"); }

    private static Properties user(String name, String state) {
        Properties user = new Properties();
        user.setProperty("name", name);
        user.setProperty("state", state);
        return user;
    }

    static Properties read(long id) {
        Properties user = new Properties();
        try (Reader in = Files.newBufferedReader(file(id))) {
            user.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return user;
    }

    /** Moved in whole, so that no one reads half a file. */
    static boolean write(long id, Properties user) {
        try {
            Path temporary = Files.createTempFile(Files.createDirectories(folder), "user", ".tmp");
            try (Writer out = Files.newBufferedWriter(temporary)) {
                user.store(out, null);
            }
            Files.move(temporary, file(id), StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
