/*
 * Serves names, states and rich presence from the user files in the Steam folder, and caches each
 * friend's file until the next getFriendCount().
 */
package com.codedisaster.steamworks;

import java.util.*;

/** Stand-in for steamworks4j's SteamFriends over the Steam folder (see SteamAPI); the overlay prints, no callback fires. */
public class SteamFriends {
    private final TreeMap<Long, Properties> friends = new TreeMap<>();

    public enum FriendFlags { Immediate }

    public enum PersonaState { Offline, Online, Busy, Away, Snooze, LookingToTrade, LookingToPlay, Invisible }

    public enum PersonaChange { Name }

    public enum OverlayToUserDialog { SteamID }

    public SteamFriends(SteamFriendsCallback callback) {}

    /**
     * The flags are ignored: every other user's file counts as a friend, whereas Steam filters by
     * the given flags.
     */
    public int getFriendCount(FriendFlags flags) {
        friends.clear();
        for (String file : SteamAPI.folder.toFile().list((folder, name) -> name.endsWith(".properties"))) {
            long id = Long.parseUnsignedLong(file.replace(".properties", ""));
            if (id != SteamAPI.localId) {
                friends.put(id, SteamAPI.read(id));
            }
        }
        return friends.size();
    }

    public SteamID getFriendByIndex(int index, FriendFlags flags) { return new SteamID(new ArrayList<>(friends.keySet()).get(index)); }
    public String getFriendPersonaName(SteamID friend) { return friend(friend).getProperty("name", "[unknown]"); }
    public PersonaState getFriendPersonaState(SteamID friend) { return PersonaState.valueOf(friend(friend).getProperty("state", "Offline")); }
    public String getFriendRichPresence(SteamID friend, String key) { return friend(friend).getProperty("rp." + key, ""); }
    public void dispose() {}

    /** An empty value removes the key, as in Steam. */
    public boolean setRichPresence(String key, String value) {
        Properties local = SteamAPI.read(SteamAPI.localId);
        local.setProperty("rp." + key, value);
        local.values().remove("");
        return SteamAPI.write(SteamAPI.localId, local);
    }

    public void clearRichPresence() {
        Properties local = SteamAPI.read(SteamAPI.localId);
        local.keySet().removeIf(key -> key.toString().startsWith("rp."));
        SteamAPI.write(SteamAPI.localId, local);
    }

    public void activateGameOverlayToUser(OverlayToUserDialog dialog, SteamID user) {
        System.out.println("[Steam overlay] " + dialog + " " + Long.toUnsignedString(user.handle));
    }

    private Properties friend(SteamID friend) { return friends.computeIfAbsent(friend.handle, SteamAPI::read); }
}
