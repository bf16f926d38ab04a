/*
 * Attaches to the core Steam runtime through reflection and exposes friend, invitation and
 * join-request actions as futures. start() runs startBlocking on a bootstrap thread, which
 * resolves the runtime's private members and then builds a SteamSocialProvider on the Steam task
 * thread. Each action first chains on start() and then runs its work through submit(), which hands
 * it to the runtime's submitSteamTask. A background poller follows the same start-then-submit path
 * to refresh presence and check for incoming invitations. attachmentAttempt, guarded by the object
 * monitor, marks which startup is current, so canceled or superseded attempts discard their
 * results; close() increments it before tearing everything down.
 */
package dev.caltalor.e4steamfriends.client;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamMatchmaking;
import com.codedisaster.steamworks.SteamUtils;

import dev.caltalor.e4steamfriends.social.SteamSocialProvider;
import dev.caltalor.e4steamfriends.social.SteamSocialSnapshot;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.OptionalLong;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class CoreSteamBridge implements AutoCloseable {

    /**
     * These classes are reached only by name through reflection, so a renamed class or member
     * breaks attachment at run time rather than at compile time.
     */
    private static final String RUNTIME_CLASS = "link.e4steam.steam.SteamRuntime";
    private static final String LOBBY_MANAGER_CLASS = "link.e4steam.steam.SteamLobbyManager";

    /**
     * Both executors use daemon threads, so neither one keeps the JVM alive.
     */
    private final ExecutorService bootstrap = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "e4steam-friends-bootstrap");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "e4steam-friends-poller");
        thread.setDaemon(true);
        return thread;
    });
    private final SteamSocialProvider.Listener listener;
    /**
     * Set once by close(). After that, start() and submit() return failed futures instead of doing
     * work.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Lets at most one poll chain run at a time. It is cleared when the chain completes in any
     * way.
     */
    private final AtomicBoolean pollInFlight = new AtomicBoolean();

    /**
     * The future for the current attachment. Null means no attempt has been made or a stale one
     * was cleared.
     */
    private volatile CompletableFuture<Void> startup;
    private volatile Throwable failure;
    private volatile Object runtime;
    private volatile Object activity;
    /**
     * Reflected runtime and lobby-manager members. They are published together under the monitor
     * only when an attempt is still current.
     */
    private volatile Method submitSteamTask;
    private volatile Method hasBridgeForRemote;
    private volatile Field utilsField;
    private volatile Field lobbyManagerField;
    private volatile Field hostLobbyIdField;
    private volatile Field matchmakingField;
    private volatile Field requestedLobbyIdField;
    private volatile Field guestLobbyIdField;
    private volatile Method requestJoin;
    private volatile SteamSocialProvider social;
    private volatile SteamUtils attachedUtils;
    private volatile long localSteamId;
    /**
     * The lobby id from the last read. Zero means not hosting, and canInvite() relies on that.
     */
    private volatile long currentHostLobbyId;
    /**
     * These three fields throttle refreshPresenceIfNeeded.
     */
    private volatile long lastPresenceRefreshMillis;
    private volatile boolean lastHostingState;
    private volatile long lastPresenceHostLobbyId;
    private volatile String minecraftName = "";
    /**
     * The time of the last recorded failure, used for the 5 s retry throttle in start().
     */
    private volatile long lastStartupFailureMillis;
    /**
     * Read and written only under the monitor, so it is not volatile.
     */
    private long attachmentAttempt;

    CoreSteamBridge(SteamSocialProvider.Listener listener) {
        this.listener = listener;
        // Polling starts at construction: first after 250 ms, then 500 ms after each run ends. A
        // poll that comes before any attachment triggers start() itself.
        poller.scheduleWithFixedDelay(this::pollQuietly, 250L, 500L, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized so the check-and-replace of startup and the attempt counter happen together,
     * and concurrent callers get the same future. Example: a failure recorded at t=0 makes a call
     * at t=3000 return the failed future, while a call at t=6000 starts a new attempt.
     */
    synchronized CompletableFuture<Void> start(String playerName) {
        if (closed.get()) {
            return failed(new IOException("e4steam Friends is shutting down"));
        }
        // A null name is stored as empty. The name is read only when a provider is built.
        minecraftName = playerName == null ? "" : playerName;
        // A finished attachment is stale once the runtime holds a different SteamUtils or the
        // provider is gone. The old provider is closed on the Steam task thread and cleared, so
        // the block below starts a fresh attempt.
        if (startup != null && startup.isDone() && !startup.isCompletedExceptionally()
                && !attachmentIsCurrent()) {
            // Captured in a local so the queued close still targets this provider after the field
            // is cleared below.
            SteamSocialProvider stale = social;
            if (stale != null) {
                submit(() -> {
                    stale.close();
                    return null;
                });
            }
            social = null;
            attachedUtils = null;
            currentHostLobbyId = 0L;
            lastPresenceHostLobbyId = 0L;
            lastPresenceRefreshMillis = 0L;
            startup = null;
        }
        // Within 5 s of a failure, the failed future is returned instead of retrying.
        if (startup != null && startup.isCompletedExceptionally()
                && System.currentTimeMillis() - lastStartupFailureMillis < 5_000L) {
            return startup;
        }
        if (startup == null || startup.isCompletedExceptionally()) {
            failure = null;
            // The attempt number is incremented before the task runs, so startBlocking can tell
            // when a newer start() or close() has superseded it.
            long attempt = ++attachmentAttempt;
            startup = CompletableFuture.runAsync(() -> startBlocking(attempt), bootstrap);
        }
        return startup;
    }

    CompletableFuture<SteamSocialSnapshot> snapshot() {
        // All steps run in one Steam task in this order: read the host lobby, refresh presence if
        // due, poll invitations, then take the provider snapshot after that poll.
        return start(minecraftName).thenCompose(ignored -> submit(() -> {
            SteamSocialProvider provider = requireSocial();
            long hostLobby = readHostLobbyId();
            currentHostLobbyId = hostLobby;
            long now = System.currentTimeMillis();
            refreshPresenceIfNeeded(provider, hostLobby, now);
            provider.pollIncomingInvitations(localSteamId, now);
            return provider.snapshot(localSteamId, now);
        }));
    }

    /**
     * Returns false without an error when the peer is already connected, when not hosting (lobby
     * 0), when there is no lobby manager or matchmaking, or when the native invite fails. It
     * returns true once inviteUserToLobby succeeds.
     */
    CompletableFuture<Boolean> invite(long steamId) {
        return start(minecraftName).thenCompose(ignored -> submit(() -> {
            if (isPeerConnectedOnCore(steamId)) {
                return false;
            }
            long lobbyId = readHostLobbyId();
            currentHostLobbyId = lobbyId;
            if (lobbyId == 0L) {
                return false;
            }
            Object manager = lobbyManagerField.get(runtime);
            if (manager == null) {
                return false;
            }
            SteamMatchmaking matchmaking = (SteamMatchmaking) matchmakingField.get(manager);
            // createFromNativeHandle wraps the raw 64-bit ids as Steamworks SteamID objects.
            if (matchmaking != null && matchmaking.inviteUserToLobby(
                    SteamID.createFromNativeHandle(lobbyId),
                    SteamID.createFromNativeHandle(steamId))) {
                try {
                    requireSocial().signalLobbyInvitation(steamId, lobbyId);
                } catch (IOException signalFailure) {
                    // Steam's native invitation was already sent, so the invite still counts as successful.
                }
                return true;
            }
            return false;
        }));
    }

    CompletableFuture<Boolean> requestToJoin(long steamId) {
        return start(minecraftName).thenCompose(ignored ->
                submit(() -> requireSocial().requestToJoin(steamId)));
    }

    CompletableFuture<Boolean> joinFriend(long steamId) {
        return start(minecraftName).thenCompose(ignored -> submit(() -> {
            OptionalLong lobby = requireSocial().friendLobby(steamId);
            // An absent lobby short-circuits to false before any join is attempted.
            return lobby.isPresent() && requestCoreJoin(lobby.getAsLong(), steamId);
        }));
    }

    CompletableFuture<Boolean> joinInvitation(long lobbyId, long steamId) {
        return start(minecraftName).thenCompose(ignored -> submit(() -> {
            boolean joined = requestCoreJoin(lobbyId, steamId);
            // The invitation is marked unavailable only when the join took effect, so a failed
            // join leaves it usable.
            if (joined) {
                requireSocial().markInvitationUnavailable(lobbyId);
            }
            return joined;
        }));
    }

    CompletableFuture<Boolean> dismissInvitation(long lobbyId) {
        return start(minecraftName).thenCompose(ignored -> submit(() -> {
            requireSocial().markInvitationUnavailable(lobbyId);
            return true;
        }));
    }

    CompletableFuture<Boolean> approveJoinRequest(long steamId, long generation) {
        // Reuses invite(), so the same false cases apply. The request is cleared in a second Steam
        // task, and only when the invite was sent.
        return invite(steamId).thenCompose(invited -> submit(() -> {
            if (invited) {
                requireSocial().markJoinRequestUnavailable(steamId, generation);
            }
            return invited;
        }));
    }

    CompletableFuture<Boolean> dismissJoinRequest(long steamId, long generation) {
        return start(minecraftName).thenCompose(ignored -> submit(() -> {
            requireSocial().markJoinRequestUnavailable(steamId, generation);
            return true;
        }));
    }

    CompletableFuture<Boolean> openProfile(long steamId) {
        return start(minecraftName).thenCompose(ignored -> submit(() -> {
            requireSocial().openFriendProfile(steamId);
            return true;
        }));
    }

    boolean canInvite() {
        // Reads the cached id from the last snapshot, invite or poll, not a fresh value from the
        // core.
        return currentHostLobbyId != 0L;
    }

    boolean isPeerConnected(long steamId) {
        // Safe to call from any thread without the Steam task queue. The volatile fields are
        // copied to locals, so a concurrent close() cannot null them mid-call. Id 0, no attachment
        // or any reflective failure gives false.
        Object current = runtime;
        Method method = hasBridgeForRemote;
        if (current == null || method == null || steamId == 0L) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(current, steamId));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    Throwable failure() {
        return failure;
    }

    /**
     * Runs on the bootstrap thread. The order is: get the runtime, acquire an activity unless one
     * is already held, wait for readiness, resolve every reflected member, publish them if the
     * attempt is still current, then read the local Steam id and build the provider on the Steam
     * thread. Any failure is unwrapped, recorded when the attempt is current, and rethrown so the
     * startup future completes exceptionally.
     */
    private void startBlocking(long attempt) {
        // An activity kept from an earlier attempt is reused. Only one acquired in this call is
        // released on failure.
        Object acquiredActivity = activity;
        boolean acquiredHere = false;
        try {
            Class<?> runtimeType = Class.forName(RUNTIME_CLASS, true, CoreSteamBridge.class.getClassLoader());
            Object acquiredRuntime = runtimeType.getMethod("get").invoke(null);
            if (acquiredActivity == null) {
                acquiredActivity = runtimeType.getMethod("acquireActivity").invoke(acquiredRuntime);
                acquiredHere = true;
            }
            // awaitReady blocks only the bootstrap thread, because start() runs this method there.
            runtimeType.getMethod("awaitReady").invoke(acquiredRuntime);

            Method submit = runtimeType.getDeclaredMethod("submitSteamTask", Callable.class);
            submit.setAccessible(true);
            Method connected = runtimeType.getDeclaredMethod("hasBridgeForRemote", long.class);
            connected.setAccessible(true);
            Field utils = runtimeType.getDeclaredField("utils");
            utils.setAccessible(true);
            Field manager = runtimeType.getDeclaredField("lobbyManager");
            manager.setAccessible(true);

            Class<?> managerType = Class.forName(LOBBY_MANAGER_CLASS, true, CoreSteamBridge.class.getClassLoader());
            Field hostLobby = managerType.getDeclaredField("hostLobbyId");
            hostLobby.setAccessible(true);
            Field matchmaking = managerType.getDeclaredField("matchmaking");
            matchmaking.setAccessible(true);
            Field requestedLobby = managerType.getDeclaredField("requestedLobbyId");
            requestedLobby.setAccessible(true);
            Field guestLobby = managerType.getDeclaredField("guestLobbyId");
            guestLobby.setAccessible(true);
            Method coreJoin;
            // Tries the three-parameter requestJoin first and falls back to the two-parameter one.
            // requestCoreJoin picks the call form by parameter count.
            try {
                coreJoin = managerType.getDeclaredMethod(
                        "requestJoin", SteamID.class, SteamID.class, boolean.class);
            } catch (NoSuchMethodException newerSignatureMissing) {
                coreJoin = managerType.getDeclaredMethod(
                        "requestJoin", SteamID.class, SteamID.class);
            }
            coreJoin.setAccessible(true);

            synchronized (this) {
                // If close() or a newer start() has changed the counter, the attempt is abandoned
                // without publishing anything.
                if (closed.get() || attempt != attachmentAttempt) {
                    throw new IOException("Steam friends attachment was canceled");
                }
                runtime = acquiredRuntime;
                activity = acquiredActivity;
                submitSteamTask = submit;
                hasBridgeForRemote = connected;
                utilsField = utils;
                lobbyManagerField = manager;
                hostLobbyIdField = hostLobby;
                matchmakingField = matchmaking;
                requestedLobbyIdField = requestedLobby;
                guestLobbyIdField = guestLobby;
                requestJoin = coreJoin;
            }
            // steamId() gives a decimal string parsed as unsigned, so ids above Long.MAX_VALUE
            // become negative longs. For example, 9223372036854775808 parses to Long.MIN_VALUE.
            localSteamId = Long.parseUnsignedLong((String) runtimeType.getMethod("steamId").invoke(acquiredRuntime));
            SteamUtils steamUtils = (SteamUtils) utils.get(acquiredRuntime);
            // A zero id or a missing SteamUtils fails the attempt, and the catch below records it.
            if (steamUtils == null || localSteamId == 0L) {
                throw new IOException("Steam social services are unavailable");
            }

            // The wait for the Steam task is capped at 10 s. A timeout fails the attempt like any
            // other error.
            submit(() -> {
                SteamSocialProvider created = new SteamSocialProvider(
                        steamUtils, "26.2", minecraftName, listener);
                synchronized (this) {
                    // Rechecked under the monitor because close() or a new attempt may happen
                    // while the task is queued. In that case the unused provider is closed here.
                    if (closed.get() || attempt != attachmentAttempt) {
                        created.close();
                        throw new IOException("Steam friends attachment became stale");
                    }
                    social = created;
                    attachedUtils = steamUtils;
                }
                return null;
            }).get(10L, TimeUnit.SECONDS);
        } catch (Throwable throwable) {
            // Strips the reflection and Future wrappers so failure() reports the underlying cause.
            Throwable cause = unwrap(throwable);
            synchronized (this) {
                // Only the current attempt clears shared state. A superseded attempt must not
                // erase what its successor or close() has set.
                if (attempt == attachmentAttempt) {
                    failure = cause;
                    lastStartupFailureMillis = System.currentTimeMillis();
                    social = null;
                    attachedUtils = null;
                    if (acquiredHere) {
                        activity = null;
                    }
                    runtime = null;
                    submitSteamTask = null;
                }
            }
            // Released outside the monitor, and only when this call acquired the activity.
            if (acquiredHere) {
                closeObject(acquiredActivity);
            }
            throw new IllegalStateException("Could not attach to e4steam social services", cause);
        }
    }

    /**
     * Invokes the runtime's Steam task method and casts its Object result to the typed future.
     * Once closed or before attachment, it returns a failed future instead of throwing.
     */
    private <T> CompletableFuture<T> submit(Callable<T> action) {
        Object current = runtime;
        Method submit = submitSteamTask;
        if (closed.get() || current == null || submit == null) {
            return failed(new IOException("e4steam Steam runtime is unavailable"));
        }
        try {
            return (CompletableFuture<T>) submit.invoke(current, action);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return failed(unwrap(exception));
        }
    }

    /**
     * Returns 0 when the runtime has no lobby manager. Otherwise it returns the manager's
     * hostLobbyId, where 0 also means not hosting.
     */
    private long readHostLobbyId() throws ReflectiveOperationException {
        Object manager = lobbyManagerField.get(runtime);
        return manager == null ? 0L : hostLobbyIdField.getLong(manager);
    }

    /**
     * Succeeds only when the core afterwards records the lobby as requested or joined as guest. A
     * Boolean false from requestJoin fails early, and any other result falls through to the field
     * check. Example: joining lobby 42 returns true if requestedLobbyId or guestLobbyId then reads
     * 42.
     */
    private boolean requestCoreJoin(long lobbyId, long friendId) throws ReflectiveOperationException {
        if (lobbyId == 0L || friendId == 0L || isPeerConnectedOnCore(friendId)) {
            return false;
        }

        Object manager = lobbyManagerField.get(runtime);
        if (manager == null) {
            return false;
        }

        Object result;
        // The three-parameter form is passed false as its flag.
        if (requestJoin.getParameterCount() == 3) {
            result = requestJoin.invoke(manager,
                    SteamID.createFromNativeHandle(lobbyId),
                    SteamID.createFromNativeHandle(friendId),
                    false);
        } else {
            result = requestJoin.invoke(manager,
                    SteamID.createFromNativeHandle(lobbyId),
                    SteamID.createFromNativeHandle(friendId));
        }

        if (result instanceof Boolean accepted && !accepted) {
            return false;
        }
        return requestedLobbyIdField.getLong(manager) == lobbyId
                || guestLobbyIdField.getLong(manager) == lobbyId;
    }

    private boolean isPeerConnectedOnCore(long steamId) throws ReflectiveOperationException {
        return Boolean.TRUE.equals(hasBridgeForRemote.invoke(runtime, steamId));
    }

    private SteamSocialProvider requireSocial() throws IOException {
        SteamSocialProvider current = social;
        if (current == null) {
            throw new IOException("Steam friends provider is unavailable");
        }
        return current;
    }

    /**
     * Runs on the poller thread. The compareAndSet skips a tick while the previous chain is still
     * running, so slow Steam tasks cannot pile up polls. Each poll goes through start(), so the 5
     * s retry throttle applies, and poll failures are dropped.
     */
    private void pollQuietly() {
        if (closed.get() || !pollInFlight.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture<Void> poll = start(minecraftName).thenCompose(ignored -> submit(() -> {
            long now = System.currentTimeMillis();
            currentHostLobbyId = readHostLobbyId();
            refreshPresenceIfNeeded(requireSocial(), currentHostLobbyId, now);
            requireSocial().pollIncomingInvitations(localSteamId, now);
            return null;
        }));
        poll.whenComplete((ignored, failure) -> pollInFlight.set(false));
    }

    /**
     * Compares by identity. The attachment is current only while the runtime's utils field holds
     * the same SteamUtils the provider was built with. Any missing piece or reflective error
     * counts as not current.
     */
    private boolean attachmentIsCurrent() {
        Object currentRuntime = runtime;
        Field currentUtilsField = utilsField;
        SteamUtils expectedUtils = attachedUtils;
        if (currentRuntime == null || currentUtilsField == null || expectedUtils == null || social == null) {
            return false;
        }
        try {
            return currentUtilsField.get(currentRuntime) == expectedUtils;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Refreshes when hosting flips, the lobby id changes, or 10 s have passed. With a last refresh
     * at t=0 on lobby 0: t=4000 on lobby 0 does nothing, t=4000 on lobby 7 refreshes, and t=10000
     * on lobby 0 refreshes.
     */
    private void refreshPresenceIfNeeded(SteamSocialProvider provider, long hostLobbyId, long nowMillis) {
        boolean hosting = hostLobbyId != 0L;
        if (hosting != lastHostingState
                || hostLobbyId != lastPresenceHostLobbyId
                || nowMillis - lastPresenceRefreshMillis >= 10_000L) {
            provider.refreshLocalPresence(hosting, hostLobbyId);
            lastHostingState = hosting;
            lastPresenceHostLobbyId = hostLobbyId;
            lastPresenceRefreshMillis = nowMillis;
        }
    }

    @Override
    public void close() {
        // The compareAndSet makes close() run only once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Polling stops first, so no new poll chain starts during teardown.
        poller.shutdownNow();

        SteamSocialProvider provider;
        Object closingActivity;
        synchronized (this) {
            // Incrementing the counter makes any in-flight startBlocking discard its result.
            ++attachmentAttempt;
            provider = social;
            social = null;
            attachedUtils = null;
            closingActivity = activity;
            activity = null;
        }
        // The provider is closed on the Steam thread with a 2 s wait. After that the activity is
        // released, and runtime and submitSteamTask are cleared last because submitWhileClosing
        // needs them.
        if (provider != null) {
            try {
                submitWhileClosing(() -> {
                    provider.close();
                    return null;
                }).get(2L, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // Best-effort cleanup during shutdown.
            }
        }
        closeObject(closingActivity);
        runtime = null;
        submitSteamTask = null;
        bootstrap.shutdownNow();
    }

    /**
     * Same as submit() but without the closed check, which would otherwise reject the cleanup task
     * queued by close().
     */
    private <T> CompletableFuture<T> submitWhileClosing(Callable<T> action) {
        Object current = runtime;
        Method submit = submitSteamTask;
        if (current == null || submit == null) {
            return failed(new IOException("e4steam Steam runtime is unavailable"));
        }
        try {
            return (CompletableFuture<T>) submit.invoke(current, action);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return failed(unwrap(exception));
        }
    }

    /**
     * The activity comes from a reflected call, so its public no-argument close() is also called
     * reflectively.
     */
    private static void closeObject(Object value) {
        if (value == null) {
            return;
        }
        try {
            value.getClass().getMethod("close").invoke(value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best-effort close; failures are ignored.
        }
    }

    /**
     * Peels nested InvocationTargetException and ExecutionException layers until another type or a
     * null cause. For example, ExecutionException(InvocationTargetException(IOException)) yields
     * the IOException.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof InvocationTargetException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static <T> CompletableFuture<T> failed(Throwable throwable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(throwable);
        return future;
    }
}
