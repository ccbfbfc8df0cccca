package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatservice.ChatService;

/** Application settings, templates and account settings, run as a user runs them. */
public class SettingsJobsTest {
    private static ChatService service;

    @BeforeClass
    public static void start() throws Exception {
        // a phone with a camera and two snapshot sizes (MicroEmulator names none)
        System.setProperty("supports.video.capture", "true");
        // Two sizes, separated by a space. The Camera page lists them as 160 x 120 and 640 x 480
        // and stores the chosen string whole.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=160&height=120 encoding=jpeg&width=640&height=480");
        service = startService();
        startApp();
        registerAndLogin("alice", "secret1");
    }

    @AfterClass
    public static void stop() {
        ChatService.stop();
    }

    /** Each job starts on the contact list. */
    @Before
    public void onContactList() {
        // Jobs may leave a popup, form or message open. A message that isn't a question is
        // confirmed with the left key; anything else is backed out with the right key, at most
        // five times.
        for (int i = 0; i < 5 && (popup() != null || !(screen() instanceof MainMenuScreen)); i++) {
            press(popup() == null && screen() instanceof NotificationScreen && !shows("Question") ? SOFT_LEFT : SOFT_RIGHT);
        }
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen && popup() == null);
    }

    /** Opens the menu and chooses the entries of {@code path}. */
    private static void open(String... path) {
        press(SOFT_LEFT);
        for (String entry : path) {
            choose(entry);
        }
    }

    /** Moves the cursor of the focused list to {@code entry} and presses FIRE. */
    private static void pick(String entry) throws Exception {
        ChoiceList list = (ChoiceList) screen().getFocusedItem();
        // The private items array is read to learn the entry's position. The cursor then moves by
        // the difference, which is zero presses if it is already there.
        Field f = ChoiceList.class.getDeclaredField("items");
        f.setAccessible(true);
        int at = Arrays.asList((String[]) f.get(list)).indexOf(entry);
        assertTrue(entry + " listed", at >= 0);
        press(at > list.getSelectedIndex() ? DOWN : UP, Math.abs(at - list.getSelectedIndex()));
        press(FIRE);
    }

    /** Focuses the first item of the screen, then selects the one showing {@code text}. */
    private static void selectFromTop(String text) {
        // Twelve presses up put focus on the first item, whatever a previous step left focused.
        press(UP, 12);
        select(text);
    }

    private static boolean hasGroup(String name) {
        for (Object g : QuabedorController.getInstance().getContactGroups()) {
            if (name.equals(((ItemGroup) g).name)) {
                return true;
            }
        }
        return false;
    }

    private static void waitMain() {
        // Also waits until no text editor is showing, since the contact list can be the screen
        // while one is open.
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen && !(current() instanceof javax.microedition.lcdui.TextBox));
    }

    // ------------------------------------------------------------------ application settings

    @Test
    public void contactListAndNotificationPagesAreSavedAndApplied() {
        // The group must be there first for its removal to show the setting took effect.
        assertTrue(hasGroup("Phone book"));
        open("Settings", "Application settings", "Contact list");
        waitShows("Hide phone book group");
        select("Hide offline contacts");
        select("Hide phone book group");
        press(SOFT_LEFT);
        waitMain();
        Settings stored = LocalStore.loadSettings();
        assertTrue(stored.hideOffline);
        assertTrue(stored.hidePhoneBook);
        assertFalse("phone book group hidden", hasGroup("Phone book"));

        // storing the contact list: off drops the stored copy, on fetches the service's roster version and stores it
        for (boolean store : new boolean[] { false, true }) {
            open("Settings", "Application settings", "Contact list");
            waitShows("Store contact list on phone");
            select("Store contact list on phone");
            press(SOFT_LEFT);
            waitMain();
            assertEquals(store, LocalStore.loadSettings().storeContactList);
        }
        // After storing is switched back on, the stored roster version is the service's.
        assertEquals(String.valueOf(service.rosterVersion("alice")), LocalStore.loadSettings().rosterVersion);

        // a second page: the chat message sound 7 -> 9, vibration 1 -> 3 (200 ms steps)
        open("Settings", "Application settings", "Notifications", "New chat message");
        waitShows("Vibration");
        select("Sound");
        press(RIGHT, 2);
        select("Vibration");
        press(RIGHT, 2);
        press(SOFT_LEFT);
        waitMain();
        stored = LocalStore.loadSettings();
        // Two steps from 7 give 9, stored as 90. Vibration 3 times 200 ms gives 600.
        assertEquals(90, stored.chatVolume);
        assertEquals(600, stored.chatVibration);
    }

    @Test
    public void fontsConnectionTypeAndCameraAreSaved() throws Exception {
        open("Settings", "Application settings", "Display");
        waitShows("Main menu font size:");
        selectFromTop("Large");
        press(SOFT_LEFT);
        waitMain();
        // Large is stored as 3, and the contact list is rebuilt at once.
        assertEquals(3, LocalStore.loadSettings().appFontSize);
        assertEquals("contact list rebuilt in the large font", javax.microedition.lcdui.Font.SIZE_LARGE,
                screen().font.getSize());

        open("Settings", "Application settings", "Connection", "Connection type");
        waitShows("Socket (recommended)");
        select("HTTP");
        press(SOFT_LEFT);
        waitMain();
        // HTTP is stored as 2.
        assertEquals(2, LocalStore.loadSettings().connectionType);

        open("Settings", "Application settings", "Camera");
        waitShows("Test resolution");
        select("640 x 480");
        press(SOFT_LEFT);
        waitMain();
        assertEquals("encoding=jpeg&width=640&height=480", LocalStore.loadSettings().cameraResolution);
        // the emulator's players have no camera: the test reports its error
        open("Settings", "Application settings", "Camera");
        waitShows("Test resolution");
        select("Test resolution");
        waitShows("An error occurred while taking the photo");
        press(SOFT_LEFT);
        waitShows("Test resolution");
    }

    @Test
    public void dataCounterIsShownAndReset() {
        open("Settings", "Application settings", "Connection", "Data counter");
        waitShows("Received:");
        // Logging in already counted traffic, so the counter is not zero before the reset.
        assertFalse(shows("Sent: 0.0 kB"));
        press(SOFT_LEFT);
        waitShows("reset the data counters?");
        press(SOFT_LEFT);
        waitShows("Sent: 0.0 kB");
        // The reset is stored, not only shown.
        Stats stored = LocalStore.loadByteCount();
        assertEquals(0, stored.bytesSent);
        assertEquals(0, stored.bytesReceived);
    }

    @Test
    public void aboutShowsVersionAndConnection() {
        open("Settings", "Application settings", "About Talkwave");
        waitShows("0.9.4");
        assertTrue(shows("TCP"));
        assertTrue(shows("Copyright (c) Quabedor"));
    }

    @Test
    public void cameraEncodingWithoutASizeGetsNoBoxAndTheOthersStillSave() {
        String sizes = System.getProperty("video.snapshot.encodings");
        // the phone also names an encoding without a size: it is listed without a box
        System.setProperty("video.snapshot.encodings", "encoding=png " + sizes);
        try {
            open("Settings", "Application settings", "Camera");
            waitShows("Test resolution");
            select("160 x 120");
            press(SOFT_LEFT);
            waitMain();
            assertEquals("encoding=jpeg&width=160&height=120", LocalStore.loadSettings().cameraResolution);
        } finally {
            // Restored so later tests see only the two sizes.
            System.setProperty("video.snapshot.encodings", sizes);
        }
    }

    // ------------------------------------------------------------------ account settings

    @Test
    public void phoneNumberIsRegisteredShownAndRemoved() throws Exception {
        open("Settings", "Account settings", "Phone number");
        waitShows("please enter your phone number now");
        press(SOFT_LEFT);
        waitShows("Europe");
        pick("Europe");
        waitShows("Netherlands");
        pick("Netherlands");
        waitShows("Please enter your mobile phone number");
        select("Phone number");
        type("*#");
        press(SOFT_LEFT);
        waitShows("we can't recognize this phone number");
        press(SOFT_LEFT);
        waitShows("Please enter your mobile phone number");
        selectFromTop("Phone number");
        // The national form with a space is accepted. With the Netherlands chosen, the leading 0
        // is replaced by +31.
        type("06 12345678");
        press(SOFT_LEFT);
        waitShows("+31612345678");
        press(SOFT_LEFT);
        waitShows("successfully registered");
        // The service's settings hold the number, the email and the Buzz flag, in that order.
        assertEquals("+31612345678", service.settings("alice")[0]);
        assertEquals("true", service.settings("alice")[2]);
        press(SOFT_LEFT);
        waitMain();

        open("Settings", "Account settings", "Phone number");
        waitShows("has been registered");
        assertTrue(shows("+31612345678"));
        open("Remove");
        waitShows("Your phone number has been unregistered.");
        // Removing the number also switches the Buzz off on the service, which is waited for.
        waitFor("number removed and buzz off", () -> service.settings("alice")[0].isEmpty()
                && service.settings("alice")[2].equals("false"));
        press(SOFT_LEFT);
        waitMain();

        // the Buzz needs a number: switching it on now asks for one
        open("Settings", "Account settings", "The Buzz");
        waitShows("Activate");
        select("Activate");
        press(SOFT_LEFT);
        waitShows("please enter your phone number now");
        assertFalse(shows("has been registered"));
        press(SOFT_RIGHT);
        waitMain();
    }

    @Test
    public void buzzIsSwitchedOffAndOn() {
        // The Buzz needs a number. It is set on the service directly here and cleared at the end.
        service.setPhone("alice", "+4915112345678");
        boolean was = Boolean.parseBoolean(service.settings("alice")[2]);
        // Switched twice, so the flag ends as it started.
        for (boolean on : new boolean[] { !was, was }) {
            open("Settings", "Account settings", "The Buzz");
            waitShows("Activate");
            select("Activate");
            press(SOFT_LEFT);
            waitShows("Settings have been successfully updated.");
            assertEquals(String.valueOf(on), service.settings("alice")[2]);
            press(SOFT_LEFT);
            waitMain();
        }
        service.setPhone("alice", "");
    }

    @Test
    public void emailIsChangedAndAnInvalidOneRefused() {
        open("Settings", "Account settings", "Email");
        waitShows("The email displayed below is registered.");
        select("Email");
        type("alice.example.org");
        press(SOFT_LEFT);
        waitShows("the email address you entered is not valid");
        // A refused email is never sent to the service.
        assertEquals("", service.settings("alice")[1]);
        press(SOFT_LEFT);
        selectFromTop("Email");
        type("alice@example.org");
        press(SOFT_LEFT);
        waitShows("The new email setting has been saved.");
        assertEquals("alice@example.org", service.settings("alice")[1]);
    }

    @Test
    public void communitiesAreRegisteredAndUnregistered() {
        open("Settings", "Communities");
        waitShows("Skype  (currently not available)");
        for (String community : new String[] { "Google Talk", "ICQ" }) {
            selectFromTop(community);
            waitShows("enter your " + community + " account information");
            select("Username");
            // A username with an empty password is refused before anything is sent.
            type("al");
            press(SOFT_LEFT);
            waitShows("Password is empty.");
            press(SOFT_LEFT);
            selectFromTop("Password");
            type("pw");
            press(SOFT_LEFT);
            waitShows("You are now registered with " + community);
            press(SOFT_LEFT);
            waitShows(community + " (registered)");
        }
        // Each community registered one gateway on the service.
        assertEquals("[gtalk.talkwave.example, icq.talkwave.example]", service.gateways("alice").keySet().toString());

        selectFromTop("Google Talk (registered)");
        waitShows("already registered with Google Talk");
        press(SOFT_LEFT);
        waitShows("You unregistered from Google Talk");
        press(SOFT_LEFT);
        // The list is redrawn after the unregister, which is waited for.
        waitFor("Google Talk no longer registered", () -> shows("Google Talk") && !shows("Google Talk (registered)"));
        assertEquals("[icq.talkwave.example]", service.gateways("alice").keySet().toString());
    }
}
