package net.minecraft.client.gui;

/** Stand-in for Minecraft's font: nothing to measure in text mode. */
public class Font {
}
