/*
 * Declares only CLIENT_STOPPING, unlike Fabric API, which also has CLIENT_STARTED.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

/** Stand-in for Fabric API's client lifecycle events: CLIENT_STOPPING. */
public final class ClientLifecycleEvents {
    public static final Event CLIENT_STOPPING = new Event();

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }

    public static final class Event {
        private final List<ClientStopping> listeners = new CopyOnWriteArrayList<>();

        public void register(ClientStopping listener) { listeners.add(listener); }
        public ClientStopping invoker() { return client -> listeners.forEach(listener -> listener.onClientStopping(client)); }
    }
}
