package link.e4steam.api.addon;

/** Stand-in for an e4steam addon id. */
public record AddonId(String value) {
}
