/*
 * Hooks the start of every sprite icon button's onPress, and for the friends button swaps in a
 * SteamFriendsScreen built with the currently open screen as its parent.
 */
package dev.caltalor.e4steamfriends.mixin;

import dev.caltalor.e4steamfriends.client.SteamFriendsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpriteIconButton.class)
public abstract class FriendsButtonMixin {

    /**
     * With require = 1, loading fails if this injection matches nothing.
     */
    @Inject(
        method = "onPress",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void e4steam$openSteamFriends(InputWithModifiers modifiers, CallbackInfo ci) {
        // The mixin targets every sprite icon button; only the friends button is redirected.
        if (!((Object)this instanceof FriendsButton)) return;

        Minecraft minecraft = Minecraft.getInstance();
        // The parent is read before setScreen replaces it.
        Screen parent = minecraft.gui.screen();
        minecraft.gui.setScreen(new SteamFriendsScreen(parent));
        // Cancelling skips the rest of the original onPress.
        ci.cancel();
    }
}
