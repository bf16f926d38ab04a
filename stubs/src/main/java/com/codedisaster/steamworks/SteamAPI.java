package com.codedisaster.steamworks;

import java.io.*;
import java.nio.file.*;
import java.util.Properties;

/**
 * Stand-in for steamworks4j's SteamAPI and the Steam client behind it: a shared folder in which each
 * Steam user is a file STEAMID.properties (name, state, rp.KEY for rich presence). The local user
 * comes from the settings steam.id, steam.name and steam.dir; every other user there is a friend.
 */
public class SteamAPI {
    static Path folder;
    static long localId;

    /** Signs the local user on, online and without rich presence; false without the settings. */
    public static boolean init() {
        String id = System.getProperty("steam.id");
        if (id == null || System.getProperty("steam.dir") == null) {
            return false;
        }
        folder = Path.of(System.getProperty("steam.dir"));
        localId = Long.parseUnsignedLong(id);
        return write(localId, user(System.getProperty("steam.name", id), "Online"));
    }

    public static void shutdown() { write(localId, user(read(localId).getProperty("name"), "Offline")); }

    /** The signed-in user, as steamworks4j's SteamUser.getSteamID() gives it. */
    public static SteamID getSteamID() { return new SteamID(localId); }

    static Path file(long id) { return folder.resolve(Long.toUnsignedString(id) + ".properties"); }

    private static Properties user(String name, String state) {
        Properties user = new Properties();
        user.setProperty("name", name);
        user.setProperty("state", state);
        return user;
    }

    static Properties read(long id) {
        Properties user = new Properties();
        try (Reader in = Files.newBufferedReader(file(id))) {
            user.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return user;
    }

    /** Writes beside the file, then moves it in, so that no client reads half a file. */
    static boolean write(long id, Properties user) {
        try {
            Path temporary = Files.createTempFile(Files.createDirectories(folder), "user", ".tmp");
            try (Writer out = Files.newBufferedWriter(temporary)) {
                user.store(out, null);
            }
            Files.move(temporary, file(id), StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
