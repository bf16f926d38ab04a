/*
 * Holds the latest runtime snapshot in one static volatile field, which the addon entrypoint
 * writes and any thread may read.
 */
package dev.caltalor.e4steamfriends;

import link.e4steam.api.runtime.RuntimeSnapshot;

public final class E4steamFriendsState {

    private static volatile RuntimeSnapshot runtime;

    private E4steamFriendsState() {
    }

    public static RuntimeSnapshot runtime() {
        return runtime;
    }

    static void runtime(RuntimeSnapshot value) {
        runtime = value;
    }
}
