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
import net.minecraft.client.gui.components.*;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.lifecycle.*;
import net.neoforged.neoforge.common.NeoForge;

/** Stand-in for Minecraft's main, in text mode: starts the core, then the mod, and reads commands (see README). */
public final class Main {
    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        boolean neoforge = options.contains("neoforge");
        int username = options.indexOf("--username") + 1;
        Minecraft minecraft = new Minecraft(new User(username > 0 ? options.get(username) : "Player"));
        E4steamCore.start();
        // Only a public no-argument constructor is used; FML can also pass the mod's event bus,
        // container or Dist to an @Mod constructor.
        Object mod = Class.forName(options.get(options.indexOf("--entrypoint") + 1)).getConstructor().newInstance();
        if (neoforge) {
            NeoForge.EVENT_BUS.post(new ClientStartedEvent(minecraft));
        } else {
            ((ClientModInitializer) mod).onInitializeClient();
        }
        minecraft.gui.setScreen(new Screen(Component.literal("Minecraft")) {
            @Override
            protected void init() {
                addRenderableWidget(new FriendsButton(10, 100, button -> System.out.println("[Minecraft] vanilla friends")));
                addRenderableWidget(new SpriteIconButton(40, 100, Component.literal("Language"),
                        button -> System.out.println("[Minecraft] language")));
            }
        });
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
                case "show" -> {
                    GuiGraphics graphics = new GuiGraphics();
                    minecraft.gui.screen().render(graphics, 0, 0, 0f);
                    System.out.print("== " + minecraft.gui.screen().getTitle().getString() + "\n" + graphics.text());
                }
                case "host" -> SteamRuntime.get().host();
                case "wait" -> next(minecraft, new LinkedBlockingQueue<>(), System.currentTimeMillis() + Long.parseLong(words[1].trim()));
                default -> System.out.println("unknown command " + line);
            }
        }
        if (neoforge) {
            NeoForge.EVENT_BUS.post(new ClientStoppingEvent(minecraft));
        } else {
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        }
        E4steamCore.stop();
    }

    /**
     * Queued client tasks run only here, while a command is awaited or during wait; Minecraft
     * drains its task queue on every tick of its own loop.
     */
    private static String next(Minecraft minecraft, BlockingQueue<String> lines, long until) throws InterruptedException {
        String line;
        while ((line = lines.poll(10L, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < until) {
            minecraft.runTasks();
        }
        return line;
    }

    private static void click(Screen screen, String label) {
        String[] parts = label.trim().split(" (?=\\d+$)");
        List<Button> buttons = screen.children().stream()
                .filter(widget -> widget.active && widget.getMessage().getString().equals(parts[0])).toList();
        int nth = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        if (buttons.size() < nth) {
            System.out.println("no active button " + label);
        } else {
            buttons.get(nth - 1).onPress(() -> 0);
        }
    }
}
