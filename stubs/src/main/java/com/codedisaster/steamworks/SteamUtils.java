package com.codedisaster.steamworks;

/** Stand-in for steamworks4j's SteamUtils: Steam's clock. */
public class SteamUtils {
    public int getServerRealTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
