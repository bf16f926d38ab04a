/*
 * Drives CoreSteamBridge directly against the e4steam core and the Steam stubs in the temporary
 * folder. Reflection is used to backdate its failure time, stop its poller, reach its social
 * provider and call its presence refresh with chosen times. The bridge is closed after each test.
 */
package dev.caltalor.e4steamfriends.client;

import static org.junit.jupiter.api.Assertions.*;

import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamUtils;

import dev.caltalor.e4steamfriends.E4steamFriendsState;
import dev.caltalor.e4steamfriends.TextClient;
import dev.caltalor.e4steamfriends.social.SteamSocialProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import link.e4steam.E4steamCore;
import link.e4steam.api.event.RuntimeReadyEvent;
import link.e4steam.api.runtime.RuntimeSnapshot;
import link.e4steam.steam.SteamRuntime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, through the bridge over the e4steam core and Steam stand-ins. */
class CoreSteamBridgeTest {

    @TempDir
    Path steam;

    /** No signal comes in here to tell a listener of. */
    private final CoreSteamBridge bridge = new CoreSteamBridge(null);

    @BeforeEach
    void signIn() {
        TextClient.signIn(steam);
    }

    @AfterEach
    void close() {
        bridge.close();
    }

    @Test
    void failedStartIsRetriedAfterFiveSecondsAndAStaleAttachmentRebuilt() throws Exception {
        // Without steam.id the Steam start fails.
        System.clearProperty("steam.id");
        CompletableFuture<Void> failed = bridge.start("alice_mc");
        assertThrows(ExecutionException.class, failed::get);
        // Within the retry interval, start returns the same failed future rather than trying
        // again.
        assertSame(failed, bridge.start("alice_mc"));
        TextClient.signIn(steam);
        // Backdating the failure by 5 seconds lets the next start retry.
        field(CoreSteamBridge.class, "lastStartupFailureMillis").set(bridge, System.currentTimeMillis() - 5_000L);
        CompletableFuture<Void> attached = bridge.start("alice_mc");
        attached.get();
        ((ScheduledExecutorService) field(CoreSteamBridge.class, "poller").get(bridge)).shutdownNow();
        SteamSocialProvider provider = (SteamSocialProvider) field(CoreSteamBridge.class, "social").get(bridge);
        provider.refreshLocalPresence(true, 7L);
        // A new SteamUtils in the runtime makes the bridge's attachment stale, so the next start
        // must build a new provider.
        field(SteamRuntime.class, "utils").set(SteamRuntime.get(), new SteamUtils());
        CompletableFuture<Void> rebuilt = bridge.start("alice_mc");
        rebuilt.get();
        assertNotSame(attached, rebuilt);
        // The lobby presence written at 590 is gone after the rebuild.
        assertFalse(TextClient.alice(steam).contains("rp.e4steam"));
        assertNotSame(provider, field(CoreSteamBridge.class, "social").get(bridge));
    }

    @Test
    void presenceIsRefreshedWhenTheLobbyChangesOrAfterTenSeconds() throws Exception {
        bridge.start("alice_mc").get();
        ((ScheduledExecutorService) field(CoreSteamBridge.class, "poller").get(bridge)).shutdownNow();
        SteamSocialProvider provider = (SteamSocialProvider) field(CoreSteamBridge.class, "social").get(bridge);
        Method refresh = CoreSteamBridge.class.getDeclaredMethod(
                "refreshPresenceIfNeeded", SteamSocialProvider.class, long.class, long.class);
        refresh.setAccessible(true);
        // Used only to clear Alice's presence; no callback is involved.
        SteamFriends steamFriends = new SteamFriends(null);

        refresh.invoke(bridge, provider, 7L, 20_000L);
        assertTrue(TextClient.alice(steam).contains("rp.e4steam_lobby=7"));
        steamFriends.clearRichPresence();
        // The same lobby 9,999 ms after the last write is within ten seconds, so nothing is
        // rewritten.
        refresh.invoke(bridge, provider, 7L, 29_999L);
        assertFalse(TextClient.alice(steam).contains("rp.e4steam"));
        // Exactly 10,000 ms later, presence is published again.
        refresh.invoke(bridge, provider, 7L, 30_000L);
        assertTrue(TextClient.alice(steam).contains("rp.e4steam_version=26.2"));
    }

    @Test
    void inviteIsRefusedWithoutAHostedLobbyAndToAConnectedFriend() throws Exception {
        TextClient.bob(steam, "rp.e4steam_lobby=777");
        bridge.start("alice_mc").get();
        // Refused because no lobby is hosted yet.
        assertFalse(bridge.invite(200L).get());
        SteamRuntime.get().host();
        assertTrue(bridge.invite(200L).get());
        assertTrue(bridge.joinFriend(200L).get());
        // Refused now that Bob is connected after the join.
        assertFalse(bridge.invite(200L).get());
    }

    @Test
    void coreLoadsTheAddonWhichFollowsRuntimeReadyEventsUntilItsSubscriptionCloses() throws Exception {
        E4steamCore.start();
        // The core alone does not mark Steam as ready.
        assertFalse(E4steamFriendsState.runtime().steamReady());
        bridge.start("alice_mc").get();
        RuntimeSnapshot ready = E4steamFriendsState.runtime();
        assertEquals(new RuntimeSnapshot(true, "100"), ready);
        E4steamCore.stop();
        // After stop, the addon's subscription is closed, so this event leaves the stored snapshot
        // unchanged.
        E4steamCore.post(RuntimeReadyEvent.TYPE, new RuntimeReadyEvent(new RuntimeSnapshot(false, "0")));
        assertSame(ready, E4steamFriendsState.runtime());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
