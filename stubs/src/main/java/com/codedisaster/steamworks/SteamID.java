package com.codedisaster.steamworks;

/** Stand-in for steamworks4j's SteamID: a user or lobby id. */
public class SteamID extends SteamNativeHandle {
    SteamID(long id) { super(id); }
    public static SteamID createFromNativeHandle(long id) { return new SteamID(id); }
}
