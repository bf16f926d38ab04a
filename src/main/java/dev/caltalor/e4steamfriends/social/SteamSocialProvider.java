/*
 * Publishes the local player's version, Minecraft name and hosted lobby as Steam rich presence.
 * Invitations and join requests go out as rich presence keys that end in the receiving friend's
 * id. pollIncomingInvitations() reads each friend's keys addressed to the local id and compares
 * their generation with the newest one seen from that friend. Only a higher generation is stored
 * as pending and passed to the Listener. The mark methods remove pending entries, and snapshot()
 * combines the friend list with what is still pending.
 */
package dev.caltalor.e4steamfriends.social;

import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

/**
 * Steam presence and signals, on the core's Steam thread only. Both travel as Steam rich presence
 * that friends read: a signal under a key addressed to the friend, with a generation in its value.
 */
public final class SteamSocialProvider implements SteamFriendsCallback, AutoCloseable {

    private static final String VERSION_KEY = "e4steam_version";
    private static final String MINECRAFT_NAME_KEY = "e4steam_minecraft";
    private static final String LOBBY_KEY = "e4steam_lobby";
    /** + the friend's Steam id = LOBBY:GENERATION. */
    private static final String INVITATION_KEY = "e4steam_invite_";
    /** + the friend's Steam id = GENERATION. */
    private static final String JOIN_REQUEST_KEY = "e4steam_join_";

    /**
     * Called from pollIncomingInvitations() and from Steam's lobby join callback, with ids passed
     * as native handles.
     */
    public interface Listener {
        void onLobbyJoinRequested(long lobbyId, long friendSteamId);

        void onGuiInvitationReceived(long lobbyId, long friendSteamId, String friendName,
                                     String minecraftName, long invitationGeneration);

        void onGuiJoinRequestReceived(long friendSteamId, String friendName,
                                      String minecraftName, long requestGeneration);
    }

    /**
     * Registers this object as the Steam callback, which is how onGameLobbyJoinRequested reaches
     * the listener.
     */
    private final SteamFriends friends = new SteamFriends(this);
    private final SteamUtils utils;
    private final String gameVersion;
    private final String minecraftName;
    private final Listener listener;
    /** Per friend, the newest generation seen; only a higher one is new. */
    private final Map<Long, Long> seenInvitations = new HashMap<>();
    /**
     * Follows the same rule as seenInvitations; markJoinRequestUnavailable() also raises it, so a
     * dismissed request stays away.
     */
    private final Map<Long, Long> seenJoinRequests = new HashMap<>();
    /**
     * Holds at most one pending entry per friend. A newer signal replaces the value but keeps the
     * friend's place, because LinkedHashMap keeps the first insertion order.
     */
    private final Map<Long, SteamSocialSnapshot.Invitation> invitations = new LinkedHashMap<>();
    private final Map<Long, SteamSocialSnapshot.JoinRequest> joinRequests = new LinkedHashMap<>();
    /**
     * The last generation handed out; nextGeneration() keeps it strictly increasing.
     */
    private long lastGeneration;

    public SteamSocialProvider(SteamUtils utils, String gameVersion, String minecraftName, Listener listener) {
        this.utils = utils;
        this.gameVersion = gameVersion;
        this.minecraftName = minecraftName;
        this.listener = listener;
    }

    public void refreshLocalPresence(boolean hosting, long hostLobbyId) {
        friends.setRichPresence(VERSION_KEY, gameVersion);
        friends.setRichPresence(MINECRAFT_NAME_KEY, minecraftName);
        // An empty value removes the lobby key, so friends see no lobby once hosting stops.
        friends.setRichPresence(LOBBY_KEY, hosting ? Long.toUnsignedString(hostLobbyId) : "");
    }

    public SteamSocialSnapshot snapshot(long localSteamId, long now) {
        List<SteamSocialSnapshot.Friend> list = new ArrayList<>();
        for (SteamID friend : friendIds()) {
            // The state is the enum constant's name, and the lobby is 0 when the friend publishes
            // none or a malformed one.
            list.add(new SteamSocialSnapshot.Friend(id(friend), friends.getFriendPersonaName(friend),
                    friends.getFriendPersonaState(friend).name(), presence(friend, MINECRAFT_NAME_KEY),
                    compatible(friend), number(presence(friend, LOBBY_KEY))));
        }
        return new SteamSocialSnapshot(list, List.copyOf(invitations.values()), List.copyOf(joinRequests.values()));
    }

    public OptionalLong friendLobby(long steamId) {
        SteamID friend = SteamID.createFromNativeHandle(steamId);
        long lobby = number(presence(friend, LOBBY_KEY));
        // A lobby is only offered for a friend on the same version.
        return compatible(friend) && lobby != 0L ? OptionalLong.of(lobby) : OptionalLong.empty();
    }

    public void signalLobbyInvitation(long steamId, long lobbyId) throws IOException {
        // There is one key per friend, so a new invitation overwrites the previous one; for
        // example, lobby 777 at generation 5 reads "777:5".
        if (!friends.setRichPresence(INVITATION_KEY + Long.toUnsignedString(steamId),
                Long.toUnsignedString(lobbyId) + ":" + nextGeneration())) {
            throw new IOException("Steam did not publish the invitation");
        }
    }

    /**
     * Unlike signalLobbyInvitation(), a refusal here is returned as false rather than thrown.
     */
    public boolean requestToJoin(long steamId) {
        return friends.setRichPresence(JOIN_REQUEST_KEY + Long.toUnsignedString(steamId),
                Long.toString(nextGeneration()));
    }

    public void pollIncomingInvitations(long localSteamId, long now) {
        String local = Long.toUnsignedString(localSteamId);
        for (SteamID friend : friendIds()) {
            long friendId = id(friend);
            String name = friends.getFriendPersonaName(friend);
            String minecraft = presence(friend, MINECRAFT_NAME_KEY);
            // A missing key splits into a single element, which gives generation 0 and is never
            // newer than the default of 0.
            String[] invitation = presence(friend, INVITATION_KEY + local).split(":");
            long generation = invitation.length == 2 ? number(invitation[1]) : 0L;
            // Strictly greater, so a signal that is still published is only reported once, however
            // many polls read it.
            if (generation > seenInvitations.getOrDefault(friendId, 0L)) {
                seenInvitations.put(friendId, generation);
                // A malformed lobby part becomes lobby 0.
                long lobby = number(invitation[0]);
                invitations.put(friendId, new SteamSocialSnapshot.Invitation(lobby, friendId, name, minecraft, generation));
                listener.onGuiInvitationReceived(lobby, friendId, name, minecraft, generation);
            }
            // A join request's value holds only its generation.
            generation = number(presence(friend, JOIN_REQUEST_KEY + local));
            if (generation > seenJoinRequests.getOrDefault(friendId, 0L)) {
                seenJoinRequests.put(friendId, generation);
                joinRequests.put(friendId, new SteamSocialSnapshot.JoinRequest(friendId, name, minecraft, generation));
                listener.onGuiJoinRequestReceived(friendId, name, minecraft, generation);
            }
        }
    }

    public void markInvitationUnavailable(long lobbyId) {
        // Removes matching invitations from every friend but leaves seenInvitations alone, so the
        // same generation is not added back by the next poll.
        invitations.values().removeIf(invitation -> invitation.lobbyId() == lobbyId);
    }

    public void markJoinRequestUnavailable(long steamId, long generation) {
        seenJoinRequests.merge(steamId, generation, Math::max);
        // A pending request stays only if it is newer than the one marked: a pending generation 6
        // survives marking 5, while a pending 5 is removed.
        joinRequests.computeIfPresent(steamId, (friend, request) -> request.generation() > generation ? request : null);
    }

    public void openFriendProfile(long steamId) {
        friends.activateGameOverlayToUser(SteamFriends.OverlayToUserDialog.SteamID,
                SteamID.createFromNativeHandle(steamId));
    }

    @Override
    public void close() {
        // Presence is cleared before dispose, so friends stop seeing this player's version, lobby
        // and signals.
        friends.clearRichPresence();
        friends.dispose();
    }

    @Override
    public void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend) {
        listener.onLobbyJoinRequested(id(steamIDLobby), id(steamIDFriend));
    }

    public void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result) {}

    public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {}

    public void onGameOverlayActivated(boolean active) {}

    public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {}

    public void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID) {}

    public void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect) {}

    public void onGameServerChangeRequested(String server, String password) {}

    private List<SteamID> friendIds() {
        // Only immediate friends are listed, and the list is fetched again on every call.
        int count = friends.getFriendCount(SteamFriends.FriendFlags.Immediate);
        List<SteamID> ids = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ids.add(friends.getFriendByIndex(index, SteamFriends.FriendFlags.Immediate));
        }
        return ids;
    }

    private boolean compatible(SteamID friend) {
        // The friend's published version must equal ours exactly.
        return gameVersion.equals(presence(friend, VERSION_KEY));
    }

    private String presence(SteamID friend, String key) {
        return friends.getFriendRichPresence(friend, key);
    }

    /** Steam's clock, so that a restarted client's signals are still newer. */
    private long nextGeneration() {
        // Steam's server time is in seconds and is scaled to milliseconds. At 100 s, the first
        // call gives 100000 and a second call in the same second gives 100001. After a restart
        // resets lastGeneration to 0, the clock still keeps new values above the old ones, unless
        // more than 1000 signals were issued per second.
        lastGeneration = Math.max(lastGeneration + 1L, utils.getServerRealTime() * 1000L);
        return lastGeneration;
    }

    private static long id(SteamID steamId) {
        return SteamNativeHandle.getNativeHandle(steamId);
    }

    /** 0 for a missing or malformed value. */
    private static long number(String value) {
        try {
            // The value is parsed as unsigned, so Steam ids above Long.MAX_VALUE survive the round
            // trip with Long.toUnsignedString.
            return Long.parseUnsignedLong(value);
        } catch (NumberFormatException notANumber) {
            return 0L;
        }
    }
}
