package com.codedisaster.steamworks;

/** Stand-in for steamworks4j's SteamNativeHandle: a 64-bit Steam handle. */
public abstract class SteamNativeHandle {
    final long handle;

    SteamNativeHandle(long handle) { this.handle = handle; }
    public static <T extends SteamNativeHandle> long getNativeHandle(T value) { return value.handle; }
}
