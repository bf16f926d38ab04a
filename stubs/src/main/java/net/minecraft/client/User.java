package net.minecraft.client;

/** Stand-in for Minecraft's signed-in user: its name. */
public record User(String getName) {
}
