/*
 * Counts held activities. The first one queues sign-on on the single daemon Steam thread, which
 * posts RuntimeReadyEvent once init succeeds. Closing the last one queues sign-off, clears the
 * bridges and waits for that task to end. Every Steam call goes through submitSteamTask, so calls
 * run in the order they were submitted.
 */
package link.e4steam.steam;

import com.codedisaster.steamworks.*;

import java.util.Set;
import java.util.concurrent.*;

import link.e4steam.E4steamCore;
import link.e4steam.api.event.RuntimeReadyEvent;
import link.e4steam.api.runtime.RuntimeSnapshot;

/** Stand-in for the e4steam core's Steam runtime: signed on while an activity is held, one Steam thread, bridges by id. */
public final class SteamRuntime {
    private static final SteamRuntime RUNTIME = new SteamRuntime();
    final Set<Long> bridges = ConcurrentHashMap.newKeySet();
    private final ExecutorService steamThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "e4steam-steam");
        thread.setDaemon(true);
        return thread;
    });
    private int activities;
    private volatile SteamUtils utils;
    private volatile SteamLobbyManager lobbyManager;

    public static SteamRuntime get() { return RUNTIME; }
    public RuntimeSnapshot snapshot() { return new RuntimeSnapshot(utils != null, steamId()); }
    private boolean hasBridgeForRemote(long steamId) { return bridges.contains(steamId); }

    /** Once the Steam thread has run what was queued, sign-on included. */
    public void awaitReady() throws Exception { submitSteamTask(() -> null).get(); }

    public String steamId() {
        return utils == null ? "0" : Long.toUnsignedString(SteamNativeHandle.getNativeHandle(SteamAPI.getSteamID()));
    }

    public synchronized Activity acquireActivity() {
        if (activities++ == 0) {
            submitSteamTask(() -> {
                if (SteamAPI.init()) {
                    utils = new SteamUtils();
                    lobbyManager = new SteamLobbyManager(this);
                    E4steamCore.post(RuntimeReadyEvent.TYPE, new RuntimeReadyEvent(snapshot()));
                }
                return null;
            });
        }
        return new Activity();
    }

    /** The text client's host command. */
    public void host() {
        submitSteamTask(() -> lobbyManager.host()).whenComplete((lobby, failure) ->
                System.out.println(failure == null ? "[e4steam] hosting lobby " + lobby : "[e4steam] Steam is not running"));
    }

    private <T> CompletableFuture<T> submitSteamTask(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        steamThread.execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    public final class Activity implements AutoCloseable {
        private boolean closed;

        @Override
        public void close() {
            synchronized (SteamRuntime.this) {
                if (closed || --activities > 0) {
                    closed = true;
                    return;
                }
                closed = true;
            }
            submitSteamTask(() -> {
                if (utils != null) {
                    SteamAPI.shutdown();
                }
                utils = null;
                bridges.clear();
                return null;
            }).join();
        }
    }
}
