package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import chatservice.ChatService;

/** Chat, text messages, buzz, message folders and notifications, run as a user runs them. */
public class ChatJobsTest {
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
        service.befriend("alice", "bob");
        service.befriend("alice", "carol");
        service.addUser("dave", "secret4");
        service.befriend("alice", "dave");
        bob = new Peer("bob", "secret2", false);
        carol = new Peer("carol", "secret3", false);
        dave = new Peer("dave", "secret4", false);
        startApp();
        loginAs("alice", "secret1");
        // The 'All' group is opened once for the whole class, and the tests then reach contacts as
        // rows of the list.
        row("All");
        press(FIRE);
        choose("Open 'All'");
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
        carol.close();
        dave.close();
        // The service is stopped only after all peers are closed.
        ChatService.stop();
    }

    /** Moves the contact list's selection to the group or contact named {@code name}. */
    static void row(String name) {
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // At most 30 DOWN presses from the current selection before failing.
        for (int i = 0; i < 30; i++) {
            Object r = ((ContactListView) screen().getFocusedItem()).getSelectedItem();
            if (r instanceof Contact2 && name.equals(((Contact2) r).name) || r instanceof ChatGroup && name.equals(((ChatGroup) r).name)) {
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no row " + name);
    }

    /** Back to the contact list, whatever shows (a reset between jobs, not a job step). */
    static void home() {
        QuabedorController.getInstance().returnToMainScreen();
        QuabedorController.getInstance().showContactList();
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
    }

    /** home() with empty message folders and no chat waiting unseen: no notification pending. */
    static void fresh() {
        // Folder types 1 to 7 are all emptied, so no unread count from an earlier test can raise a
        // notification.
        for (int t = 1; t <= 7; t++) {
            LocalStore.clearStoreByType(t);
        }
        // No chat counts as waiting unseen after this call.
        QuabedorController.setChatScreenOpen(false);
        home();
    }

    /**
     * Moves the selection of the list on show (templates, emoticons...) to the row showing {@code label}, then presses
     * FIRE on MicroEmulator's event thread, where a phone's key arrives, and waits until it has run: a picked text is
     * inserted at the caret before the text box it shows again moves the caret.
     */
    static void pick(String label) throws Exception {
        focus(label);
        CountDownLatch pressed = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            press(FIRE);
            pressed.countDown();
        });
        // If the event thread never runs the press within 15 seconds, the test fails here instead
        // of hanging.
        assertTrue(pressed.await(15, TimeUnit.SECONDS));
    }

    static void focus(String label) throws Exception {
        waitFor("a list with '" + label + "'", () -> shows(label));
        // The row texts are private to ChoiceList, so they are read by reflection.
        java.lang.reflect.Field f = ChoiceList.class.getDeclaredField("items");
        f.setAccessible(true);
        ChoiceList list = (ChoiceList) screen().getFocusedItem();
        for (int i = 0; i < 30; i++) {
            // The private items array holds each row's text. Only the selected row is checked,
            // with at most 30 DOWN presses from wherever the selection starts.
            if (((String[]) f.get(list))[list.getSelectedIndex()].contains(label)) {
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no row " + label + " on " + describe());
    }

    /** Start chat (a text box), or Continue chat (the chat screen, then its Chat key) when it is open. */
    static void chatWith(String contact) {
        contactAction(contact, " chat");
        // An open chat shows the chat screen instead of a text box, and its Chat key then opens
        // the text box.
        waitFor("a text box or the chat", () -> current() instanceof MessageTextBox || screen() instanceof ChatScreen);
        if (!(current() instanceof MessageTextBox)) {
            press(SOFT_RIGHT);
        }
    }

    /** Presses RIGHT until the chat screen shows the chat with {@code name}. */
    static void showChat(String name) {
        // At most six chats are cycled through before giving up.
        for (int i = 0; i < 6; i++) {
            Object c = ((ChatScreen) screen()).getSelected();
            if (c instanceof Contact2 && name.equals(((Contact2) c).name)) {
                return;
            }
            press(RIGHT); // the next chat
        }
        throw new AssertionError("no chat with " + name + " on " + describe());
    }

    static boolean chatOpen(String name) {
        for (Object o : ((ChatScreen) screen()).getItems()) {
            if (o instanceof Contact2 && name.equals(((Contact2) o).name)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the contact's popup on the contact list and picks {@code action}. */
    static void contactAction(String contact, String action) {
        row(contact);
        press(FIRE);
        choose(action);
    }

    @Test
    public void chatBothWaysWithTwoChatsOpen() throws Exception {
        home();
        chatWith("bob");
        type("hello bob");
        bob.await("hello bob");
        waitFor("the chat screen", () -> screen() instanceof ChatScreen);
        waitShows("hello bob");
        bob.send("<message type='chat' to='alice@talkwave.example'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        waitShows("bob is typing...");
        bob.send("<message type='chat' to='alice@talkwave.example'><body>hi alice</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
        waitShows("hi alice");
        // A message with a body ends the typing notice.
        assertTrue(!shows("bob is typing..."));
        carol.send("<message type='chat' to='alice@talkwave.example'><body>carol here</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
        // Carol's message opens her chat behind bob's. The header still shows bob's chat.
        waitFor("carol's chat open behind bob's", () -> shows("bob (") && chatOpen("carol"));
        showChat("carol");
        assertTrue(shows("carol here"));
        press(SOFT_RIGHT);
        type("hi carol");
        carol.await("hi carol");
        press(SOFT_LEFT);
        choose("Close this chat");
        // Closing a chat sends the contact a "gone" chat state.
        carol.await("gone");
        assertTrue(!chatOpen("carol"));
        showChat("bob");
        assertTrue(shows("hi alice"));
        press(SOFT_LEFT);
        choose("Back to contact list");
        // Leaving the chat screen sends bob an inactive chat state.
        bob.await("<inactive");
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        press(SOFT_LEFT);
        choose("Chat screen");
        waitShows("hi alice");
        // The reopened chat screen no longer holds the closed chat.
        assertTrue(!shows("carol here"));
    }

    @Test
    public void templatesAndEmoticonsInAChat() throws Exception {
        home();
        chatWith("bob");
        type("templates next");
        bob.await("templates next");
        waitFor("the chat screen", () -> screen() instanceof ChatScreen);
        press(SOFT_LEFT);
        choose("Send template");
        pick("what's up");
        bob.await("Hi, what");
        waitShows("Hi, what's up?");
        press(SOFT_LEFT);
        choose("Send emoticon");
        choose("Wink");
        bob.await(";-)");
        press(SOFT_RIGHT);
        waitFor("a text box", () -> current() instanceof MessageTextBox);
        MessageTextBox box = (MessageTextBox) current();
        box.setString("Bye  now");
        // The caret lives in the TextField the TextBox wraps. Both the field and its
        // setCaretPosition are reached by reflection because the test moves the caret as a user
        // would.
        java.lang.reflect.Field tf = javax.microedition.lcdui.TextBox.class.getDeclaredField("tf");
        tf.setAccessible(true);
        java.lang.reflect.Method caret = javax.microedition.lcdui.TextField.class.getDeclaredMethod("setCaretPosition", int.class);
        caret.setAccessible(true);
        // A picked text goes in at the caret. With the caret at 4 in "Bye  now", the smiley lands
        // between the two spaces and gives "Bye :-) now".
        caret.invoke(tf.get(box), 4); // the caret after "Bye ", as the user moved it
        fire(box, "emoticonCommand");
        pick("Smile");
        // Waiting until the box is back means the caret set next is not moved again when the box
        // reappears.
        waitFor("the text box again", () -> current() == box);
        // With the caret at 0, the template is put before everything, so the expected text is the
        // template directly followed by "Bye :-) now".
        caret.invoke(tf.get(box), 0);
        fire(box, "templateCommand");
        pick("in my car");
        waitFor("the text box again", () -> current() == box);
        assertEquals("I'm in my car right now. I'll contact you later!Bye :-) now", box.getString());
        fire(box, "okCommand");
        bob.await("later!Bye :-) now");
        waitShows("later!Bye :-) now");
    }

    @Test
    public void templatesAreAddedEditedAndDeleted() throws Exception {
        home();
        press(SOFT_LEFT);
        choose("Settings");
        choose("Application settings");
        choose("Templates");
        pick("what's up");
        // Confirming an empty edit leaves the template's text unchanged, as the next assertion
        // checks.
        type("");
        assertTrue(shows("Hi, what's up?"));
        press(SOFT_LEFT);
        choose("New template");
        type("Back in 5 minutes");
        waitShows("Back in 5 minutes");
        press(SOFT_LEFT);
        choose("New template");
        type("Call me later");
        waitShows("Call me later");
        pick("Back in 5");
        type("Back in 10 minutes");
        waitShows("Back in 10 minutes");
        assertTrue(!shows("Back in 5 minutes"));
        focus("Call me later");
        press(SOFT_LEFT);
        choose("Delete");
        waitFor("the template deleted", () -> !shows("Call me later"));
        String texts = "";
        for (Object t : LocalStore.loadTemplates()) {
            texts += ((Template) t).text + "|";
        }
        // The four stock templates come first, then the edited new one. The deleted one is gone,
        // and the edit replaced the old text in the same entry.
        assertEquals("Hi, what's up?|Hi, I am chatting using Chatwave on my mobile phone!|"
                + "I'm in my car right now. I'll contact you later!|Please email it to me. Thanks!|Back in 10 minutes|", texts);
    }

    @Test
    public void textMessagesToOneAndToSeveral() throws Exception {
        home();
        LocalStore.clearStoreByType(2);
        // This is the count of messages the service has received before the test's messages.
        int before = service.messagesReceived().size();
        contactAction("bob", "Send text message");
        // The unchanged count and the empty folder 2 below show that nothing was sent or kept.
        type(""); // an empty message: nothing is sent or kept
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        assertEquals(before, service.messagesReceived().size());
        assertEquals("", folder(2));
        contactAction("bob", "Send text message");
        type("see you at 8");
        waitShows("Your message has been sent.");
        bob.await("see you at 8");
        press(SOFT_LEFT);
        home();
        press(SOFT_LEFT);
        choose("Messages");
        choose("Send text message");
        waitShows("Please choose the contacts");
        focus("bob");
        press(FIRE);
        focus("carol");
        press(FIRE);
        press(SOFT_LEFT);
        type("party at 9");
        waitShows("Your message has been sent.");
        bob.await("party at 9");
        carol.await("party at 9");
        press(SOFT_LEFT);
        // The folder lists newest first, and a message to several contacts is titled "Multiple
        // contacts".
        assertEquals("Multiple contacts: party at 9|bob: see you at 8|", folder(2));
        home();
        row("All");
        press(FIRE);
        choose("Send group message"); // the group's entry to the same picker
        focus("dave");
        press(FIRE);
        press(SOFT_LEFT);
        type("group note");
        dave.await("group note");
    }

    /** Moves the message list's selection to the entry of a folder type titled {@code title} (sender or recipient). */
    static void entry(String title, int type) throws Exception {
        waitFor("the message list", () -> screen() instanceof MessageListScreen);
        java.lang.reflect.Field l = MessageListScreen.class.getDeclaredField("messageList");
        l.setAccessible(true);
        ConversationList list = (ConversationList) l.get(screen());
        java.lang.reflect.Field f = ConversationList.class.getDeclaredField("items");
        f.setAccessible(true);
        for (int i = 0; i < 30; i++) {
            java.util.Vector<?> v = (java.util.Vector<?>) f.get(list);
            ListItem li = (ListItem) v.elementAt(list.getSelectedIndex());
            // The inbox holds entries of several folder types for the same contact, so the folder
            // type must match as well as the title or the "name@" prefix of the jid.
            if ((title.equals(li.title) || li.jid != null && li.jid.startsWith(title + "@")) && li.category == type) {
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no entry " + title);
    }

    /** A message store's entries, newest first: "title: text|" each. */
    static String folder(int type) {
        String s = "";
        java.util.Vector<?> v = LocalStore.loadMessages(type);
        // A missing store reads as an empty folder, "".
        for (int i = 0; v != null && i < v.size(); i++) {
            ListItem li = (ListItem) v.elementAt(i);
            s += li.title + ": " + LocalStore.getMessageText(type, li.id) + "|";
        }
        return s;
    }

    @Test
    public void inboxReplyForwardDelete() throws Exception {
        fresh();
        bob.send("<message to='alice@talkwave.example'><body>first note</body></message>");
        waitFor("one in the inbox", () -> folder(1).equals("bob: first note|"));
        carol.send("<message to='alice@talkwave.example'><body>second note</body></message>");
        waitFor("two in the inbox", () -> folder(1).equals("carol: second note|bob: first note|"));
        // Both notes arrive unread. Opening carol's entry below drops the count to 1.
        assertEquals(2, LocalStore.countUnread(1));
        press(SOFT_LEFT);
        choose("Messages");
        // The popup's dump is the failure message, so a wrong count shows what the menu held.
        assertTrue(dump(popup()), dump(popup()).contains("Inbox (2)"));
        choose("Inbox");
        entry("carol", 1);
        press(FIRE);
        waitShows("second note");
        assertEquals(1, LocalStore.countUnread(1));
        press(SOFT_LEFT);
        choose("Reply");
        choose("Send message");
        type("got it");
        carol.await("got it");
        waitShows("Your message has been sent.");
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        choose("Messages");
        assertTrue(dump(popup()).contains("Inbox (1)"));
        choose("Inbox");
        entry("bob", 1);
        press(FIRE);
        waitShows("first note");
        press(SOFT_LEFT);
        choose("Forward");
        waitShows("carol");
        press(FIRE);
        press(SOFT_LEFT);
        carol.await("first note");
        waitShows("Your message has been sent.");
        press(SOFT_LEFT);
        entry("bob", 1);
        press(SOFT_LEFT);
        choose("Delete");
        waitShows("Question");
        press(SOFT_LEFT);
        waitFor("bob's message deleted", () -> folder(1).equals("carol: second note|"));
        waitFor("the message list", () -> screen() instanceof MessageListScreen);
        press(SOFT_LEFT);
        choose("Delete all");
        waitShows("Do you want to delete all messages?");
        press(SOFT_LEFT);
        waitFor("the inbox emptied", () -> folder(1).isEmpty());
        home();
        press(SOFT_LEFT);
        choose("Messages");
        choose("Sent items");
        entry("carol", 2);
        assertTrue(folder(2).startsWith("carol: got it|"));
        press(FIRE);
        waitShows("got it");
        press(SOFT_LEFT);
        choose("Delete");
        waitShows("Question");
        press(SOFT_LEFT);
        waitFor("the reply deleted from Sent", () -> !folder(2).contains("got it"));
    }

    static final String BUZZ = "urn:talkwave.example:buzz";

    @Test
    public void buzzBothWays() throws Exception {
        fresh();
        contactAction("bob", "Buzz");
        waitShows("Your buzz has been sent.");
        // A buzz sent from the contact list goes out as a chat-type message.
        assertTrue(bob.await(BUZZ).contains("type=\"chat\""));
        press(SOFT_LEFT);
        bob.send("<message type='headline' to='alice@talkwave.example'><body>call me back</body><x xmlns='" + BUZZ + "' type='call'/></message>");
        waitFor("the buzz logged", () -> folder(3).equals("bob: call me back|"));
        carol.send("<message type='headline' to='alice@talkwave.example'><body>lets chat</body><x xmlns='" + BUZZ + "' type='chat'/></message>");
        waitFor("two buzzes logged", () -> folder(3).equals("carol: lets chat|bob: call me back|"));
        assertEquals(2, LocalStore.countUnread(3));
        home();
        press(SOFT_RIGHT); // the header's notification: several buzzes (and nothing else) open the buzz log
        entry("carol", 3);
        press(FIRE);
        waitShows("lets chat");
        carol.await("jid=\"alice@talkwave.example\"");
        assertEquals(1, LocalStore.countUnread(3));
        press(SOFT_LEFT); // Accept a chat buzz: the chat with carol
        waitFor("the chat with carol", () -> screen() instanceof ChatScreen && shows("carol"));
        home();
        press(SOFT_RIGHT); // one left: its dialog at once
        waitShows("call me back");
        bob.await("<read");
        assertEquals(0, LocalStore.countUnread(3));
        press(SOFT_RIGHT); // Ignore
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // Reading or ignoring buzzes keeps them in the buzz log.
        assertEquals("carol: lets chat|bob: call me back|", folder(3));
        bob.send("<iq type='set' id='nobuzz'><settings xmlns='urn:talkwave.example:account'><allowbuzz>False</allowbuzz></settings></iq>");
        bob.await("id=\"nobuzz\"");
        // Holding this lock keeps the confirmation and the service's refusal in a fixed order. The
        // confirmation is awaited inside the block, and the error only after the block ends.
        // Awaiting both outside it would race the two texts.
        synchronized (service) { // the service answers after the client's confirmation, as over a phone's network
            contactAction("bob", "Buzz"); // bob refuses buzzes: the service's error shows
            waitShows("Your buzz has been sent.");
        }
        waitShows("bob does not accept buzzes.");
    }

    /** The folder types of the entries the message list on show holds, in list order. */
    static String listed() throws Exception {
        waitFor("the message list", () -> screen() instanceof MessageListScreen);
        java.lang.reflect.Field l = MessageListScreen.class.getDeclaredField("messageList");
        l.setAccessible(true);
        java.lang.reflect.Field f = ConversationList.class.getDeclaredField("items");
        f.setAccessible(true);
        String s = "";
        java.util.Vector<?> v = (java.util.Vector<?>) f.get(l.get(screen()));
        // A missing list reads as no entries.
        for (Object o : v == null ? new java.util.Vector<Object>() : v) {
            s += ((ListItem) o).category;
        }
        return s;
    }

    @Test
    public void foldersFilterByTypeAndCountTheUnread() throws Exception {
        fresh();
        String jid = "bob@talkwave.example";
        LocalStore.saveMessage(1, new ListItem(0, jid, "bob", null, false), "unread text");
        LocalStore.saveMessage(1, new ListItem(0, jid, "bob", null, true), "read text");
        LocalStore.saveMessage(3, new ListItem(0, jid, "bob", null, "b7", false), "a buzz");
        LocalStore.saveMessage(4, new ListItem(0, jid, "bob", null, false, 2), "");
        LocalStore.saveMessage(7, new ListItem(0, jid, "bob", null, true), "");
        assertEquals(1, LocalStore.countUnread(1));
        home();
        press(SOFT_LEFT);
        assertTrue(dump(popup()), dump(popup()).contains("Messages (3)")); // unread text, buzz and missed call; the voice message is read
        choose("Messages");
        choose("Inbox");
        // List order is not checked, only the folder types held. There are two type-1 entries
        // (read and unread), then one each of types 3, 4 and 7.
        assertEquals("11347", sorted(listed()));
        String[][] filters = { { "Buzz messages", "3" }, { "Text messages", "11" }, { "Missed calls", "4" },
                { "Voice messages", "7" }, { "Received files", "" } };
        for (String[] f : filters) {
            press(SOFT_LEFT);
            choose("Filter by");
            choose(f[0]);
            // listed() throws checked reflection exceptions, which the wait condition cannot
            // throw. A failure counts as "not yet" and the wait goes on.
            waitFor(f[0], () -> {
                try {
                    return sorted(listed()).equals(f[1]);
                } catch (Exception e) {
                    return false;
                }
            });
        }
        press(SOFT_LEFT);
        choose("Show all");
        waitShows("Inbox (all)");
        assertEquals("11347", sorted(listed()));
        home();
        // -1 means the poll timer shows no notification. The seeded unread entries make it show
        // one, and fresh() must reset it.
        waitFor("the poll timer showing a notification", () -> QuabedorController.lastPollIndex != -1);
        fresh();
        assertEquals(-1, QuabedorController.lastPollIndex);
    }

    /**
     * Sorting the characters makes the comparison independent of list order, so "31174" becomes
     * "11347".
     */
    static String sorted(String s) {
        char[] c = s.toCharArray();
        java.util.Arrays.sort(c);
        return new String(c);
    }

    @Test
    public void typingNoticesComeAndGoAndOpenNoChat() throws Exception {
        home();
        chatWith("bob");
        type("states");
        bob.await("states");
        waitFor("the chat screen", () -> screen() instanceof ChatScreen);
        ChatScreen chat = (ChatScreen) screen();
        String cs = "xmlns='http://jabber.org/protocol/chatstates'/></message>";
        bob.send("<message type='chat' to='alice@talkwave.example'><composing " + cs);
        waitShows("bob is typing...");
        bob.send("<message type='chat' to='alice@talkwave.example'><paused " + cs);
        waitFor("the typing notice gone", () -> !shows("bob is typing..."));
        // This is the service's count before alice starts typing, so that only what follows is
        // measured.
        int sent = service.messagesReceived().size();
        press(SOFT_RIGHT); // Chat: bob hears alice typing
        bob.await("<composing");
        type(""); // an empty chat message is not sent
        waitFor("the chat screen", () -> screen() instanceof ChatScreen);
        // The one message counted is the composing notice sent when the Chat key was pressed. The
        // empty text itself adds nothing.
        assertEquals(sent + 1, service.messagesReceived().size());
        int open = chat.getItems().size();
        dave.send("<message type='chat' to='alice@talkwave.example'><composing " + cs);
        bob.send("<message type='chat' to='alice@talkwave.example'><composing " + cs);
        waitShows("bob is typing...");
        // A typing notice from a contact without an open chat opens none. The count of open chats
        // must not change.
        assertEquals(open, chat.getItems().size()); // dave typing opens no chat
        dave.send("<message type='chat' to='alice@talkwave.example'><body>dave here</body></message>");
        // A body from dave opens his chat, but the selection stays on bob's chat.
        waitFor("dave's chat opened behind", () -> chat.getItems().size() == open + 1);
        assertEquals("bob", ((Contact2) chat.getSelected()).name);
    }

    @Test
    public void newMessagesAndChatsAlertAsTheNotificationSettingsSay() throws Exception {
        home();
        java.util.List<Integer> vibrations = new java.util.Vector<>();
        org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        // Every Device call is passed to the real device, and only the durations given to vibrate
        // are recorded. The finally block puts the real device back so later tests are unaffected.
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { org.microemu.device.Device.class }, (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return m.invoke(device, args);
                }));
        java.lang.reflect.Field volume = FileUtils.class.getDeclaredField("volume");
        volume.setAccessible(true);
        FileUtils sound = QuabedorController.getInstance().getFileUtils();
        try {
            Settings st = QuabedorController.getInstance().getSettings();
            st.messageVolume = 0; // new message: no sound, a 600 ms vibration
            st.messageVibration = 600;
            st.chatVolume = 50; // new chat message: sound at volume 50, no vibration
            st.chatVibration = 0;
            // Volume 1 is a marker. It stays 1 while a message with volume 0 plays no sound, and
            // it turns 50 only when the chat sound plays.
            volume.setInt(sound, 1);
            bob.send("<message to='alice@talkwave.example'><body>ring check</body></message>");
            waitFor("a vibration", () -> vibrations.contains(600));
            assertEquals(1, volume.getInt(sound));
            carol.send("<message type='chat' to='alice@talkwave.example'><body>chat check</body></message>");
            waitFor("the chat sound", () -> {
                try {
                    return volume.getInt(sound) == 50;
                } catch (IllegalAccessException e) {
                    return false;
                }
            });
            // The chat's vibration of 0 adds nothing, so only the message's 600 ms vibration is
            // recorded.
            assertEquals(1, vibrations.size());
            press(SOFT_RIGHT); // the header's notifications: a new message and a new chat
            choose("New chat messages");
            waitFor("carol's chat", () -> screen() instanceof ChatScreen && shows("chat check"));
        } finally {
            org.microemu.device.DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void invitationsFolderListsAndRejectsARequest() throws Exception {
        // Closing the peer at the end of the block, even on failure, keeps it out of later tests.
        try (Peer erin = new Peer("erin", "secret5", true)) {
            erin.send("<presence type='subscribe' to='alice@talkwave.example'/>");
            waitShows("erin");
            home(); // the request stays pending
            press(SOFT_LEFT);
            choose("Messages");
            choose("Inbox");
            press(SOFT_LEFT);
            choose("Filter by");
            choose("Invitation requests");
            waitShows("Inbox (invitation requests)");
            entry("erin", 5);
            // The request is held as pending while it sits in the inbox.
            assertEquals(1, QuabedorController.getPendingCount());
            press(SOFT_LEFT);
            choose("Delete");
            waitShows("Question");
            press(SOFT_LEFT);
            erin.await("unsubscribed");
            waitFor("no invitation left", () -> QuabedorController.getPendingCount() == 0);
        }
    }

    @Test
    public void theWholeInboxRejectsTheChosenOfTwoRequests() throws Exception {
        try (Peer fay = new Peer("fay", "secret6", true); Peer gus = new Peer("gus", "secret7", true)) {
            fresh();
            fay.send("<presence type='subscribe' to='alice@talkwave.example'/>");
            waitFor("fay's request", () -> QuabedorController.getPendingCount() == 1);
            gus.send("<presence type='subscribe' to='alice@talkwave.example'/>");
            waitFor("gus's request", () -> QuabedorController.getPendingCount() == 2);
            home();
            press(SOFT_LEFT);
            choose("Messages");
            choose("Inbox");
            waitShows("Inbox (all)");
            entry("gus", 5); // the newer request, listed first
            press(SOFT_LEFT);
            choose("Delete");
            waitShows("Question");
            press(SOFT_LEFT);
            gus.await("unsubscribed");
            waitFor("one request left", () -> QuabedorController.getPendingCount() == 1);
            // The remaining request must be fay's, proving the chosen entry, not simply the first,
            // was rejected.
            assertTrue(((Contact2) QuabedorController.getPendingContactList().elementAt(0)).jid.startsWith("fay@"));
            entry("fay", 5);
            press(SOFT_LEFT);
            choose("Delete");
            waitShows("Question");
            press(SOFT_LEFT);
            fay.await("unsubscribed");
            waitFor("no request left", () -> QuabedorController.getPendingCount() == 0);
        }
    }
}
