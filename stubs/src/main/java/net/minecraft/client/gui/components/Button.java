package net.minecraft.client.gui.components;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Button and its builder. */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, Component message, OnPress onPress) {
        super(x, y, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public void onPress(InputWithModifiers input) { onPress.onPress(this); }

    public interface OnPress {
        void onPress(Button button);
    }

    public record Builder(Component message, OnPress onPress, int... position) {
        public Builder bounds(int x, int y, int width, int height) { return new Builder(message, onPress, x, y); }
        public Button build() { return new Button(position[0], position[1], message, onPress); }
    }
}
