package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import chatservice.ChatService;

/**
 * Test harness: starts the chat-service stand-in and the MIDlet in a headless MicroEmulator (the way the
 * emulator starts it, with the jar's MIDlet attributes), drives it by keys through the controller, types into
 * its text boxes, and reads what the current screen shows. Each test class runs in a JVM of its own.
 */
public final class Harness {
    /**
     * Key codes as the canvas reports them. The soft keys and FIRE are negative.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Harness() {
    }

    /** Starts the service stand-in on its usual ports (the client's host names point at 127.0.0.1). */
    public static ChatService startService() throws Exception {
        return ChatService.start();
    }

    /** Starts the MIDlet as MicroEmulator does and waits for its first screen. */
    public static QuabedorController startApp() {
        // --usesystemclassloader loads the MIDlet with the test's class loader, so the casts,
        // instanceof checks and reflection here reach the running app's classes. --impl adds the
        // JSR-75 file system.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/MANIFEST.MF",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "com.quabedor.Quabedor" });
        waitFor("first screen", () -> QuabedorController.getInstance() != null && screen() != null);
        guardRepaints(QuabedorController.getInstance().getDisplay());
        return QuabedorController.getInstance();
    }

    /**
     * MicroEmulator's event thread clears its pending paint outside the lock that put() holds, so a repaint
     * from another thread can meet a NullPointerException there (a host race; a phone's repaint is
     * thread-safe). The display gets a second event thread whose put() tries once more after that race.
     */
    private static void guardRepaints(Display display) {
        // A put that meets the race is tried once more. A second NullPointerException propagates.
        EventDispatcher guarded = new EventDispatcher() {
            @Override
            public void put(Event event) {
                try {
                    super.put(event);
                } catch (NullPointerException race) {
                    super.put(event);
                }
            }
        };
        // The guarded dispatcher needs its own running thread to deliver events. It is a daemon so
        // it does not hold the JVM open, and it starts before it replaces the display's
        // dispatcher.
        Thread t = new Thread(guarded, "event-thread");
        t.setDaemon(true);
        t.start();
        try {
            Field f = Display.class.getDeclaredField("eventDispatcher");
            f.setAccessible(true);
            f.set(display, guarded);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen on show: the one the controller paints and hands the keys to. */
    public static BaseScreen screen() {
        QuabedorController c = QuabedorController.getInstance();
        return c == null ? null : c.getPreviousScreen();
    }

    /** A key press and release, as the canvas hands them to the controller. */
    public static void press(int keyCode) {
        QuabedorController c = QuabedorController.getInstance();
        c.keyPressed(keyCode);
        c.keyReleased(keyCode);
        // Each press waits 150 ms so the app handles it before the next one.
        pause(150);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Moves the focus down until the current screen shows {@code text} in its focused item, then presses FIRE. */
    public static void select(String text) {
        // Moves only downward, at most 30 times, and matches by contains. The first focused item
        // whose texts include the string wins, so callers move to the top first where that
        // matters.
        for (int i = 0; i < 30; i++) {
            FormItem f = screen().getFocusedItem();
            if (f != null && dump(f).contains(text)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no item '" + text + "' on " + describe());
    }

    /** Moves the selection of the open popup to the entry labelled {@code label} (contains), then presses FIRE. */
    public static void choose(String label) {
        waitFor("a popup with '" + label + "'", () -> popup() != null && dump(popup()).contains(label));
        for (int i = 0; i < 30; i++) {
            Widget p = popup();
            Command2 c = p.commands[p.selected];
            if (c.label != null && c.label.contains(label)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no popup entry '" + label + "' on " + describe());
    }

    /** The popup open on the current screen, or null. */
    public static Widget popup() {
        try {
            Field f = BaseScreen.class.getDeclaredField("popup");
            f.setAccessible(true);
            BaseScreen s = screen();
            // The field is read only while popupShown is set, so a closed popup is not returned.
            return s == null || !s.popupShown ? null : (Widget) f.get(s);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a text box, types {@code text} into it and confirms it with its OK command. */
    public static void type(String text) {
        waitFor("a text box", () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        // setString replaces the box's whole text. The OK command is then taken from the box's
        // field named okCommand.
        box.setString(text);
        fire(box, "okCommand");
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Invokes one of a text box's commands, the way its soft key would. */
    public static void fire(Displayable d, String commandField) {
        try {
            // getDeclaredField sees only the box's own class, not its superclasses. The box must
            // also be its own CommandListener.
            Field f = d.getClass().getDeclaredField(commandField);
            f.setAccessible(true);
            ((javax.microedition.lcdui.CommandListener) d).commandAction((Command) f.get(d), d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pause(150);
    }

    /** True once the current screen (its title, items, dialog texts) shows {@code text}. */
    public static boolean shows(String text) {
        BaseScreen s = screen();
        return s != null && dump(s).contains(text);
    }

    public static void waitShows(String text) {
        waitFor("'" + text + "' on screen", () -> shows(text));
    }

    public static String describe() {
        BaseScreen s = screen();
        return s == null ? "no screen" : s.getClass().getSimpleName() + ": " + dump(s);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 15000, condition);
    }

    public static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 100 ms. With the default 15000 ms that is about 150 checks before the
        // AssertionError, which names what the screen showed.
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            pause(100);
        }
        throw new AssertionError("timed out waiting for " + what + "; showing " + describe());
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the caller's loop goes on.
            Thread.currentThread().interrupt();
        }
    }

    /** The texts an object holds: its strings, and those of the items and widgets it holds. */
    public static String dump(Object o) {
        StringBuilder sb = new StringBuilder();
        dump(o, sb, new IdentityHashMap<>(), 0);
        return sb.toString();
    }

    private static void dump(Object o, StringBuilder sb, Map<Object, Object> seen, int depth) {
        // The identity map stops cycles, so each instance is written once, and depth 3 bounds the
        // walk. Arrays and vectors pass their elements on at the same depth.
        if (o == null || depth > 3 || seen.put(o, o) != null) {
            return;
        }
        if (o instanceof String) {
            sb.append(o).append(" | ");
            return;
        }
        if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                dump(e, sb, seen, depth);
            }
            return;
        }
        if (o instanceof Vector) {
            for (Object e : (Vector<?>) o) {
                dump(e, sb, seen, depth);
            }
            return;
        }
        // Only the screen itself, form items, widgets and Command2 are opened field by field.
        // Texts held only by other types are not read.
        if (!(o instanceof BaseScreen && depth == 0 || o instanceof FormItem || o instanceof Widget
                || o instanceof Command2)) {
            return;
        }
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()
                        || QuabedorController.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    dump(f.get(o), sb, seen, depth + 1);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // not readable: skip
                }
            }
        }
    }

    /**
     * A first run as a user does it: the connection test (if it shows), 'Register as new user' on the start menu,
     * the form, then No to the first-login questions until the contact list (MainMenuScreen) shows.
     */
    public static void registerAndLogin(String user, String pass) {
        startMenu("Register as new user");
        fillAccount(user, pass, pass);
        answerNoUntilMainScreen();
    }

    /** As {@link #registerAndLogin}, but 'Login as existing user' with an account the service already has. */
    public static void loginAs(String user, String pass) {
        startMenu("Login as existing user");
        fillAccount(user, pass, null);
        answerNoUntilMainScreen();
    }

    /** Passes the first-run connection test if it shows, then picks {@code entry} on the start menu. */
    public static void startMenu(String entry) {
        waitFor("the connection test or the start menu", () -> shows("Start test") || shows(entry));
        if (shows("Start test")) {
            press(SOFT_LEFT);
            waitShows("connection test was successful");
            press(SOFT_LEFT);
        }
        waitShows(entry);
        // select only moves down, so the focus starts from the top.
        press(UP, 3);
        select(entry);
        waitShows("Username");
    }

    /** Types the registration/login form's fields (repeat == null: the login form) and presses OK. */
    public static void fillAccount(String user, String pass, String repeat) {
        // The focus starts from the top of the form, for the same reason.
        press(UP, 8);
        select("Username");
        type(user);
        select("Password");
        type(pass);
        if (repeat != null) {
            select("Repeat");
            type(repeat);
        }
        press(SOFT_LEFT);
    }

    /** Answers the first-login questions (phone number, communities...) with No until the contact list shows. */
    public static void answerNoUntilMainScreen() {
        waitFor("the contact list", () -> {
            if (screen() instanceof MainMenuScreen) {
                return true;
            }
            // Each poll answers at most one question with the right soft key (No).
            if (screen() instanceof NotificationScreen && shows("Question")) {
                press(SOFT_RIGHT);
            }
            return false;
        });
    }

    /** The URLs the MIDlet handed to the device (MIDlet.platformRequest, e.g. "tel:+49..."), in order. */
    public static final java.util.List<String> PLATFORM_REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<>();

    static {
        // MicroEmulator reports a platformRequest as an info message "...the following URL: <url>".
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
            // The URL comes from the text when it holds "URL: ", otherwise from the title. i + 5
            // skips the five characters of "URL: ".
            String m = text != null && text.indexOf("URL: ") >= 0 ? text : String.valueOf(title);
            int i = m.indexOf("URL: ");
            if (i >= 0) {
                PLATFORM_REQUESTS.add(m.substring(i + 5).trim());
            }
        });
    }

    /** A second user: a plain XMPP client on the direct socket. */
    public static final class Peer implements AutoCloseable {
        private final Socket socket;
        private final Writer out;
        private final BufferedReader in;
        private final StringBuilder received = new StringBuilder();
        private final Thread reader;

        public Peer(String user, String password, boolean register) throws Exception {
            socket = new Socket("127.0.0.1", 5222);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            reader = new Thread(() -> {
                char[] buf = new char[4096];
                try {
                    // read returns -1 at end of stream, which ends the loop. Closing the socket
                    // ends it through the exception.
                    for (int n; (n = in.read(buf)) > 0;) {
                        // Locked on the same builder as received(), which the test thread reads.
                        synchronized (received) {
                            received.append(buf, 0, n);
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            // Opens the stream, registers only if asked, and logs in with jabber:iq:auth under
            // resource "peer", waiting for each iq's reply by id. It then sends presence.
            send("<stream:stream to='talkwave.example' xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            if (register) {
                send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + user
                        + "</username><password>" + password + "</password></query></iq>");
                await("id=\"reg\"");
            }
            send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
                    + password + "</password><resource>peer</resource></query></iq>");
            await("id=\"auth\"");
            send("<presence/>");
        }

        public void send(String xml) throws Exception {
            // Flushed per stanza so the service has it before any await.
            out.write(xml);
            out.flush();
        }

        /** Waits until the service has sent something containing {@code text}; returns all received so far. */
        public String await(String text) {
            waitFor("peer receiving " + text, () -> received().contains(text));
            return received();
        }

        public String received() {
            synchronized (received) {
                return received.toString();
            }
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
