package link.e4steam.api.event;

/** Stand-in for an e4steam event type. */
public record EventType<E>(String name) {
}
