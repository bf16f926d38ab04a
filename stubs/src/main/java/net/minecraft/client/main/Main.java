package net.minecraft.client.main;

import java.io.*;
import java.util.List;
import java.util.concurrent.*;

import link.e4steam.E4steamCore;
import link.e4steam.steam.SteamRuntime;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.*;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.*;
import net.neoforged.neoforge.client.event.lifecycle.*;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Stand-in for Minecraft's client main, in text mode: starts the e4steam core, then the mod as the
 * chosen loader would, and reads commands, one a line, running queued client tasks meanwhile.
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        boolean neoforge = options.contains("neoforge");
        Minecraft minecraft = new Minecraft(new User(options.get(options.indexOf("--username") + 1)));
        E4steamCore.start();
        Object mod = Class.forName(options.get(options.indexOf("--entrypoint") + 1)).getConstructor().newInstance();
        if (neoforge) {
            NeoForge.EVENT_BUS.post(new ClientStartedEvent(minecraft));
        } else {
            ((ClientModInitializer) mod).onInitializeClient();
        }
        minecraft.gui.setScreen(new TitleScreen());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; !(line = next(minecraft, lines, Long.MAX_VALUE)).equals("quit"); ) {
            String[] words = (line.trim() + " ").split(" +", 2);
            switch (words[0]) {
                case "friends" -> click(minecraft.gui.screen(), "Friends ");
                case "click" -> click(minecraft.gui.screen(), words[1]);
                case "show" -> show(minecraft.gui.screen());
                case "host" -> SteamRuntime.get().host();
                case "wait" -> next(minecraft, new LinkedBlockingQueue<>(), System.currentTimeMillis() + Long.parseLong(words[1].trim()));
                default -> System.out.println("commands: friends, show, click LABEL [N], host, wait MS, quit");
            }
        }
        if (neoforge) {
            NeoForge.EVENT_BUS.post(new ClientStoppingEvent(minecraft));
        } else {
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        }
        E4steamCore.stop();
    }

    /** Runs client tasks until a line comes or the time is up. */
    private static String next(Minecraft minecraft, BlockingQueue<String> lines, long until) throws InterruptedException {
        String line;
        while ((line = lines.poll(10L, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < until) {
            minecraft.runTasks();
        }
        return line;
    }

    /** Presses the Nth (by default the first) active button with that label. */
    private static void click(Screen screen, String label) {
        String[] parts = label.trim().split(" (?=\\d+$)");
        List<AbstractWidget> buttons = screen.children().stream()
                .filter(widget -> widget.active && widget.getMessage().getString().equals(parts[0])).toList();
        int nth = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        if (buttons.size() < nth) {
            System.out.println("no active button " + label);
        } else {
            buttons.get(nth - 1).onPress(() -> 0);
        }
    }

    private static void show(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0f);
        System.out.print("== " + screen.getTitle().getString() + "\n" + graphics.text());
    }
}
