package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Button and its builder; it renders as its label in brackets. */
public class Button {
    public boolean active = true;
    private final int x;
    private final int y;
    private final Component message;
    private final OnPress onPress;

    protected Button(int x, int y, Component message, OnPress onPress) {
        this.x = x;
        this.y = y;
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public Component getMessage() { return message; }
    public void onPress(InputWithModifiers input) { onPress.onPress(this); }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(null, "[" + message.getString() + (active ? "]" : "] (inactive)"), x, y + 6, -1);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public record Builder(Component message, OnPress onPress, int... position) {
        /**
         * Width and height are dropped, and build fails unless bounds was called first;
         * Minecraft's builder keeps the size and has a default position.
         */
        public Builder bounds(int x, int y, int width, int height) { return new Builder(message, onPress, x, y); }
        public Button build() { return new Button(position[0], position[1], message, onPress); }
    }
}
