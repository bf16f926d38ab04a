/*
 * Fabric client entrypoint that starts the shared FriendsController with the Minecraft client and
 * closes it when the client is stopping.
 */
package dev.caltalor.e4steamfriends.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;

public final class E4steamFriendsClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FriendsController.get().start(Minecraft.getInstance());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> FriendsController.get().close());
    }
}
