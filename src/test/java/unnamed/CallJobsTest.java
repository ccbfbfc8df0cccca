package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatservice.ChatService;

/**
 * Calls, voice mail and voice messages, run as a user runs them: alice on the MIDlet, her five friends as socket
 * peers. Telephony is the stand-in's: it answers a call set-up with a callback or a number to dial, and the dial is
 * MicroEmulator's platformRequest.
 */
public class CallJobsTest {
    /**
     * FRIENDS, PHONES and peers are index-aligned; the friends' passwords are "secret0" to
     * "secret4".
     */
    private static final String[] FRIENDS = { "bob", "carol", "dave", "erin", "frank" };
    private static final String[] PHONES = { "+4930111111", "+441234567890", "+31201111111", "+31202222222", "+31203333333" };
    /** The service's access point for a German caller. */
    private static final String ACCESS = "+49800555102";
    private static ChatService service;
    private static Peer[] peers = new Peer[FRIENDS.length];
    private static Peer bob;
    private static Peer carol;

    @BeforeClass
    public static void start() throws Exception {
        service = startService();
        service.addUser("alice", "secret1");
        service.setPhone("alice", "+49301234567");
        // This session for alice serves only the roster set-up and is closed before the MIDlet
        // logs her in.
        try (Peer a = new Peer("alice", "secret1", false)) {
            for (int i = 0; i < FRIENDS.length; i++) {
                String jid = FRIENDS[i] + "@talkwave.example";
                peers[i] = new Peer(FRIENDS[i], "secret" + i, true);
                service.setPhone(FRIENDS[i], PHONES[i]);
                // Handshake order: alice asks, the friend accepts and asks back, and alice accepts
                // once the service has recorded the request; the result is "both".
                a.send("<presence to='" + jid + "' type='subscribe'/>");
                peers[i].await("type=\"subscribe\"");
                peers[i].send("<presence to='alice@talkwave.example' type='subscribed'/>"
                        + "<presence to='alice@talkwave.example' type='subscribe'/>");
                // The lambda needs an effectively final copy of i.
                int f = i;
                waitFor("subscribe from " + jid, () -> String.valueOf(service.roster(FRIENDS[f])).contains("ask=subscribe"));
                a.send("<presence to='" + jid + "' type='subscribed'/>");
                waitFor("friends with " + jid, () -> String.valueOf(service.roster("alice").get(jid)).startsWith("both"));
                // phone registered: the peer announces the voice capability
                peers[i].send("<presence><status>voice-v1</status></presence>");
            }
        }
        bob = peers[0];
        carol = peers[1];
        // a voice message from bob waits for alice
        bob.send("<iq type='set' id='Quabedor_Call_vm' to='talkwave.example'><dial xmlns='urn:talkwave.example:call'"
                + " from='bob@talkwave.example'><party jid='alice@talkwave.example' type='voicemail'/></dial></iq>");
        // Waits for the answer so that the voice message exists before alice logs in.
        bob.await("Quabedor_Call_vm");

        startApp();
        waitShows("Start test");
        press(SOFT_LEFT);
        waitShows("socket connection test was successful");
        press(SOFT_LEFT);
        waitShows("Login as existing user");
        select("Login as existing user");
        waitShows("Username");
        select("Username");
        type("alice");
        select("Password");
        type("secret1");
        press(SOFT_LEFT);
        // the first-login questions (other communities, profile): No
        for (int i = 0; i < 20 && !(screen() instanceof MainMenuScreen); i++) {
            pause(500);
            if (shows("No")) {
                press(SOFT_RIGHT);
            }
        }
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // All five friends must be online in "All" before any job starts.
        waitFor("five friends online", () -> TextUtil.filterContacts(
                QuabedorController.getInstance().findGroupByName("All").getItems(), true, null, true).size() == 5);
        gotoRow("All");
        press(RIGHT);
    }

    @AfterClass
    public static void stop() throws Exception {
        // bob and carol are peers[0] and peers[1], so they are closed here too.
        for (Peer p : peers) {
            p.close();
        }
        ChatService.stop();
    }

    /** Each job starts from the contact list. */
    @Before
    public void onTheContactList() {
        // The test order is not fixed, so each job returns to the contact list first.
        if (!(screen() instanceof MainMenuScreen)) {
            QuabedorController.getInstance().returnToMainScreen();
        }
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void callAContactGetsANumberToDialOrIsCancelled() throws Exception {
        // PLATFORM_REQUESTS is shared by all tests, so each test checks growth from its own start
        // count.
        int dialled = PLATFORM_REQUESTS.size();
        // bob has a German phone like alice: a direct call to his number
        contactCommand("bob", "Call");
        waitShows("Call +4930111111?");
        assertTrue(shows("You are making a direct call to bob"));
        // bob's phone rings before alice confirms the call.
        bob.await("action=\"request\"");
        press(SOFT_LEFT);
        waitFor("the dial", () -> PLATFORM_REQUESTS.size() > dialled);
        assertEquals("tel:+4930111111", last(PLATFORM_REQUESTS));
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // carol's is British: through the access point; carol accepts before alice presses Call, which still dials it
        int rings = count(carol.received(), "action=\"request\"");
        contactCommand("carol", "Call");
        waitShows("Call " + ACCESS + "?");
        assertTrue(shows("Calling to carol"));
        waitFor("carol's phone ringing", () -> count(carol.received(), "action=\"request\"") > rings);
        answerRing(carol, "accept");
        waitFor("carol's own number to dial", () -> count(carol.received(), "action=\"request\"") > rings + 1);
        pause(500);
        press(SOFT_LEFT);
        waitFor("the dial", () -> PLATFORM_REQUESTS.size() > dialled + 1);
        assertEquals("tel:" + ACCESS, last(PLATFORM_REQUESTS));
        // Cancel tells the service, which tells carol
        contactCommand("carol", "Call");
        waitShows("Call " + ACCESS + "?");
        press(SOFT_RIGHT);
        carol.await("action=\"cancel\"");
        // Cancel dials nothing: still two dials in this test.
        assertEquals(dialled + 2, PLATFORM_REQUESTS.size());
        // A call record is caller, callee jid, "answer" and the action, as answerTo also reads it.
        String[] cancel = last(service.calls());
        assertEquals("carol@talkwave.example answer cancel", cancel[1] + " " + cancel[2] + " " + cancel[3]);
    }

    @Test
    public void aCallRequestIsAcceptedRejectedOrCancelled() throws Exception {
        int dialled = PLATFORM_REQUESTS.size();
        // bob calls: alice accepts, and then dials in at the number the service sends her
        callAlice(bob, "in1");
        waitRinging("bob");
        press(SOFT_LEFT);
        waitShows("Call " + ACCESS + "?");
        press(SOFT_LEFT);
        waitFor("the dial", () -> PLATFORM_REQUESTS.size() > dialled);
        assertEquals("tel:" + ACCESS, last(PLATFORM_REQUESTS));
        assertEquals("accept", answerTo("bob"));
        // carol calls: alice rejects
        callAlice(carol, "in2");
        waitRinging("carol");
        press(SOFT_RIGHT);
        waitFor("the reject", () -> "reject".equals(answerTo("carol")));
        // bob calls and gives up before alice answers: the dialog closes, a missed call is kept (folder 4)
        callAlice(bob, "in3");
        waitRinging("bob");
        // The cancel reuses the ring's id "Quabedor_Call_in3".
        bob.send("<iq type='set' id='Quabedor_Call_in3' to='talkwave.example'><call xmlns='urn:talkwave.example:call'"
                + " action='cancel' peer='alice@talkwave.example' source='quabedor'/></iq>");
        // the ring stops and closes the dialog just before the missed call is kept
        waitFor("the dialog closing", () -> screen() instanceof MainMenuScreen && LocalStore.loadMessages(4) != null);
        Vector<?> missed = LocalStore.loadMessages(4);
        assertEquals(1, missed.size());
        assertEquals("bob", ((ListItem) missed.elementAt(0)).title);
    }

    @Test
    public void conferenceCallWithContactsAndTheParticipantLimit() throws Exception {
        int dialled = PLATFORM_REQUESTS.size();
        gotoRow("All");
        press(FIRE);
        choose("Start group call");
        waitFor("the contacts to call", () -> screen() instanceof ContactScreen);
        // all five: one more than the limit (maximum 5 participants, alice among them)
        for (int i = 0; i < 5; i++) {
            tick(FRIENDS[i]);
        }
        press(SOFT_LEFT);
        waitShows("There is a maximum of 4 contacts that can be invited to a group call.");
        press(SOFT_LEFT);
        // bob and carol only
        for (int i = 2; i < 5; i++) {
            tick(FRIENDS[i]);
        }
        press(SOFT_LEFT);
        waitShows("Call " + ACCESS + "?");
        String[] call = last(service.calls());
        // Field 1 lists the numbers, comma-separated, in the order they were ticked.
        assertEquals("+4930111111,+441234567890", call[1]);
        press(SOFT_LEFT);
        waitFor("the dial", () -> PLATFORM_REQUESTS.size() > dialled);
        assertEquals("tel:" + ACCESS, last(PLATFORM_REQUESTS));
    }

    @Test
    public void conferenceCallWithPhoneBookNumbers() throws Exception {
        int dialled = PLATFORM_REQUESTS.size();
        addPhoneNumber("Dora", "+33123456789");
        addPhoneNumber("Emil", "+34912345678");
        gotoRow(SortedItemList.class);
        press(FIRE);
        choose("Start group call");
        waitShows("Dora");
        tick("Dora");
        tick("Emil");
        press(SOFT_LEFT);
        waitShows("Do you want to start the group call?");
        press(SOFT_LEFT);
        waitShows("Call " + ACCESS + "?");
        assertTrue(shows("Calling to Group"));
        String[] call = last(service.calls());
        assertEquals("+33123456789,+34912345678", call[1]);
        // Phone book numbers are placed as type "tel".
        assertEquals("tel", call[2]);
        press(SOFT_LEFT);
        waitFor("the dial", () -> PLATFORM_REQUESTS.size() > dialled);
    }

    @Test
    public void callVoiceMailAndSendAVoiceMessage() throws Exception {
        int dialled = PLATFORM_REQUESTS.size();
        // bob's voice message, left before alice logged in, is in folder 7
        Vector<?> voice = LocalStore.loadMessages(7);
        assertEquals(1, voice.size());
        assertEquals("bob@talkwave.example", ((ListItem) voice.elementAt(0)).jid);
        // alice listens to her voice mail
        mainMenu("Messages", "Call voicemail");
        waitShows("Calling voice messages");
        assertTrue(shows("Call " + ACCESS + "?"));
        press(SOFT_LEFT);
        waitFor("the dial", () -> PLATFORM_REQUESTS.size() > dialled);
        // A voice mail call is recorded as "voicemail:" plus the mailbox owner.
        assertEquals("voicemail:alice", last(service.calls())[1]);
        // and leaves carol a voice message
        mainMenu("Messages", "Send voice message");
        waitShows("send a voice message to");
        tick("carol");
        press(SOFT_LEFT);
        waitShows("Voice message to carol");
        press(SOFT_LEFT);
        waitFor("the second dial", () -> PLATFORM_REQUESTS.size() > dialled + 1);
        assertEquals("voicemail:carol", last(service.calls())[1]);
    }

    // ------------------------------------------------------------------ rules and branches

    @Test
    public void withoutARegisteredPhoneNumberNoCallIsPlaced() throws Exception {
        int calls = service.calls().size();
        // An empty number means none is registered; it is restored below so later tests can call.
        service.setPhone("alice", "");
        mainMenu("Settings", "Account settings", "Phone number");
        waitShows("please enter your phone number now");
        press(SOFT_RIGHT);
        contactCommand("bob", "Call");
        waitShows("You can't place a call, because you haven't registered your phone number yet.");
        press(SOFT_RIGHT);
        assertEquals(calls, service.calls().size());
        service.setPhone("alice", "+49301234567");
        mainMenu("Settings", "Account settings", "Phone number");
        waitFor("the number known again", () -> QuabedorController.getInstance().getAccount().phoneRegistered);
        QuabedorController.getInstance().returnToMainScreen();
    }

    @Test
    public void theServiceAnswersWithACallbackARefusalOrACancel() throws Exception {
        // Reset after the dialog so the other tests get no callback.
        service.setSetting("alice", "callback", "true");
        contactCommand("bob", "Call");
        waitShows("will call you back");
        assertTrue(last(service.calls())[3].startsWith("callback"));
        press(SOFT_LEFT);
        service.setSetting("alice", "callback", "false");
        // the callee refuses, or cancels, while alice is asked to dial
        String[] answers = { "reject", "cancel" };
        // Both a refusal and a cancel show the same message.
        for (String answer : answers) {
            int rings = count(bob.received(), "action=\"request\"");
            contactCommand("bob", "Call");
            waitShows("Call +4930111111?");
            waitFor("bob's phone ringing", () -> count(bob.received(), "action=\"request\"") > rings);
            answerRing(bob, answer);
            waitShows("bob wasn't able to answer your call.");
            press(SOFT_LEFT);
        }
    }

    @Test
    public void noLocalAccessPointWarnsAndDirectDialSkipsThePrompt() throws Exception {
        int dialled = PLATFORM_REQUESTS.size();
        // a Japanese number: no local access point, the call goes through the British one
        service.setPhone("alice", "+81312345678");
        contactCommand("carol", "Call");
        waitShows("There is no local");
        press(SOFT_LEFT);
        waitFor("the dial", () -> PLATFORM_REQUESTS.size() > dialled);
        assertEquals("tel:+44800555102", last(PLATFORM_REQUESTS));
        service.setPhone("alice", "+49301234567");
        // "Don't show this message again": the next call dials at once
        contactCommand("bob", "Call");
        waitShows("Call +4930111111?");
        // Sets directDial, which is reset at the end so other tests still see the prompt.
        select("Don't show this message again");
        press(SOFT_LEFT);
        waitFor("the dial", () -> PLATFORM_REQUESTS.size() > dialled + 1);
        assertTrue(QuabedorController.getInstance().getSettings().directDial);
        contactCommand("carol", "Call");
        waitFor("the dial without a prompt", () -> PLATFORM_REQUESTS.size() > dialled + 2);
        assertEquals("tel:" + ACCESS, last(PLATFORM_REQUESTS));
        QuabedorController.getInstance().getSettings().directDial = false;
    }

    /**
     * dave refuses; erin never answers.
     */
    @Test
    public void aRefusedGroupCallNamesWhoRefused() throws Exception {
        Peer dave = peers[2];
        int rings = count(dave.received(), "action=\"request\"");
        gotoRow("All");
        press(FIRE);
        choose("Start group call");
        waitFor("the contacts to call", () -> screen() instanceof ContactScreen);
        tick("dave");
        tick("erin");
        press(SOFT_LEFT);
        waitShows("Call " + ACCESS + "?");
        waitFor("dave's phone ringing", () -> count(dave.received(), "action=\"request\"") > rings);
        answerRing(dave, "reject");
        waitShows("dave wasn't able to answer your call.");
        press(SOFT_LEFT);
    }

    // ------------------------------------------------------------------ helpers

    private static <T> T last(java.util.List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    /**
     * Occurrences may overlap: "aa" occurs twice in "aaa".
     */
    private static int count(String s, String what) {
        int n = 0;
        for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) {
            n++;
        }
        return n;
    }

    /** The peer answers the last call ringing on its phone (accept, reject or cancel). */
    private static void answerRing(Peer callee, String action) throws Exception {
        // Replies with the id of the ring being answered.
        callee.send("<iq type='set' id='" + lastRingId(callee) + "' to='talkwave.example'><call xmlns='urn:talkwave.example:call'"
                + " action='" + action + "' peer='alice@talkwave.example/Quabedor_MIDP' source='quabedor'/></iq>");
    }

    /** The id of the last incoming call request the peer got. */
    private static String lastRingId(Peer p) {
        // Takes the last request, the "<iq" before it, then its id: for <iq id="r7" ...
        // action="request"> it returns "r7".
        String r = p.received();
        int at = r.lastIndexOf("action=\"request\"");
        int iq = r.lastIndexOf("<iq", at);
        int id = r.indexOf("id=\"", iq) + 4;
        return r.substring(id, r.indexOf('"', id));
    }

    /** The peer calls alice. */
    private static void callAlice(Peer p, String id) throws Exception {
        p.send("<iq type='set' id='Quabedor_Call_" + id + "' to='talkwave.example'><dial xmlns='urn:talkwave.example:call'>"
                + "<party jid='alice@talkwave.example' type='quabedor'/></dial></iq>");
    }

    /** Waits for dialog 15, the incoming call of that friend, and the ring repeating (started just after the dialog). */
    private static void waitRinging(String friend) throws Exception {
        waitFor(friend + " calling", () -> screen() instanceof NotificationScreen && NotificationScreen.accessKind((NotificationScreen) screen()) == 15
                && ringing());
        // Reads the private field through reflection.
        assertEquals(friend, ((Contact2) field(screen(), NotificationScreen.class, "contact")).name);
    }

    private static boolean ringing() {
        try {
            // The timer is non-null only while the ring repeats.
            return field(QuabedorController.getInstance(), QuabedorController.class, "ringTimer") != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Alice's last answer to a call from this friend. */
    private static String answerTo(String friend) {
        String answer = null;
        for (String[] c : service.calls()) {
            // The last matching record wins, so this is alice's latest answer.
            if (c[0].equals("alice@talkwave.example") && c[1].startsWith(friend + "@") && c[2].equals("answer")) {
                answer = c[3];
            }
        }
        return answer;
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The row under the cursor of the contact list. */
    private static Object row() throws Exception {
        return ((ContactListView) field(screen(), MainMenuScreen.class, "listView")).getSelectedItem();
    }

    /** Moves the contact list's cursor to the row of that contact or group (or of that kind). */
    private static void gotoRow(Object what) throws Exception {
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // Twelve presses reach the top; only the first twelve rows are searched.
        press(UP, 12);
        for (int i = 0; i < 12; i++) {
            Object r = row();
            // A Class matches a row of that type; a name matches a contact or a group.
            if (what instanceof Class ? ((Class<?>) what).isInstance(r)
                    : r instanceof Contact2 && what.equals(((Contact2) r).name)
                            || r instanceof ChatGroup && what.equals(((ChatGroup) r).name)) {
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no row " + what);
    }

    private static void contactCommand(String contact, String label) throws Exception {
        gotoRow(contact);
        press(FIRE);
        choose(label);
    }

    /** Opens the main screen's menu and walks down its submenus. */
    private static void mainMenu(String... labels) throws Exception {
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        press(SOFT_LEFT);
        for (String l : labels) {
            choose(l);
        }
    }

    /** Moves the cursor of the screen's choice list to the entry showing that name and ticks (or unticks) it. */
    private static void tick(String name) throws Exception {
        ChoiceList list = (ChoiceList) field(screen(), screen().getClass(), "contactList");
        String[] items = (String[]) field(list, ChoiceList.class, "items");
        int target = 0;
        // The first entry containing the name wins, so "dave" would also match "davey".
        while (items[target].indexOf(name) < 0) {
            target++;
        }
        int cursor = (Integer) field(list, ChoiceList.class, "cursor");
        // Moves by the difference, e.g. cursor 4 and target 1 gives UP three times.
        press(target > cursor ? DOWN : UP, Math.abs(target - cursor));
        press(FIRE);
    }

    private static void addPhoneNumber(String name, String number) throws Exception {
        gotoRow(SortedItemList.class);
        press(FIRE);
        choose("Add phone number");
        waitShows("First name");
        select("First name");
        type(name);
        select("Phone");
        type(number);
        press(SOFT_LEFT);
        waitShows("A new contact has been added to your phone book.");
        press(SOFT_LEFT);
    }
}
