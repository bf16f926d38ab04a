/*
 * Shows the local player's Steam friends and their pending invitations and join requests, fetched
 * from FriendsController. The constructor starts refresh(). When the snapshot future completes,
 * refresh() stores the snapshot or the failure on the client thread and calls rebuildWidgets(),
 * which runs init() again. init() rebuilds rows and buttons together, so that each row's buttons
 * line up with it. Pressing a button runs its controller action, records the outcome line and
 * calls refresh() again. The static toast methods raise system toasts for incoming signals.
 */
package dev.caltalor.e4steamfriends.client;

import dev.caltalor.e4steamfriends.social.SteamSocialSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Steam friends with their pending invitations and join requests, and their actions through
 * FriendsController; results arrive off the client thread and are applied on it.
 */
public final class SteamFriendsScreen extends Screen {

    /**
     * The screen that onClose() returns to.
     */
    private final Screen parent;
    /**
     * Text for each row in the order init() adds it; button() reads the newest entry, so a row
     * must be added before its buttons.
     */
    private final List<String> rows = new ArrayList<>();
    /**
     * Stays null until the first load finishes, and a failed load sets it back to null.
     */
    private SteamSocialSnapshot snapshot;
    /**
     * Null unless the last load failed.
     */
    private String failure;
    /**
     * Outcome of the last button press; it starts empty, so nothing shows under the title after a
     * successful first load.
     */
    private String outcome = "";

    public SteamFriendsScreen(Screen parent) {
        super(Component.literal("Steam Friends"));
        this.parent = parent;
        // The fetch starts before init() has run, and init() ends up running again once the result
        // arrives.
        refresh();
    }

    public static void showInvitationToast(long lobbyId, long friendSteamId, String friendName,
                                           String minecraftName, long generation) {
        toast("Steam invitation", describe(friendName, minecraftName) + " invited you to their world");
    }

    public static void showJoinRequestToast(long friendSteamId, String friendName, String minecraftName,
                                            long generation) {
        toast("Steam join request", describe(friendName, minecraftName) + " asks to join your world");
    }

    @Override
    protected void init() {
        FriendsController controller = FriendsController.get();
        // init() runs again on every rebuild and resize, so the rows are cleared here; without
        // this, old rows would pile up over the new buttons.
        rows.clear();
        if (snapshot != null) {
            for (SteamSocialSnapshot.Invitation invitation : snapshot.invitations()) {
                rows.add(describe(invitation.friendName(), invitation.minecraftName()) + " invited you");
                button("Join", 0, true, () -> controller.joinInvitation(invitation.lobbyId(), invitation.friendSteamId()));
                button("Dismiss", 1, true, () -> controller.dismissInvitation(invitation.lobbyId()));
            }
            for (SteamSocialSnapshot.JoinRequest request : snapshot.joinRequests()) {
                rows.add(describe(request.friendName(), request.minecraftName()) + " asks to join");
                button("Approve", 0, true, () -> controller.approveJoinRequest(request.friendSteamId(), request.generation()));
                button("Dismiss", 1, true, () -> controller.dismissJoinRequest(request.friendSteamId(), request.generation()));
            }
            for (SteamSocialSnapshot.Friend friend : snapshot.friends()) {
                rows.add(describe(friend.name(), friend.minecraftName()) + " - " + friend.state()
                        + (friend.compatible() ? " - e4steam" : "") + (friend.lobbyId() != 0L ? " - hosting" : ""));
                // Invite is greyed out when the controller cannot invite or when this friend is
                // already connected.
                button("Invite", 0, controller.canInvite() && !controller.isPeerConnected(friend.steamId()),
                        () -> controller.invite(friend.steamId()));
                // Join is only enabled for a friend on the same version who publishes a lobby;
                // lobbyId 0 means no lobby.
                button("Join", 1, friend.compatible() && friend.lobbyId() != 0L, () -> controller.join(friend.steamId()));
                button("Request to join", 2, true, () -> controller.requestToJoin(friend.steamId()));
                button("Profile", 3, true, () -> controller.openProfile(friend.steamId()));
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title.getString(), 10, 10, 0xFFFFFF);
        // A failure wins, then "Loading" while no snapshot exists, and the last outcome comes
        // last.
        graphics.drawString(font, failure != null ? failure : snapshot == null ? "Loading Steam friends..." : outcome,
                10, 22, 0xA0A0A0);
        for (int index = 0; index < rows.size(); index++) {
            // The text sits 6 pixels into the 20-pixel button row: row 0 buttons start at y 40, so
            // its text is drawn at y 46.
            graphics.drawString(font, rows.get(index), 10, y(index) + 6, 0xFFFFFF);
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private void refresh() {
        // The future can complete on another thread, so the fields are only written inside
        // Minecraft.execute on the client thread.
        FriendsController.get().snapshot().whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // On error, the controller's own stored failure is shown in preference to the
            // completion error; if it is null, the error itself is shown.
            Throwable cause = error == null ? null : FriendsController.get().failure();
            snapshot = result;
            failure = error == null ? null : "Steam friends unavailable: " + message(cause != null ? cause : error);
            rebuildWidgets();
        }));
    }

    /** A button in the last row's column; its outcome is shown, then the list is refreshed. */
    private void button(String label, int column, boolean active, Supplier<CompletableFuture<Boolean>> action) {
        // The row text is captured now, because rows is rebuilt before the press completes.
        String subject = rows.get(rows.size() - 1);
        Button button = addRenderableWidget(Button.builder(Component.literal(label), pressed ->
                action.get().whenComplete((done, error) -> minecraft.execute(() -> {
                    outcome = label + " (" + subject + "): " + (error != null ? "failed: " + message(error)
                            : Boolean.TRUE.equals(done) ? "done" : "refused");
                    refresh();
                }))).bounds(width - 250 + column * 60, y(rows.size() - 1), 58, 20).build());
        button.active = active;
    }

    private static int y(int row) {
        // Rows are 24 pixels apart starting at y 40, below the status line at y 22; row 2 is at y
        // 88.
        return 40 + row * 24;
    }

    private static String describe(String friendName, String minecraftName) {
        // A null or empty Minecraft name leaves just the Steam name; otherwise it gives "Bob
        // (bob_mc)".
        return minecraftName == null || minecraftName.isEmpty() ? friendName : friendName + " (" + minecraftName + ")";
    }

    private static String message(Throwable failure) {
        Throwable cause = failure;
        // Unwraps nested CompletionExceptions so that the real cause's message is shown.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Falls back to toString() when the cause has no message, so at least the exception class
        // appears.
        return cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }

    private static void toast(String title, String message) {
        SystemToast.add(Minecraft.getInstance().getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.literal(title), Component.literal(message));
    }
}
