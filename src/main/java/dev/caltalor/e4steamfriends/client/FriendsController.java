/*
 * Singleton entry point for Steam friend actions. Each action is forwarded to one CoreSteamBridge,
 * and the controller acts as the listener for that bridge's provider. start() records the
 * Minecraft client and requests attachment once, while snapshot() passes the current player name
 * on each call so the bridge can retry. Incoming invitations and join requests become
 * SteamFriendsScreen toasts queued on the client thread.
 */
package dev.caltalor.e4steamfriends.client;

import dev.caltalor.e4steamfriends.social.SteamSocialProvider;
import dev.caltalor.e4steamfriends.social.SteamSocialSnapshot;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FriendsController implements SteamSocialProvider.Listener, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger("e4steam Friends");
    private static final FriendsController INSTANCE = new FriendsController();

    /**
     * The bridge constructor schedules the poller, so polling begins when INSTANCE is created,
     * before start() is called.
     */
    private final CoreSteamBridge bridge = new CoreSteamBridge(this);
    private final AtomicBoolean started = new AtomicBoolean();
    private volatile Minecraft minecraft;

    private FriendsController() {}

    public static FriendsController get() {
        return INSTANCE;
    }

    /**
     * The client is recorded on every call, but attachment is requested only on the first. A
     * failure is logged at debug level, and later calls retry.
     */
    public void start(Minecraft client) {
        minecraft = client;
        if (!started.compareAndSet(false, true)) {
            return;
        }
        bridge.start(client.getUser().getName()).exceptionally(failure -> {
            LOGGER.debug("Steam friends will retry when the screen is opened", failure);
            return null;
        });
    }

    public CompletableFuture<SteamSocialSnapshot> snapshot() {
        // Falls back to Minecraft.getInstance() before start(). Passing the current name updates
        // the bridge's stored name before bridge.snapshot() reuses it.
        Minecraft client = minecraft == null ? Minecraft.getInstance() : minecraft;
        return bridge.start(client.getUser().getName()).thenCompose(ignored -> bridge.snapshot());
    }

    public CompletableFuture<Boolean> invite(long steamId) {
        return bridge.invite(steamId);
    }

    public CompletableFuture<Boolean> join(long steamId) {
        return bridge.joinFriend(steamId);
    }

    public CompletableFuture<Boolean> joinInvitation(long lobbyId, long steamId) {
        return bridge.joinInvitation(lobbyId, steamId);
    }

    public CompletableFuture<Boolean> dismissInvitation(long lobbyId) {
        return bridge.dismissInvitation(lobbyId);
    }

    public CompletableFuture<Boolean> requestToJoin(long steamId) {
        return bridge.requestToJoin(steamId);
    }

    public CompletableFuture<Boolean> approveJoinRequest(long steamId, long generation) {
        return bridge.approveJoinRequest(steamId, generation);
    }

    public CompletableFuture<Boolean> dismissJoinRequest(long steamId, long generation) {
        return bridge.dismissJoinRequest(steamId, generation);
    }

    public CompletableFuture<Boolean> openProfile(long steamId) {
        return bridge.openProfile(steamId);
    }

    public boolean canInvite() {
        return bridge.canInvite();
    }

    public boolean isPeerConnected(long steamId) {
        return bridge.isPeerConnected(steamId);
    }

    public Throwable failure() {
        return bridge.failure();
    }

    @Override
    public void onLobbyJoinRequested(long lobbyId, long friendSteamId) {
        // Intentionally empty: lobby joins requested through Steam are not handled here.
    }

    @Override
    public void onGuiInvitationReceived(long lobbyId, long friendSteamId, String friendName,
                                        String minecraftName, long invitationGeneration) {
        // Toasts go through execute(), which queues them on the Minecraft client thread.
        execute(() -> SteamFriendsScreen.showInvitationToast(
                lobbyId, friendSteamId, friendName, minecraftName, invitationGeneration));
    }

    @Override
    public void onGuiJoinRequestReceived(long friendSteamId, String friendName,
                                         String minecraftName, long requestGeneration) {
        execute(() -> SteamFriendsScreen.showJoinRequestToast(
                friendSteamId, friendName, minecraftName, requestGeneration));
    }

    private void execute(Runnable action) {
        // The action is dropped when no client has been recorded yet.
        Minecraft client = minecraft;
        if (client != null) {
            client.execute(action);
        }
    }

    @Override
    public void close() {
        bridge.close();
    }
}
