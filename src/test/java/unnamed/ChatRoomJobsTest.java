package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatservice.ChatService;

/**
 * Chat rooms and group chats, run as a user runs them: alice on the MIDlet, her contacts bob, carol and dave
 * (and the stranger eve) as socket peers, one job after the other on the one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRoomJobsTest {
    private static final String CONF = "@conference.talkwave.example";
    private static ChatService service;
    /**
     * The peers are shared by every test and stay in the rooms they joined, so later tests see
     * earlier rooms: bob and carol are still in "lounge" when b_ lists the rooms.
     */
    private static Peer bob, carol, dave;

    @BeforeClass
    public static void start() throws Exception {
        service = startService();
        for (String u : new String[] { "alice", "bob", "carol", "dave", "eve" }) {
            service.addUser(u, u + "pw");
        }
        service.befriend("alice", "bob");
        service.befriend("alice", "carol");
        service.befriend("alice", "dave");
        // The peers go online before the MIDlet starts, so their presence is there when alice logs
        // in.
        bob = online("bob");
        carol = online("carol");
        dave = online("dave");
        startApp();
        loginAs("alice", "alicepw");
    }

    @AfterClass
    public static void stop() {
        ChatService.stop();
    }

    /** A user on line with a client that takes part in group chats. */
    private static Peer online(String user) throws Exception {
        Peer p = new Peer(user, user + "pw", false);
        // The status text carries the marker of a client that takes part in group chats, as the
        // doc comment above says.
        p.send("<presence><status>quabedor-midp groupchat-v1</status></presence>");
        return p;
    }

    private static void join(Peer p, String room, String nick) throws Exception {
        // The muc element makes this presence a join request; the nick after the slash becomes the
        // occupant name.
        p.send("<presence to='" + room + CONF + "/" + nick + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
    }

    /** Opens the chat-rooms group's menu on the contact list (the group is the first row) and picks an entry. */
    private static void chatRoomsMenu(String entry) {
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // Twelve presses up reach the first row, the chat-rooms group, from wherever the selection
        // was.
        press(UP, 12);
        press(FIRE);
        choose(entry);
    }

    private static void chatMenu(String entry) {
        press(SOFT_LEFT);
        choose(entry);
    }

    private static void waitChat(String title) {
        waitFor("the chat with " + title, () -> screen() instanceof ChatScreen && shows(title));
    }

    private static RecentHistory visitedRooms() {
        // The visited chat rooms are kept in the controller's first group.
        return QuabedorController.getInstance().getFirstGroup();
    }

    @Test
    public void a_createsARoomTalksSeesItsUsersAndLeaves() throws Exception {
        chatRoomsMenu("Create public chat room");
        select("New chat room name");
        type("lounge");
        press(SOFT_LEFT);
        waitChat("lounge");
        assertEquals(Arrays.asList("alice"), service.occupants("lounge"));

        join(bob, "lounge", "bob");
        join(carol, "lounge", "carol");
        // Carol joined last, so once her entry shows, bob's is expected on screen too.
        waitShows("carol entered");
        assertTrue(shows("bob entered"));
        press(SOFT_RIGHT);
        type("hello all");
        bob.await("hello all");
        carol.await("hello all");
        bob.send("<message to='lounge" + CONF + "' type='groupchat'><body>hi alice</body></message>");
        waitShows("hi alice");

        chatMenu("Show room users");
        waitShows("Users in chat room 'lounge'");
        String users = dump(screen().getFocusedItem());
        assertTrue(users, users.contains("alice") && users.contains("bob") && users.contains("carol"));
        press(SOFT_RIGHT);
        chatMenu("Leave room");
        waitFor("alice out of the room", () -> !service.occupants("lounge").contains("alice"));
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // Leaving records the room as visited, in memory and in the store, newest at index 0.
        assertNotNull(visitedRooms().findByName("lounge"));
        assertEquals("lounge", LocalStore.loadChatRooms()[0].name);

        press(UP, 12);
        // With the group open, DOWN and FIRE pick its first entry, the visited room, which joins
        // the room again.
        press(RIGHT); // opens the chat-rooms group
        press(DOWN);
        press(FIRE); // the visited room
        waitChat("lounge");
        assertTrue(service.occupants("lounge").contains("alice"));
        chatMenu("Leave room");
        waitFor("alice out of the room", () -> !service.occupants("lounge").contains("alice"));
    }

    @Test
    public void b_listsSearchesAndEntersAPasswordRoomThenClearsTheVisitedOnes() throws Exception {
        // Bob's joins make ten rooms that stay for the listing below.
        for (int i = 1; i <= 10; i++) {
            join(bob, "r" + i, "bob");
        }
        chatRoomsMenu("Create private chat room");
        select("New chat room name");
        type("my vault");
        press(SOFT_LEFT);
        // A space is not allowed in a room name; SOFT_LEFT then returns to the form.
        waitShows("The room name contains invalid characters");
        press(SOFT_LEFT);
        select("New chat room name");
        type("vault");
        press(SOFT_LEFT);
        // A private room cannot be created without a password.
        waitShows("Please enter a password to protect your chat room");
        select("Password");
        type("pw1");
        select("Repeat password");
        type("pw1");
        press(SOFT_LEFT);
        waitChat("vault");
        chatMenu("Leave room");
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);

        chatRoomsMenu("List all chat rooms");
        press(SOFT_LEFT);
        // 12 rooms are r1 to r10 plus "lounge" from a_ and "vault" from this test, shown ten to a
        // page.
        waitShows("Chat rooms 1-10 of 12");
        press(SOFT_LEFT); // More...
        waitShows("Chat rooms 11-12 of 12");
        // Each room shows occupants over limit; vault is empty since alice left it.
        assertTrue(shows("vault (0/50)"));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);

        chatRoomsMenu("Search for chat rooms");
        select("(Part of) name");
        type("vau");
        press(SOFT_LEFT);
        waitShows("Chat room 1 of 1");
        press(FIRE);
        waitShows("Please enter the password of this chat room");
        select("Password");
        type("nope");
        press(SOFT_LEFT);
        waitShows("The password you used was incorrect");
        // A wrong password leaves alice outside the room.
        assertFalse(service.occupants("vault").contains("alice"));
        press(SOFT_LEFT);
        select("Password");
        type("pw1");
        press(SOFT_LEFT);
        waitChat("vault");
        assertEquals(Arrays.asList("alice"), service.occupants("vault"));
        assertEquals("vault", visitedRooms().toArray()[0].name);

        chatMenu("Leave room");
        chatRoomsMenu("Clear visited chat rooms");
        waitFor("the visited rooms gone", () -> visitedRooms().size() == 0);
        // Once cleared, the store holds no visited rooms and loadChatRooms returns null.
        assertNull(LocalStore.loadChatRooms());
    }

    @Test
    public void c_groupChatWithChosenContacts() throws Exception {
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // Twelve presses down reach the last group, "All".
        press(DOWN, 12); // the last group, "All"
        press(FIRE);
        choose("Start group chat");
        waitShows("Please choose the contacts you want to chat with");
        press(SOFT_LEFT);
        waitShows("There are no contacts selected.");
        press(SOFT_LEFT);
        select("bob");
        press(DOWN);
        // Bob was ticked by select; FIRE on the next row ticks carol.
        press(FIRE); // carol
        press(SOFT_LEFT);
        waitChat("Multiple contacts");
        bob.await("<invite from=\"alice@talkwave.example\"");
        // Only a group chat's room starts with "alice-"; bob's invite has arrived, so the room
        // exists by now.
        String room = service.rooms().stream().filter(r -> r.startsWith("alice-")).findFirst().get();
        carol.await("<invite from=\"alice@talkwave.example\"");
        // Dave was not chosen, so he gets no invite.
        assertFalse(dave.received().contains("<invite"));

        join(bob, room, "bob");
        join(carol, room, "carol");
        waitShows("carol entered");
        press(SOFT_RIGHT);
        type("hi both");
        bob.await("hi both");
        carol.await("hi both");
        carol.send("<message to='" + room + CONF + "' type='groupchat'><body>hi alice</body></message>");
        waitShows("hi alice");

        chatMenu("Show chat participants");
        waitShows("Participants in this group chat");
        assertTrue(shows("bob") && shows("carol"));
        press(SOFT_LEFT);
        chatMenu("Invite user to group chat");
        waitShows("want to invite to this group chat");
        select("dave");
        press(SOFT_LEFT);
        dave.await("<invite from=\"alice@talkwave.example\"");
        waitChat("Multiple contacts");
        chatMenu("Leave group chat");
        waitFor("alice out of the group chat", () -> !service.occupants(room).contains("alice"));
        // Bob and carol stay in the room after alice leaves.
        assertEquals(2, service.occupants(room).size());
    }

    @Test
    public void d_roomErrorsTakenNameFullRoomAndNickname() throws Exception {
        // a room that exists already: the client leaves it again and asks for another name
        join(bob, "taken", "bob");
        chatRoomsMenu("Create public chat room");
        select("New chat room name");
        type("taken");
        press(SOFT_LEFT);
        waitShows("a chat room with the name \u2018taken\u2019 already exists");
        // The client leaves the existing room again, so only bob stays in it.
        waitFor("alice out of 'taken'", () -> service.occupants("taken").equals(Arrays.asList("bob")));
        press(SOFT_LEFT);
        press(SOFT_RIGHT);

        // a full room (service-unavailable) and a nickname in use (conflict)
        bob.send("<iq type='set' id='cfg' to='taken" + CONF + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'><field var='muc#roomconfig_maxusers'><value>1</value></field>"
                + "</x></query></iq>");
        // Wait for the config reply so the search below already shows the one-user limit as "1/1".
        bob.await("id=\"cfg\"");
        // Carol takes the nick "alice" in "nicks", so alice's own join there meets a nick
        // conflict.
        join(carol, "nicks", "alice");
        chatRoomsMenu("Search for chat rooms");
        select("(Part of) name");
        type("taken");
        press(SOFT_LEFT);
        // One occupant and a limit of one make the room full.
        waitShows("taken (1/1)");
        press(FIRE);
        waitShows("this room has reached the maximum number of users");
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        select("(Part of) name");
        type("nicks");
        press(SOFT_LEFT);
        waitShows("nicks (1/50)");
        press(FIRE);
        waitShows("Your nickname is already in use");
        // The "alice" listed here is carol's nick, not alice.
        assertEquals(Arrays.asList("alice"), service.occupants("nicks"));
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        // Three backs lead out of the search to the contact list.
        press(SOFT_RIGHT);
    }

    @Test
    public void e_invitationsFromContactsAreTakenThoseFromStrangersDropped() throws Exception {
        // Eve is closed when the block ends; bob stays open for later tests.
        try (Peer eve = online("eve")) {
            for (Peer p : new Peer[] { eve, bob }) {
                String room = p == eve ? "evechat" : "bobchat";
                // Each peer first makes its room and waits for the reply before inviting alice
                // into it.
                p.send("<iq type='set' id='gc' to='conference.talkwave.example'><groupchat xmlns='urn:talkwave.example:groupchat'"
                        + " room='" + room + "'/></iq>");
                p.await("<groupchat");
                p.send("<message to='" + room + CONF + "'><x xmlns='http://jabber.org/protocol/muc#user'>"
                        + "<invite to='alice@talkwave.example'/></x></message>");
            }
            // Bob is alice's contact and eve is not, so alice only enters bobchat.
            waitFor("alice in bob's group chat", () -> service.occupants("bobchat").contains("alice"));
            waitChat("bob invited you");
            assertFalse(service.occupants("evechat").contains("alice"));
            bob.send("<message to='bobchat" + CONF + "' type='groupchat'><body>welcome</body></message>");
            waitShows("welcome");
        }
    }

    /**
     * By name this runs after d_roomErrors and before e_, so the zz rooms come on top of every
     * room made before.
     */
    @Test
    public void d_searchResultsPagedForwardGoBackToTheSearch() throws Exception {
        // Eleven rooms give one full page of ten and a second page with one room, hence the
        // singular heading below.
        for (int i = 1; i <= 11; i++) {
            join(bob, "zz" + i, "bob");
        }
        chatRoomsMenu("Search for chat rooms");
        select("(Part of) name");
        type("zz");
        press(SOFT_LEFT);
        waitShows("Chat rooms 1-10 of 11");
        press(SOFT_LEFT); // More...
        waitShows("Chat room 11 of 11");
        // Back from the second page returns to the search form, not to the first page of results.
        press(SOFT_RIGHT);
        waitShows("Search for chat room");
        press(SOFT_RIGHT);
    }
}
