package link.e4steam.api.capability;

/** Stand-in for an e4steam capability id. */
public record CapabilityId(String value) {
}
