package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's title screen: its Friends button and one other sprite icon button. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        addRenderableWidget(new FriendsButton(10, 100, button -> System.out.println("[Minecraft] vanilla friends")));
        addRenderableWidget(new SpriteIconButton(40, 100, Component.literal("Language"),
                button -> System.out.println("[Minecraft] language")));
    }
}
