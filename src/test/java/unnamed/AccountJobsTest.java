package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import chatservice.ChatService;

/**
 * Account jobs, run as a user runs them, one after the other on the one MIDlet: first run, mistakes on the start
 * menu, register, log in as another user, update check, lost connection, BOSH, exit and the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    /**
     * Shared by all tests; loseTheConnection replaces it with a new instance.
     */
    private static ChatService service;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the service starts; a4 and a6 expect this message to reach the client.
        System.setProperty("chatservice.serverMessage", "Hello from the service");
        service = startService();
        service.addUser("bob", "bobpass");
        service.setPhone("bob", "+491701234567");
        startApp();
    }

    @AfterClass
    public static void stop() {
        ChatService.stop();
    }

    /** Dismisses the message dialog on show with its OK key and waits for {@code next}. */
    private static void ok(String next) {
        // The left soft key is the dialog's OK key.
        press(SOFT_LEFT);
        waitShows(next);
    }

    @Test
    public void a0_firstRunTestsTheConnection() {
        waitShows("Start test");
        press(SOFT_LEFT);
        waitShows("socket connection test was successful");
        assertTrue(LocalStore.loadSettings().connectionTested);
        // State 1 after the socket test; a7 expects 2 once the HTTP connection is in use.
        assertEquals(1, QuabedorController.getInstance().getServiceConnection().getState());
        press(SOFT_LEFT);
        waitShows("Register as new user");
    }

    @Test
    public void a1_recoversAPasswordBySms() {
        select("Forgot your password?");
        select("Phone number");
        type("+44 20 7946 0000");
        press(SOFT_LEFT);
        waitShows("The phone number must be in a valid international format.");
        ok("Phone number");
        select("Phone number");
        type("+442079460000");
        press(SOFT_LEFT);
        waitShows("not registered with Talkwave");
        // An unregistered number must send no SMS.
        assertTrue(service.smsSent().isEmpty());
        ok("Register as new user");
        select("Forgot your password?");
        select("Phone number");
        type("+491701234567");
        press(SOFT_LEFT);
        waitShows("You will receive a text message with your account information shortly.");
        // The SMS goes out after the dialog shows, so this waits rather than asserting at once.
        waitFor("the SMS sent", () -> service.smsSent().size() == 1);
        assertTrue(service.smsSent().get(0)[1].contains("password bobpass"));
        ok("Register as new user");
    }

    @Test
    public void a2_startMenuReportsMistakes() {
        startMenu("Register as new user");
        // OK on the empty form, so the username check fires first.
        press(SOFT_LEFT);
        waitShows("Username is empty.");
        ok("Repeat password");
        fillAccount("alice", "secret1", "secret2");
        waitShows("passwords you entered are not identical");
        ok("Repeat password");
        fillAccount("bob", "secret1", "secret1");
        waitShows("This username is already registered");
        // A duplicate registration must leave the existing password unchanged.
        assertEquals("bobpass", service.password("bob"));
        ok("Repeat password");
    }

    @Test
    public void a3_registersANewAccountAndLogsIn() {
        fillAccount("alice", "secret1", "secret1");
        answerNoUntilMainScreen();
        assertTrue(service.isAvailable("alice"));
        assertEquals("secret1", service.password("alice"));
        // Checks only that each stanza appears, not their order.
        String got = service.lastStanzas().toString();
        for (String sent : new String[] { "jabber:iq:register", "jabber:iq:auth", "Quabedor_Roster", "Quabedor_Phone_Get",
                "<priority>10</priority>" }) {
            assertTrue(sent + " in " + got, got.contains(sent));
        }
        TextItem account = LocalStore.loadAccount();
        assertEquals("alice", account.title);
        // a4 expects this flag to be true after "Save password" is selected.
        assertFalse(account.flag);
    }

    @Test
    public void a4_logsInAsAnExistingUserWithoutSavingThePassword() {
        press(SOFT_LEFT);
        choose("Settings");
        choose("Account settings");
        choose("Registration");
        waitShows("EXISTING account");
        fillAccount("bob", "wrong", null);
        waitShows("unknown username, wrong password or both");
        // A failed login must not put bob online.
        assertFalse(service.isAvailable("bob"));
        press(SOFT_LEFT);
        waitFor("the account form", () -> shows("EXISTING account"));
        select("Save password");
        fillAccount("bob", "bobpass", null);
        answerNoUntilMainScreen();
        waitFor("bob online", () -> service.isAvailable("bob"));
        // Logging in as bob takes alice's session offline.
        assertFalse(service.isAvailable("alice"));
        TextItem account = LocalStore.loadAccount();
        assertEquals("bob", account.title);
        assertTrue(account.flag);
        // alice's report a minute after her log-in is answered with the server message, which the next connect
        // shows; bob's, a minute after the switch, reports it stored: by then a dialog left open would have failed
        waitFor("bob's report of the stored server message", 75000,
                () -> service.lastStanzas().stream().anyMatch(s -> s.toString().contains("Quabedor_Report") && s.toString().contains("count=\"1\"")));
        assertFalse(describe(), shows("connection failed"));
        // The password went out exactly once among the stanzas the service kept.
        assertEquals(1, service.lastStanzas().stream().filter(s -> s.toString().contains("<password>bobpass</password>")).count());
    }

    @Test
    public void a5_checksForAnUpdate() {
        press(SOFT_LEFT);
        choose("Settings");
        choose("Application settings");
        choose("Check for update");
        waitShows("your version of Talkwave is up-to-date");
        press(SOFT_LEFT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // Set only after the first check, so that check reports up to date.
        service.setLatestVersion("9.0.0", "http://talkwave.example/download/");
        press(SOFT_LEFT);
        choose("Settings");
        choose("Application settings");
        choose("Check for update");
        waitShows("A new version (9.0.0) is available");
        press(SOFT_RIGHT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
    }

    /** Stops the service under the logged-in client, waits for the retry dialog, then starts it again. */
    private static void loseTheConnection() throws Exception {
        // The new service starts with no users, so both accounts and their friendship are added
        // again; a6 and a7 log in as alice.
        ChatService.stop();
        waitShows("Urgh, the socket connection failed!");
        service = startService();
        service.addUser("bob", "bobpass");
        service.addUser("alice", "secret1");
        service.befriend("alice", "bob");
    }

    @Test
    public void a6_reconnectsAfterTheConnectionIsLost() throws Exception {
        loseTheConnection();
        // The lock is held only until the message shows; leaving the block lets the login go on.
        synchronized (service) { // the service handles nothing meanwhile: the Connecting dialog shows the server message
            select("Retry socket connection");
            waitShows("Hello from the service");
        }
        waitFor("bob online again", () -> service.isAvailable("bob"));
        answerNoUntilMainScreen();
        // The restored connection must answer a ping.
        QuabedorController.getInstance().getServiceConnection().ping();
        try (Peer alice = new Peer("alice", "secret1", false)) {
            alice.send("<message to='bob@talkwave.example' type='chat'><body>still there?</body></message>");
            waitFor("the message", () -> dump(QuabedorController.getInstance().getChatHistory()).contains("still there?"));
            press(SOFT_LEFT);
            choose("Chat screen");
            waitShows("still there?");
        }
    }

    @Test
    public void a7_logsInOverBoshChatsAndKeepsThePollingAlive() throws Exception {
        // A second loss, this time answered by switching to HTTP.
        loseTheConnection();
        select("Use HTTP connection");
        waitFor("bob online over BOSH", () -> service.isAvailable("bob"));
        waitFor("the chat shown again", () -> screen() instanceof ChatScreen);
        assertEquals(2, QuabedorController.getInstance().getServiceConnection().getState());
        try (Peer alice = new Peer("alice", "secret1", false)) {
            alice.send("<message to='bob@talkwave.example' type='chat'><body>over http?</body></message>");
            waitShows("over http?");
            press(SOFT_RIGHT);
            type("yes, over http");
            alice.await("yes, over http");
            // A message sent after the ping must still arrive over the polling connection.
            QuabedorController.getInstance().getServiceConnection().ping();
            alice.send("<message to='bob@talkwave.example' type='chat'><body>after the ping</body></message>");
            waitShows("after the ping");
        }
    }

    @Test
    public void a8_exitsOverBoshWithUnavailablePresence() {
        press(SOFT_LEFT);
        choose("Back to contact list");
        press(SOFT_LEFT);
        choose("Exit Talkwave");
        // Waits until the service's online list no longer has bob.
        waitFor("bob's session closed", () -> !service.online().toString().contains("bob@"));
        assertTrue(service.lastStanzas().toString().contains("type=\"unavailable\""));
        // The MIDlet is destroyed, so this must stay the last test.
        waitFor("the MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof com.quabedor.Quabedor));
    }
}
