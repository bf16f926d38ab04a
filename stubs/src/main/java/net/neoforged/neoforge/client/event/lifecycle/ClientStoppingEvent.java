package net.neoforged.neoforge.client.event.lifecycle;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ClientStoppingEvent. */
public class ClientStoppingEvent extends Event {
    private final Minecraft client;

    public ClientStoppingEvent(Minecraft client) { this.client = client; }
    public Minecraft getClient() { return client; }
}
