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
 * The Steam social layer, used on the core's Steam thread only. Presence and the two signals travel
 * as Steam rich presence: the local player publishes its game version, Minecraft name and hosted
 * lobby, and each signal under a key addressed to the friend's Steam id; friends read them. A
 * signal's value carries a generation, so one already seen is told from a newer one.
 */
public final class SteamSocialProvider implements SteamFriendsCallback, AutoCloseable {

    private static final String VERSION_KEY = "e4steam_version";
    private static final String MINECRAFT_NAME_KEY = "e4steam_minecraft";
    private static final String LOBBY_KEY = "e4steam_lobby";
    /** Followed by the invited Steam id; the value is LOBBY:GENERATION. */
    private static final String INVITATION_KEY = "e4steam_invite_";
    /** Followed by the Steam id asked to let the player join; the value is GENERATION. */
    private static final String JOIN_REQUEST_KEY = "e4steam_join_";

    public interface Listener {
        void onLobbyJoinRequested(long lobbyId, long friendSteamId);

        void onGuiInvitationReceived(long lobbyId, long friendSteamId, String friendName,
                                     String minecraftName, long invitationGeneration);

        void onGuiJoinRequestReceived(long friendSteamId, String friendName,
                                      String minecraftName, long requestGeneration);
    }

    private final SteamFriends friends = new SteamFriends(this);
    private final SteamUtils utils;
    private final String gameVersion;
    private final String minecraftName;
    private final Listener listener;
    /** Per friend, the newest generation seen; older or equal signals are not taken again. */
    private final Map<Long, Long> seenInvitations = new HashMap<>();
    private final Map<Long, Long> seenJoinRequests = new HashMap<>();
    private final Map<Long, SteamSocialSnapshot.Invitation> invitations = new LinkedHashMap<>();
    private final Map<Long, SteamSocialSnapshot.JoinRequest> joinRequests = new LinkedHashMap<>();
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
        friends.setRichPresence(LOBBY_KEY, hosting ? Long.toUnsignedString(hostLobbyId) : "");
    }

    public SteamSocialSnapshot snapshot(long localSteamId, long now) {
        List<SteamSocialSnapshot.Friend> list = new ArrayList<>();
        for (SteamID friend : friendIds()) {
            list.add(new SteamSocialSnapshot.Friend(id(friend), friends.getFriendPersonaName(friend),
                    friends.getFriendPersonaState(friend).name(), presence(friend, MINECRAFT_NAME_KEY),
                    compatible(friend), number(presence(friend, LOBBY_KEY))));
        }
        return new SteamSocialSnapshot(list, List.copyOf(invitations.values()), List.copyOf(joinRequests.values()));
    }

    /** The lobby that a friend on a compatible version hosts. */
    public OptionalLong friendLobby(long steamId) {
        SteamID friend = SteamID.createFromNativeHandle(steamId);
        long lobby = number(presence(friend, LOBBY_KEY));
        return compatible(friend) && lobby != 0L ? OptionalLong.of(lobby) : OptionalLong.empty();
    }

    public void signalLobbyInvitation(long steamId, long lobbyId) throws IOException {
        if (!friends.setRichPresence(INVITATION_KEY + Long.toUnsignedString(steamId),
                Long.toUnsignedString(lobbyId) + ":" + nextGeneration())) {
            throw new IOException("Steam did not publish the invitation");
        }
    }

    public boolean requestToJoin(long steamId) {
        return friends.setRichPresence(JOIN_REQUEST_KEY + Long.toUnsignedString(steamId),
                Long.toString(nextGeneration()));
    }

    /** Takes in the friends' signals addressed to the local player; only new ones fire the listener. */
    public void pollIncomingInvitations(long localSteamId, long now) {
        String local = Long.toUnsignedString(localSteamId);
        for (SteamID friend : friendIds()) {
            long friendId = id(friend);
            String[] invitation = presence(friend, INVITATION_KEY + local).split(":");
            long invitationGeneration = invitation.length == 2 ? number(invitation[1]) : 0L;
            if (invitationGeneration > seenInvitations.getOrDefault(friendId, 0L)) {
                seenInvitations.put(friendId, invitationGeneration);
                SteamSocialSnapshot.Invitation received = new SteamSocialSnapshot.Invitation(number(invitation[0]),
                        friendId, friends.getFriendPersonaName(friend), presence(friend, MINECRAFT_NAME_KEY),
                        invitationGeneration);
                invitations.put(friendId, received);
                listener.onGuiInvitationReceived(received.lobbyId(), friendId, received.friendName(),
                        received.minecraftName(), invitationGeneration);
            }
            long requestGeneration = number(presence(friend, JOIN_REQUEST_KEY + local));
            if (requestGeneration > seenJoinRequests.getOrDefault(friendId, 0L)) {
                seenJoinRequests.put(friendId, requestGeneration);
                SteamSocialSnapshot.JoinRequest received = new SteamSocialSnapshot.JoinRequest(friendId,
                        friends.getFriendPersonaName(friend), presence(friend, MINECRAFT_NAME_KEY), requestGeneration);
                joinRequests.put(friendId, received);
                listener.onGuiJoinRequestReceived(friendId, received.friendName(), received.minecraftName(),
                        requestGeneration);
            }
        }
    }

    public void markInvitationUnavailable(long lobbyId) {
        invitations.values().removeIf(invitation -> invitation.lobbyId() == lobbyId);
    }

    /** Takes the friend's join request out, unless it is newer than that generation. */
    public void markJoinRequestUnavailable(long steamId, long generation) {
        seenJoinRequests.merge(steamId, generation, Math::max);
        joinRequests.computeIfPresent(steamId, (friend, request) -> request.generation() > generation ? request : null);
    }

    public void openFriendProfile(long steamId) {
        friends.activateGameOverlayToUser(SteamFriends.OverlayToUserDialog.SteamID,
                SteamID.createFromNativeHandle(steamId));
    }

    @Override
    public void close() {
        friends.clearRichPresence();
        friends.dispose();
    }

    @Override
    public void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend) {
        listener.onLobbyJoinRequested(id(steamIDLobby), id(steamIDFriend));
    }

    @Override
    public void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result) {
    }

    @Override
    public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {
    }

    @Override
    public void onGameOverlayActivated(boolean active) {
    }

    @Override
    public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {
    }

    @Override
    public void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID) {
    }

    @Override
    public void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect) {
    }

    @Override
    public void onGameServerChangeRequested(String server, String password) {
    }

    private List<SteamID> friendIds() {
        int count = friends.getFriendCount(SteamFriends.FriendFlags.Immediate);
        List<SteamID> ids = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ids.add(friends.getFriendByIndex(index, SteamFriends.FriendFlags.Immediate));
        }
        return ids;
    }

    private boolean compatible(SteamID friend) {
        return gameVersion.equals(presence(friend, VERSION_KEY));
    }

    private String presence(SteamID friend, String key) {
        String value = friends.getFriendRichPresence(friend, key);
        return value == null ? "" : value;
    }

    /** Generations follow Steam's clock, so a restarted client's signals are still newer. */
    private long nextGeneration() {
        lastGeneration = Math.max(lastGeneration + 1L, utils.getServerRealTime() * 1000L);
        return lastGeneration;
    }

    private static long id(SteamID steamId) {
        return SteamNativeHandle.getNativeHandle(steamId);
    }

    /** 0 for a value that is missing or not a number, as a friend's hand-set presence may be. */
    private static long number(String value) {
        try {
            return value.isEmpty() ? 0L : Long.parseUnsignedLong(value);
        } catch (NumberFormatException notANumber) {
            return 0L;
        }
    }
}
