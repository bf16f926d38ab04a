package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Friends button on the title screen. */
public class FriendsButton extends SpriteIconButton {
    public FriendsButton(int x, int y, OnPress onPress) {
        super(x, y, Component.literal("Friends"), onPress);
    }
}
