package net.minecraft.client.gui.components.toasts;

/** Stand-in for Minecraft's toast manager; toasts print (see SystemToast). */
public class ToastManager {
}
