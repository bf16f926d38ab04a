package link.e4steam.api.event;

import link.e4steam.api.runtime.RuntimeSnapshot;

/** Stand-in for the event the e4steam core posts when its Steam runtime is ready. */
public record RuntimeReadyEvent(RuntimeSnapshot snapshot) {
    public static final EventType<RuntimeReadyEvent> TYPE = new EventType<>("runtime.ready");
}
