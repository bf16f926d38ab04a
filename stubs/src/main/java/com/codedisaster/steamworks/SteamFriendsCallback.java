package com.codedisaster.steamworks;

/** Stand-in for steamworks4j's SteamFriendsCallback: the one callback the mod relays (it has the others too). */
public interface SteamFriendsCallback {
    void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend);
}
