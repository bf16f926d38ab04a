package net.minecraft.client.gui;

import java.util.TreeMap;

/** Stand-in for Minecraft's GuiGraphics: lays text out in rows by y, then x. */
public class GuiGraphics {
    private final TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();

    public void drawString(Font font, String text, int x, int y, int color) {
        rows.computeIfAbsent(y, row -> new TreeMap<>()).put(x, text);
    }

    public String text() {
        StringBuilder out = new StringBuilder();
        rows.values().forEach(row -> out.append(String.join("  ", row.values())).append('\n'));
        return out.toString();
    }
}
