package dev.caltalor.e4steamfriends.neoforge;

import dev.caltalor.e4steamfriends.client.FriendsController;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.lifecycle.ClientStartedEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStoppingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge mod entry point (client-only). Starts the friends controller when the
 * client boots and closes it again when the client stops.
 */
@Mod(value = E4steamFriendsNeoForge.MOD_ID, dist = Dist.CLIENT)
public final class E4steamFriendsNeoForge {
	/**
	 * Must match the mod id in the mod metadata file.
	 */
	public static final String MOD_ID = "e4steam_friends";

	public E4steamFriendsNeoForge() {
		// Registering this instance lets the non-static @SubscribeEvent methods receive lifecycle
		// events; without it the controller is never started or closed.
		NeoForge.EVENT_BUS.register(this);
	}

	@SubscribeEvent
	public void clientStarted(ClientStartedEvent event) {
		FriendsController.get().start(event.getClient());
	}

	@SubscribeEvent
	public void clientStopping(ClientStoppingEvent event) {
		// Runs before shutdown, so the controller can close while the client still exists.
		FriendsController.get().close();
	}
}
