package net.minecraft.client.input;

/** Stand-in for Minecraft's input event with its modifier keys. */
public interface InputWithModifiers {
    int modifiers();
}
