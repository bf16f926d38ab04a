package link.e4steam.api.runtime;

/** Stand-in for the e4steam runtime's state: whether Steam is signed in, and as whom. */
public record RuntimeSnapshot(boolean steamReady, String steamId) {
}
