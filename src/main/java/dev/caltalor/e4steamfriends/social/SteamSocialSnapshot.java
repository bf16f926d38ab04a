package dev.caltalor.e4steamfriends.social;

import java.util.List;

/** What the friends screen shows: the Steam friends, and their pending invitations and join requests. */
public record SteamSocialSnapshot(List<Friend> friends, List<Invitation> invitations, List<JoinRequest> joinRequests) {

    /** compatible: plays e4steam on this version; lobbyId: the hosted lobby or 0. */
    public record Friend(long steamId, String name, String state, String minecraftName, boolean compatible,
                         long lobbyId) {
    }

    public record Invitation(long lobbyId, long friendSteamId, String friendName, String minecraftName,
                             long generation) {
    }

    public record JoinRequest(long friendSteamId, String friendName, String minecraftName, long generation) {
    }
}
