/*
 * End-to-end jobs through TextClient. Each test writes Bob's user file, starts Alice's text client
 * with a given loader, sends commands and then waits for text in the printed output or in Alice's
 * user file. The steam folder is a fresh temporary directory for each test, and signIn sets
 * Alice's id and the folder before each one.
 */
package dev.caltalor.e4steamfriends;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs from the text client's start; each test ends in the stop closing the controller. */
class SteamFriendsJobsTest {

    /**
     * The row Bob's file produces: his name with his Minecraft name, his state, and " - e4steam"
     * because his version matches.
     */
    private static final String BOB = "Bob (bob_mc) - Online - e4steam";

    @TempDir
    Path steam;

    @BeforeEach
    void signIn() {
        TextClient.signIn(steam);
    }

    @Test
    void fabricStartsAndTheFriendsButtonOpensTheScreenOverItsParentWhereProfileOpensTheOverlay() throws Exception {
        TextClient.bob(steam);
        TextClient client = new TextClient(steam, "fabric");
        // Language opens a screen that has a Friends button; the Profile click should print the
        // overlay line for Bob's id 200.
        client.send("click Language", "friends", "show", "wait 1500", "click Profile", "click Done", "show");
        client.await("[Minecraft] language\n== Steam Friends\n");
        client.await("[Steam overlay] SteamID 200");
        client.await("== Minecraft\n[Friends]");
        assertFalse(client.output().contains("vanilla friends"));
        client.quit();
    }

    @Test
    void inviteAndRequestToJoinSendTheirSignalsToTheFriend() throws Exception {
        TextClient.bob(steam);
        TextClient client = new TextClient(steam, "fabric");
        client.send("host", "wait 1500", "friends", "wait 1500", "click Invite", "click Request to join", "wait 1500", "show");
        // The outcome line has the form label (row text): result, as the friends screen builds it.
        client.await("Request to join (" + BOB + "): done");
        // The signals appear as keys addressed to Bob's id in Alice's own presence.
        client.awaitAlice("rp.e4steam_invite_200=");
        client.awaitAlice("rp.e4steam_join_200=");
        client.quit();
    }

    @Test
    void neoforgeStartsListsTheFriendsAndJoinsOneWhoHostsALobby() throws Exception {
        TextClient.bob(steam, "rp.e4steam_lobby=777");
        TextClient client = new TextClient(steam, "neoforge");
        client.send("friends", "wait 1500", "show", "click Join");
        // Invite is inactive because Alice hosts no lobby; Join is active because Bob publishes
        // lobby 777.
        client.await(BOB + " - hosting  [Invite] (inactive)  [Join]  [Request to join]  [Profile]");
        client.await("[e4steam] joined lobby 777 of 200");
        client.quit();
    }

    @Test
    void incomingInvitationToastsIsListedAndJoined() throws Exception {
        // "\\:" writes \: to the properties file, which loads as "777:5": lobby 777 at generation
        // 5, addressed to Alice's id 100.
        TextClient.bob(steam, "rp.e4steam_lobby=777", "rp.e4steam_invite_100=777\\:5");
        TextClient client = new TextClient(steam, "fabric");
        client.await("[toast] Steam invitation: Bob (bob_mc) invited you to their world");
        client.send("friends", "wait 1500", "show", "click Join", "wait 1500", "show");
        client.await("Bob (bob_mc) invited you  [Join]  [Dismiss]");
        client.await("[e4steam] joined lobby 777 of 200");
        // Once the invitation is joined, its row is gone and Bob's friend row directly follows the
        // outcome.
        client.await("Join (Bob (bob_mc) invited you): done\n" + BOB);
        client.quit();
    }

    @Test
    void incomingJoinRequestStaysWhileTheApprovingInviteIsRefusedAndIsApprovedOnceHosting() throws Exception {
        TextClient.bob(steam, "rp.e4steam_join_100=5");
        TextClient client = new TextClient(steam, "fabric");
        client.await("[toast] Steam join request: Bob (bob_mc) asks to join your world");
        client.send("friends", "wait 1500", "click Approve", "wait 1500", "show");
        // Without a hosted lobby the approving invite is refused, and the request stays listed.
        client.await("Approve (Bob (bob_mc) asks to join): refused\nBob (bob_mc) asks to join  [Approve]  [Dismiss]");
        client.send("host", "wait 500", "click Approve", "wait 1500", "show");
        client.await("Approve (Bob (bob_mc) asks to join): done\n" + BOB);
        client.awaitAlice("rp.e4steam_invite_200=");
        client.quit();
    }

    @Test
    void dismissedSignalsStayAwayUntilANewerGenerationComes() throws Exception {
        TextClient.bob(steam, "rp.e4steam_invite_100=777\\:5", "rp.e4steam_join_100=5");
        TextClient client = new TextClient(steam, "fabric");
        client.send("friends", "wait 1500", "click Dismiss", "wait 1500", "click Dismiss", "wait 1500", "show");
        client.await("Dismiss (Bob (bob_mc) asks to join): done\n" + BOB);
        // Bob publishes newer generations, 6 for both signals, with lobby 778.
        TextClient.bob(steam, "rp.e4steam_invite_100=778\\:6", "rp.e4steam_join_100=6");
        client.send("wait 1500", "click Done", "friends", "wait 1500", "show");
        client.await("Bob (bob_mc) invited you  [Join]  [Dismiss]\nBob (bob_mc) asks to join");
        // Three pieces mean exactly two invitation toasts, for generations 5 and 6.
        assertEquals(3, client.output().split("Steam invitation:").length);
        client.quit();
    }

    @Test
    void failureIsShownOnTheScreen() throws Exception {
        // Without steam.id the Steam sign-in fails. quit() would wait for Alice's Offline state,
        // which is never written here, so "quit" is sent directly instead.
        System.clearProperty("steam.id");
        TextClient client = new TextClient(steam, "fabric");
        client.send("friends", "wait 1500", "show", "quit");
        client.await("Steam friends unavailable: Steam social services are unavailable");
    }
}
