package com.codedisaster.steamworks;

import java.nio.file.Files;

/** Stand-in for steamworks4j's SteamMatchmaking: a native lobby invite reaches a known Steam user. */
public class SteamMatchmaking {
    public boolean inviteUserToLobby(SteamID lobby, SteamID user) {
        return lobby.handle != 0L && Files.exists(SteamAPI.file(user.handle));
    }
}
