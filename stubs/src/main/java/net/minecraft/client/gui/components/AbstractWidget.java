package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's widgets, all buttons here: each renders as its label in brackets. */
public abstract class AbstractWidget {
    public boolean active = true;
    private final int x;
    private final int y;
    private final Component message;

    protected AbstractWidget(int x, int y, Component message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public Component getMessage() { return message; }
    public abstract void onPress(InputWithModifiers input);

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(null, "[" + message.getString() + (active ? "]" : "] (inactive)"), x, y + 6, -1);
    }
}
