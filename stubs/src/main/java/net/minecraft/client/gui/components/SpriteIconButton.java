/*
 * Has no sprite or size, unlike Minecraft's.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's SpriteIconButton, with its own press handler. */
public class SpriteIconButton extends Button {
    public SpriteIconButton(int x, int y, Component message, OnPress onPress) {
        super(x, y, message, onPress);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        super.onPress(input);
    }
}
