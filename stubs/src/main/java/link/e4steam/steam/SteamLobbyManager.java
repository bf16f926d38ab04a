/*
 * Hosting reuses one random nonzero lobby id, and requestJoin records the lobby as joined and
 * bridges its host.
 */
package link.e4steam.steam;

import com.codedisaster.steamworks.*;

import java.util.concurrent.ThreadLocalRandom;

/** Stand-in for the e4steam core's lobby manager: hosts a lobby, joins one, bridged to its host. */
final class SteamLobbyManager {
    private final SteamRuntime runtime;
    private final SteamMatchmaking matchmaking = new SteamMatchmaking();
    private volatile long hostLobbyId;
    private volatile long requestedLobbyId;
    private volatile long guestLobbyId;

    SteamLobbyManager(SteamRuntime runtime) {
        this.runtime = runtime;
    }

    long host() {
        hostLobbyId = hostLobbyId != 0L ? hostLobbyId : ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
        return hostLobbyId;
    }

    private boolean requestJoin(SteamID lobby, SteamID host) {
        requestedLobbyId = SteamNativeHandle.getNativeHandle(lobby);
        guestLobbyId = requestedLobbyId;
        runtime.bridges.add(SteamNativeHandle.getNativeHandle(host));
        System.out.println("[e4steam] joined lobby " + guestLobbyId + " of " + SteamNativeHandle.getNativeHandle(host));
        return true;
    }
}
