package com.codedisaster.steamworks;

/** Stand-in for steamworks4j's SteamResult. */
public enum SteamResult {
    OK
}
