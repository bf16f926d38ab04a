package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's system toast: shown as a printed line. */
public class SystemToast {
    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        System.out.println("[toast] " + title.getString() + ": " + message.getString());
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
