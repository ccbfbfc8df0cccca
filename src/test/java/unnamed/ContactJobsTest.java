package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatservice.ChatService;

/** Contacts, presence, groups, blocking, profiles, search and invitations, run as a user runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactJobsTest {
    private static ChatService service;
    private static Peer bob;
    private static Peer carol;
    private static Peer dave;

    @BeforeClass
    public static void start() throws Exception {
        service = startService();
        service.addUser("alice", "secret1");
        service.addUser("bob", "secret2");
        service.addUser("carol", "secret3");
        service.addUser("dave", "secret4");
        service.befriend("alice", "bob");
        service.befriend("alice", "carol");
        // Names are padded to two digits, e.g. i=3 gives "tom03" and i=10 gives "tom10", so tom01
        // to tom11 sort in number order.
        for (int i = 1; i <= 11; i++) {
            service.addUser("tom" + (i < 10 ? "0" : "") + i, "pw");
        }
        // Dave is not befriended here; c1 adds him through the client.
        bob = new Peer("bob", "secret2", false);
        carol = new Peer("carol", "secret3", false);
        dave = new Peer("dave", "secret4", false);
        startApp();
        loginAs("alice", "secret1");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The peers are closed before the service stops.
        bob.close();
        carol.close();
        dave.close();
        ChatService.stop();
    }

    static QuabedorController app() {
        return QuabedorController.getInstance();
    }

    static Contact2 contact(String user) {
        return app().findContact(user + "@talkwave.example");
    }

    /** Moves the contact list's selection to the group or contact named {@code name}. */
    static void row(String name) {
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // Up to 20 presses down, then up to 20 up, so a row above the start is found too; a row
        // never reached fails the test.
        for (int i = 0; i < 40; i++) {
            Object r = ((ContactListView) screen().getFocusedItem()).getSelectedItem();
            // A contact matches by its shown name, which is the alias once one is set (see "Davey"
            // in e1).
            if (r instanceof Contact2 && name.equals(((Contact2) r).name) || r instanceof ItemGroup && name.equals(((ItemGroup) r).name)) {
                return;
            }
            press(i < 20 ? DOWN : UP);
        }
        throw new AssertionError("no row " + name + " on " + describe());
    }

    static void menu(String... path) {
        press(SOFT_LEFT);
        for (String p : path) {
            choose(p);
        }
    }

    @Test
    public void a1_contactListShowsGroupsAndPresence() throws Exception {
        row("All");
        // RIGHT opens "All", so its contacts become rows.
        press(RIGHT);
        row("bob");
        row("carol");
        bob.send("<presence><show>away</show></presence>");
        carol.send("<presence><show>dnd</show></presence>");
        // The test expects away to give type 2 and dnd type 4.
        waitFor("bob away, carol busy", () -> contact("bob").getPresenceType() == 2 && contact("carol").getPresenceType() == 4);
        // Group rows carry their member counts in brackets.
        assertTrue(rows().toString(), rows().containsAll(java.util.Arrays.asList("Chat rooms (0)", "Phone book (0)", "All (2)", "bob", "carol")));
        press(LEFT);
        waitFor("All closed", () -> !rows().contains("bob"));
        press(RIGHT);
        // the list of the service's communities (the client's "block list") came after login
        assertTrue(app().isCommunityEnabled("xmpp") && app().isCommunityEnabled("live"));
    }

    @Test
    public void b1_setOwnStatus() throws Exception {
        menu("Set status", "Busy");
        bob.await("<show>dnd</show>");
        // The own status count is 4 after choosing Busy and 0 after Online.
        assertEquals(4, app().getLoginCredentials().count);
        menu("Set status", "Online");
        waitFor("back online", () -> app().getLoginCredentials().count == 0);
    }

    @Test
    public void c1_addContactWithAnEmptyAddressFirst() throws Exception {
        menu("Add contact", "Add new contact");
        waitShows("Chatora");
        assertTrue(describe(), shows("Jabber") && shows("Yahoo!"));
        select("Chatora");
        waitShows("Address");
        press(SOFT_LEFT);
        waitShows("Contact ID is empty.");
        press(SOFT_LEFT);
        select("Address");
        type("dave");
        press(SOFT_LEFT);
        dave.await("type=\"subscribe\"");
        dave.send("<presence to='alice@talkwave.example' type='subscribed'/>");
        dave.send("<presence to='alice@talkwave.example' type='subscribe'/>");
        // Dave accepts and asks back; alice's roster then has him as "both".
        waitFor("alice and dave see each other", () -> service.roster("alice").getOrDefault("dave@talkwave.example", "").startsWith("both"));
    }

    @Test
    public void c2_jabberContactWithoutAnAccountOffersTheRegistration() throws Exception {
        menu("Add contact", "Add new contact");
        waitShows("Chatora");
        select("Jabber");
        waitShows("not registered yet to our Jabber service");
        // Yes opens the registration form; two backs leave it.
        press(SOFT_LEFT); // Yes
        waitShows("Jabber registration");
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
    }

    @Test
    public void d1_incomingRequestsAcceptedAndDenied() throws Exception {
        try (Peer eve = new Peer("eve", "secret5", true); Peer frank = new Peer("frank", "secret6", true)) {
            eve.send("<presence to='alice@talkwave.example' type='subscribe'/>");
            frank.send("<presence to='alice@talkwave.example' type='subscribe'/>");
            waitShows("eve@talkwave.example");
            assertTrue(shows("wants to add you"));
            // Accepting eve sends her "subscribed" and then alice's own "subscribe".
            press(SOFT_LEFT);
            eve.await("type=\"subscribed\"");
            eve.await("type=\"subscribe\"");
            eve.send("<presence to='alice@talkwave.example' type='subscribed'/>");
            waitShows("frank@talkwave.example");
            // Denying frank sends him "unsubscribed".
            press(SOFT_RIGHT);
            frank.await("type=\"unsubscribed\"");
            waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
            waitFor("eve in alice's roster", () -> service.roster("alice").getOrDefault("eve@talkwave.example", "").startsWith("both"));
            // Frank is either missing from the roster or held with subscription "none".
            assertTrue(!service.roster("alice").containsKey("frank@talkwave.example") || service.roster("alice").get("frank@talkwave.example").startsWith("none"));
        }
    }

    @Test
    public void e1_renameAliasThenRemoveContact() throws Exception {
        row("All");
        row("dave");
        press(FIRE);
        choose("Other actions");
        choose("Contact info");
        waitShows("Alias");
        select("Alias");
        type("Davey");
        press(SOFT_LEFT);
        waitFor("the alias on the server", () -> service.roster("alice").get("dave@talkwave.example").contains("|Davey |"));
        // The row is found by the new alias.
        row("Davey");
        press(FIRE);
        choose("Other actions");
        choose("Delete contact");
        waitShows("Yes");
        press(SOFT_LEFT);
        waitFor("dave removed", () -> !service.roster("alice").containsKey("dave@talkwave.example"));
        assertEquals(null, contact("dave"));
    }

    @Test
    public void f1_newGroupWithTwoContactsThenDeleteIt() throws Exception {
        menu("Add contact", "Add new group");
        type("Friends");
        waitFor("the group screen", () -> screen() instanceof ContactGroupScreen);
        tick("bob", "carol");
        press(SOFT_LEFT);
        waitFor("bob and carol in Friends", () -> service.roster("alice").get("bob@talkwave.example").endsWith("|Friends")
                && service.roster("alice").get("carol@talkwave.example").endsWith("|Friends"));
        row("Friends");
        assertEquals(2, ((ItemGroup) ((ContactListView) screen().getFocusedItem()).getSelectedItem()).size());
        menu("Add contact", "Add new group");
        type("Friends");
        // A duplicate group name is refused; SOFT_LEFT returns to the name entry.
        waitShows("A group with this name already exists.");
        press(SOFT_LEFT);
        type("Work");
        waitFor("the group screen", () -> screen() instanceof ContactGroupScreen);
        tick("bob");
        press(SOFT_LEFT);
        // A contact in two groups has them listed after the bar, comma-separated.
        waitFor("bob in two groups", () -> service.roster("alice").get("bob@talkwave.example").endsWith("|Friends,Work"));
        row("Friends");
        press(FIRE);
        choose("Other actions");
        choose("Delete group");
        waitShows("Yes");
        press(SOFT_LEFT);
        // Deleting a group takes it off every member, so carol has an empty group list.
        waitFor("Friends gone", () -> service.roster("alice").get("bob@talkwave.example").endsWith("|Work")
                && service.roster("alice").get("carol@talkwave.example").endsWith("|"));
        assertEquals(null, app().findGroupByName("Friends"));
        menu("Add contact", "Add new group");
        type("Empty");
        waitFor("the group screen", () -> screen() instanceof ContactGroupScreen);
        // The empty group is kept without ticking anyone.
        press(SOFT_RIGHT);
        row("Empty");
        press(FIRE);
        choose("Other actions");
        choose("Delete group");
        waitShows("Yes");
        press(SOFT_LEFT);
        waitFor("Empty gone", () -> app().findGroupByName("Empty") == null && screen() instanceof MainMenuScreen);
        pause(500);
        // After the last group entry is deleted, the list must not fall back to the "No item."
        // row.
        assertTrue(describe(), !shows("No item."));
    }

    /** Ticks the named rows of the focused multiple-choice list. */
    static void tick(String... names) throws Exception {
        // Reads the list's private rows and cursor, then presses the difference: cursor 0 and row
        // 3 give three DOWN, then FIRE ticks the row.
        ChoiceList list = (ChoiceList) screen().getFocusedItem();
        java.lang.reflect.Field items = ChoiceList.class.getDeclaredField("items");
        java.lang.reflect.Field cursor = ChoiceList.class.getDeclaredField("cursor");
        items.setAccessible(true);
        cursor.setAccessible(true);
        for (String name : names) {
            // Names must match the rows exactly, including any address in brackets.
            int at = java.util.Arrays.asList((String[]) items.get(list)).indexOf(name);
            assertTrue(name + " listed", at >= 0);
            int now = cursor.getInt(list);
            press(at > now ? DOWN : UP, Math.abs(at - now));
            press(FIRE);
        }
    }
    @Test
    public void g1_sendTwoContactsAndReceiveTwo() throws Exception {
        row("bob");
        press(FIRE);
        choose("Other actions");
        choose("Send contacts");
        waitShows("Send contacts");
        // Eve is a contact since d1.
        tick("carol", "eve");
        press(SOFT_LEFT);
        String got = bob.await("carol@talkwave.example");
        assertTrue(got, got.contains("rosterx") && got.contains("eve@talkwave.example"));
        waitShows("sent");
        press(SOFT_LEFT);
        // The push goes to the MIDlet's resource, Quabedor_MIDP.
        bob.send("<iq type='set' id='rx1' to='alice@talkwave.example/Quabedor_MIDP'><query xmlns='http://jabber.org/protocol/rosterx'>"
                + "<item action='add' jid='dave@talkwave.example' name='dave'/><item action='add' jid='tom01@talkwave.example' name='tom01'/></query></iq>");
        waitShows("Contacts received");
        // Both received rows start ticked; ticking tom01 unticks it, so only dave gets a
        // subscribe.
        tick("tom01 (tom01@talkwave.example)");
        press(SOFT_LEFT);
        dave.await("<presence type=\"subscribe\" from=\"alice@talkwave.example\"");
        waitFor("dave asked", () -> service.roster("alice").containsKey("dave@talkwave.example"));
        assertTrue(!service.roster("alice").containsKey("tom01@talkwave.example"));
    }

    @Test
    public void h1_searchPagedAddOneAndViewAProfile() throws Exception {
        try (Peer tomas = new Peer("tomas", "secret7", true)) {
            // Tomas sets his city first so the profile below has something to show.
            tomas.send("<iq type='set' id='p1'><profile xmlns='urn:talkwave.example:profile'><city>Utrecht</city><country>Netherlands</country></profile></iq>");
            tomas.await("id=\"p1\"");
            menu("Add contact", "Search contacts");
            waitShows("User search");
            press(SOFT_LEFT);
            waitShows("Please enter a search term.");
            press(SOFT_LEFT);
            select("Username");
            type("nobody");
            press(SOFT_LEFT);
            waitShows("No contacts found.");
            press(SOFT_LEFT);
            waitShows("User search");
            select("Username");
            type("tom");
            press(SOFT_LEFT);
            waitShows("Contacts found");
            // A search for "tom" finds tom01 to tom11 and tomas, ten to a page: tom10 ends page
            // one, tom11 and tomas are on page two.
            assertTrue(describe(), shows("tom10") && !shows("tomas") && shows("More..."));
            press(SOFT_LEFT);
            waitShows("tomas");
            assertTrue(describe(), shows("tom11") && !shows("tom10"));
            // Only moves the cursor; FIRE opens the row's menu.
            row2("tomas");
            press(FIRE);
            choose("View user profile");
            waitShows("Utrecht");
            // SOFT_LEFT on the profile asks tomas for his subscription.
            press(SOFT_LEFT);
            tomas.await("type=\"subscribe\"");
            waitShows("The request has been sent.");
            press(SOFT_LEFT);
            waitShows("Contacts found");
            press(SOFT_RIGHT);
            waitShows("User search");
            press(SOFT_RIGHT);
            waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        }
    }

    /** Moves the cursor of the focused list to the row {@code name}. */
    static void row2(String name) throws Exception {
        // Same cursor move as in tick, without pressing FIRE.
        ChoiceList list = (ChoiceList) screen().getFocusedItem();
        java.lang.reflect.Field items = ChoiceList.class.getDeclaredField("items");
        java.lang.reflect.Field cursor = ChoiceList.class.getDeclaredField("cursor");
        items.setAccessible(true);
        cursor.setAccessible(true);
        int at = java.util.Arrays.asList((String[]) items.get(list)).indexOf(name);
        assertTrue(name + " listed", at >= 0);
        int now = cursor.getInt(list);
        press(at > now ? DOWN : UP, Math.abs(at - now));
    }
    @Test
    public void i1_editAndSaveTheOwnProfile() throws Exception {
        menu("Settings", "Account settings", "My profile");
        waitShows("My profile");
        select("Day");
        type("31");
        select("Month");
        type("2");
        select("Year");
        type("1990");
        press(SOFT_LEFT);
        // 31 February 1990 is no date.
        waitShows("the date you entered is invalid");
        press(SOFT_LEFT);
        // The form is back at its top before fields are picked again.
        press(UP, 12);
        select("Day");
        type("28");
        select("Female");
        select("City");
        type("Leiden");
        press(SOFT_LEFT);
        waitShows("Your profile has been saved.");
        Map<String, String> p = service.profile("alice");
        assertEquals(p.toString(), "Leiden", p.get("city"));
        // The birthday may be stored as a day field or as one date.
        assertTrue(p.toString(), p.containsValue("28") || p.toString().contains("1990-02-28"));
        press(SOFT_LEFT);
        menu("Settings", "Account settings", "My profile");
        waitShows("Leiden");
        press(SOFT_RIGHT);
    }

    @Test
    public void j1_inviteAFriendByPhoneInAnotherLanguage() throws Exception {
        menu("Invite friends", "Phone number");
        waitShows("Invite a friend");
        select("Mobile phone number");
        type("+12");
        select("Your name");
        type("Alice");
        press(SOFT_LEFT);
        waitShows("Not a phone number");
        press(SOFT_LEFT);
        menu("Invite friends", "Phone number");
        waitShows("Invite a friend");
        select("Mobile phone number");
        type("+31612345678");
        select("Choose another language");
        waitShows("Languages");
        row2("Deutsch");
        press(FIRE);
        waitShows("Invite a friend");
        assertTrue(describe(), shows("Deutsch"));
        press(SOFT_LEFT);
        waitShows("free text message invitation");
        // The last SMS sent; [0] is the number, [1] the text.
        String[] sms = service.smsSent().get(service.smsSent().size() - 1);
        assertEquals("+31612345678", sms[0]);
        // The German text was picked, so the invitation is not in English.
        assertTrue(sms[1], sms[1].startsWith("alice laedt dich"));
        press(SOFT_LEFT);
    }
    @Test
    public void k1_listSettingsHideOfflineAndPhoneBookAndShowStatusTexts() throws Exception {
        bob.send("<iq type='set' id='st1'><profile xmlns='urn:talkwave.example:profile'><status>At lunch</status></profile></iq>");
        // A status text is shown after the name and " - ".
        waitFor("bob's status text", () -> rows().contains("bob - At lunch"));
        // Eve is offline but listed until offline contacts are hidden.
        assertTrue(rows().toString(), rows().contains("eve") && rows().contains("Phone book (0)"));
        menu("Settings", "Application settings", "Contact list");
        waitShows("Contact list settings");
        select("Hide offline contacts");
        select("Hide phone book group");
        press(SOFT_LEFT);
        waitFor("eve and the phone book hidden", () -> !rows().contains("eve") && !rows().toString().contains("Phone book"));
        assertTrue(rows().toString(), rows().contains("bob - At lunch") && rows().contains("carol"));
        assertTrue(app().getSettings().hideOffline && app().getSettings().hidePhoneBook);
    }

    /** The labels of the contact list's rows, as painted. */
    static java.util.List<String> rows() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            ContactListView v = (ContactListView) app().getMainMenu().getFocusedItem();
            // Refresh first so the rows match the current contacts.
            v.refresh();
            java.lang.reflect.Field f = ContactListView.class.getDeclaredField("rows");
            java.lang.reflect.Method label = ContactListView.class.getDeclaredMethod("labelOf", Object.class);
            f.setAccessible(true);
            label.setAccessible(true);
            java.util.List<Object> copy;
            // The rows are copied while holding the view's lock and labelled outside it.
            synchronized (v) {
                copy = new java.util.ArrayList<Object>((java.util.Vector<?>) f.get(v));
            }
            for (Object r : copy) {
                out.add((String) label.invoke(null, r));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return out;
    }
    /** Presence types: the best available resource decides; unavailable on the last one makes the contact offline. */
    @Test
    public void l1_presenceTypesOverResources() {
        // A contact with no resource on line has type 5.
        Contact2 c = new Contact2("zoe@talkwave.example/pc", null, null, "both", 3, null);
        assertEquals(5, c.getPresenceType());
        c.updatePresence("zoe@talkwave.example/pc", 2, null, 4);
        assertEquals(4, c.getPresenceType());
        // The lowest type over the open resources decides: pc 4 and mobile 2 give 2.
        c.updatePresence("zoe@talkwave.example/mobile", 2, null, 2);
        assertEquals(2, c.getPresenceType());
        c.updatePresence("zoe@talkwave.example/mobile", 2, null, 0);
        assertEquals(1, c.getPresenceType());
        // Unavailable on mobile leaves pc's 4; unavailable on the last resource gives 5 and
        // offline.
        c.updatePresence("zoe@talkwave.example/mobile", 3, null, 0);
        assertEquals(4, c.getPresenceType());
        assertTrue(c.isOnline());
        c.updatePresence("zoe@talkwave.example/pc", 3, null, 0);
        assertEquals(5, c.getPresenceType());
        assertTrue(!c.isOnline());
        // The test expects "both" to give 3, "to" with a pending subscribe 1, and "none" with one
        // to set ask to 1.
        assertEquals(3, c.subscription);
        assertEquals(1, new Contact2("x@talkwave.example", null, "subscribe", "to", 3, null).subscription);
        assertEquals(1, new Contact2("x@talkwave.example", null, "subscribe", "none", 3, null).ask);
    }

    /** Group membership: one entry per contact, kept sorted by name, or by community first. */
    @Test
    public void m1_groupMembershipAndOrder() {
        ChatGroup g = new ChatGroup("Mixed");
        Contact2 zed = new Contact2("zed@talkwave.example", "zed", null, "both", 3, null);
        Contact2 amy = new Contact2("amy%hotmail.com@live.talkwave.example", "amy", null, "both", 3, null);
        g.addItem(zed);
        g.addItem(amy);
        // The same address with another resource is not added a second time.
        g.addItem(new Contact2("zed@talkwave.example/other", "zed", null, "both", 3, null));
        assertEquals(2, g.size());
        // Sorted by name, amy comes before zed.
        assertEquals(amy, g.getItems().elementAt(0));
        g.setSortOptions(true, true);
        // With community sorting, the contact whose community sorts first leads.
        assertEquals(zed.community.compareTo(amy.community) < 0 ? zed : amy, g.getItems().elementAt(0));
        g.removeContact(amy);
        assertEquals(1, g.size());
    }

    /** Search paging: more results follow until the page reaches the total; a status attribute decides when given. */
    @Test
    public void n1_searchPaging() {
        Response q = new Response("search");
        Response set = q.addChild(new Response("set"));
        set.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
        set.addChild(new Response("first")).setAttribute("index", "10");
        set.addChild(new Response("count")).setText("25");
        // Index 10 is zero-based, so the page starts at result 11 of 25.
        assertEquals(11, CallErrorCodes.getPageInfo(q)[0]);
        assertEquals(25, CallErrorCodes.getPageInfo(q)[1]);
        // 10 + 10 = 20 is short of 25, so more follow (0); 10 + 15 = 25 reaches the total (1).
        assertEquals(0, CallErrorCodes.getResultCode(q, 10));
        assertEquals(1, CallErrorCodes.getResultCode(q, 15));
        q.setAttribute("status", "4");
        // A status attribute, when present, is returned as it stands.
        assertEquals(4, CallErrorCodes.getResultCode(q, 15));
    }

    /** Subscription states through the program: a contact's unsubscribe is answered, its unsubscribed removes it. */
    @Test
    public void z1_contactUnsubscribesAndIsRemoved() throws Exception {
        carol.send("<presence to='alice@talkwave.example' type='unsubscribe'/>");
        // Alice answers carol's unsubscribe with "unsubscribed".
        waitFor("alice answering unsubscribed", () -> service.lastStanzas().stream().anyMatch(x -> x.name.equals("presence")
                && "unsubscribed".equals(x.attr("type")) && "carol@talkwave.example".equals(x.attr("to"))));
        carol.send("<presence to='alice@talkwave.example' type='unsubscribed'/>");
        // Carol's "unsubscribed" removes her from the client and from the roster.
        waitFor("carol removed", () -> contact("carol") == null && !service.roster("alice").containsKey("carol@talkwave.example"));
        assertTrue(!rows().contains("carol"));
    }
}
