package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import chatservice.ChatService;

/** The rules the jobs rest on: the screen framework (painting, soft keys, menus) and the text helpers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenAndTextRulesTest {

    /**
     * No login here: a1 needs the start screen, and b1 registers its own user.
     */
    @BeforeClass
    public static void start() throws Exception {
        startService();
        startApp();
    }

    @AfterClass
    public static void stop() {
        ChatService.stop();
    }

    /** A string the screen drew, where it drew it. */
    static final class Drawn {
        final String text;
        final int x, y;

        Drawn(String text, int x, int y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Set by paint and read by whiteIn, so it always holds the last painted image.
     */
    private static BufferedImage pixels;

    /** Paints the controller's current screen into a 176x208 image; returns the strings drawn. */
    private static List<Drawn> paint() {
        // A 176 by 208 screen, so x 88 is its middle, which is where the soft-key checks split
        // left from right.
        J2SEMutableImage img = (J2SEMutableImage) Image.createImage(176, 208);
        List<Drawn> drawn = new ArrayList<>();
        Graphics2D g2 = (Graphics2D) ((BufferedImage) img.getImage()).getGraphics();
        g2.setClip(0, 0, 176, 208);
        // Records each string at its anchor point and still draws it, so the pixels can be checked
        // as well.
        Graphics g = new J2SEDisplayGraphics(g2, img) {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(new Drawn(s, x, y));
                super.drawString(s, x, y, anchor);
            }
        };
        QuabedorController.getInstance().paintCurrentScreen(g);
        pixels = (BufferedImage) img.getImage();
        return drawn;
    }

    /** The string drawn that starts with {@code text}, or null. */
    private static Drawn find(List<Drawn> drawn, String text) {
        for (Drawn d : drawn) {
            if (d.text.startsWith(text)) {
                return d;
            }
        }
        return null;
    }

    /** True if the image has a white (text) pixel in rows y0..y1-1 and columns x0..x1-1. */
    private static boolean whiteIn(int x0, int x1, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Alpha is masked off; only pure white counts as label text.
                if ((pixels.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a1_screenPaintsTitleItemsAndSoftKeysAndTheLeftKeyReachesItsHandler() {
        waitShows("Start test");
        BaseScreen s = screen();
        // The soft-key bar fills the rows from here to the bottom.
        int softTop = s.getHeight() - s.getBottomInset();
        List<Drawn> drawn = paint();
        Drawn item = find(drawn, "Welcome to Talkwave!"), left = find(drawn, "Start test"), right = find(drawn, "Exit");
        // y is the anchor point passed to drawString.
        assertTrue("item text in the content area", item != null && item.y >= s.getTopInset() && item.y < softTop);
        assertTrue("left label at the left of the soft-key bar", left != null && left.y >= softTop && left.x < 88);
        assertTrue("right label at the right of the soft-key bar", right != null && right.y >= softTop && right.x > 88);
        // the labels are rendered (white on the bar's blue), left and right
        assertTrue(whiteIn(0, 60, softTop, s.getHeight()) && whiteIn(116, 176, softTop, s.getHeight()));
        press(SOFT_LEFT);
        waitShows("connection test was successful");
        press(SOFT_LEFT);
        waitShows("Register as new user");
    }

    @Test
    public void b1_menuOpensWithTheLeftSoftKeyAndItsKeysReachTheChosenEntry() {
        registerAndLogin("ann", "secret1");
        BaseScreen s = screen();
        List<Drawn> drawn = paint();
        Drawn title = find(drawn, QuabedorController.getInstance().getLoginCredentials().title);
        assertTrue("title in the title bar", title != null && title.y < s.getTopInset() && whiteIn(0, 88, 0, s.getTopInset()));
        assertTrue("the menu label", find(drawn, "Options").y >= s.getHeight() - s.getBottomInset());
        press(SOFT_LEFT);
        assertTrue("popup open", popup() != null);
        drawn = paint();
        assertTrue("menu entries and Select/Cancel painted", find(drawn, "Messages") != null
                && find(drawn, "Select") != null && find(drawn, "Cancel") != null);
        assertEquals("first entry selected", "Messages", popup().commands[popup().selected].label);
        press(DOWN); // over the separator
        assertEquals("Set status", popup().commands[popup().selected].label);
        press(FIRE); // the screen's handler opens the status submenu
        assertEquals("Online", popup().commands[popup().selected].label);
        assertTrue("submenu painted with Back", find(paint(), "Away") != null && find(paint(), "Back") != null);
        press(FIRE); // the status shown is disabled: nothing happens
        assertTrue(popup() != null && "Online".equals(popup().commands[0].label));
        assertEquals(0, QuabedorController.getInstance().getLoginCredentials().count);
        press(SOFT_RIGHT); // back to the menu
        assertEquals("Set status", popup().commands[popup().selected].label);
        press(SOFT_RIGHT); // cancel
        assertNull(popup());
        // Cancel returns to the same screen object, not a rebuilt one.
        assertTrue(screen() == s && find(paint(), "Options") != null);
    }

    @Test
    public void c1_textIsFittedAndWrappedToAWidth() {
        Font f = Font.getDefaultFont();
        assertEquals("Chat", TextUtil.formatTitle(f, 100, "Chat"));
        String title = "Choose contacts for the new conference";
        String fitted = TextUtil.formatTitle(f, 80, title);
        // The cut title ends in an ellipsis, fits 80 px, and the rest is a prefix of the title.
        assertTrue(fitted, fitted.endsWith("...") && f.stringWidth(fitted) <= 80
                && title.startsWith(fitted.substring(0, fitted.length() - 3)));
        // At 2 px not even the ellipsis fits, so the result is empty.
        assertEquals("no room even for the ellipsis", "", TextUtil.formatTitle(f, 2, title));

        // Two pixels of slack let "alpha beta" fit, while adding "gamma" doesn't. The newline
        // forces a break before "delta".
        int w = f.stringWidth("alpha beta") + 2;
        assertArrayEquals(new String[] { "alpha beta", "gamma", "delta" },
                TextUtil.wrapLines("alpha beta gamma\ndelta", f, w, w, true));
        w = f.stringWidth("alpha beta ga");
        // With false, words are cut mid-word to fill a line. The first line then runs past "alpha
        // beta", and every line stays within the width.
        String[] cut = TextUtil.wrapLines("alpha beta gamma", f, w, w, false);
        assertTrue(Arrays.toString(cut), cut[0].startsWith("alpha beta") && cut[0].length() > "alpha beta".length());
        for (String line : cut) {
            assertTrue(line, f.stringWidth(line) <= w);
        }
    }

    @Test
    public void d1_xmlTextAndAttributesAreEscaped() {
        // Attribute values and text both escape all five characters, and a child with no content
        // is written self-closed.
        Response m = new Response("message");
        m.setAttribute("to", "a&b\"c'<d>");
        Response body = m.addChild(new Response("body"));
        body.setText("<b>Tom & Jerry's \"show\"</b>");
        m.addChild(new Response("active"));
        assertEquals("<message to=\"a&amp;b&quot;c&apos;&lt;d&gt;\"><body>&lt;b&gt;Tom &amp; Jerry&apos;s "
                + "&quot;show&quot;&lt;/b&gt;</body><active/></message>", m.toString());
    }

    @Test
    public void e1_serviceStampsAreReadAsLocalDateAndTime() {
        TimeZone zone = TimeZone.getDefault();
        // At +05:30, 23:30:58 UTC becomes 05:00:58 local on the next day, so day, month and year
        // all roll over. Seconds are dropped.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            String stamp = "2026-12-31T23:30:58.523Z"; // as the service sends it; local 01-01-2027 05:00
            assertEquals(stamp, TextUtil.formatTimestamp(Instant.parse(stamp).toEpochMilli()));
            // The stamp is always written in UTC with milliseconds, whatever the default zone.
            assertEquals("2026-01-02T03:04:05.006Z", TextUtil.formatTimestamp(Instant.parse("2026-01-02T03:04:05.006Z").toEpochMilli()));
            assertEquals("01-01-2027", TextUtil.dateFrom24(stamp));
            assertEquals("05:00", TextUtil.timeFrom24(stamp));
            // dateFromStamp reads the compact form with no dashes and gives the same local date.
            assertEquals("01-01-2027 05:00", TextUtil.dateFromStamp("20261231T23:30:58") + " " + TextUtil.timeFromStamp(stamp));
            // Day, month, year, hour, minute.
            assertArrayEquals(new int[] { 1, 1, 2027, 5, 0 }, TextUtil.parseStamp("01-01-2027", "05:00"));
            // unreadable stamps
            assertEquals("yesterday", TextUtil.dateFrom24("yesterday"));
            assertEquals("", TextUtil.timeFrom24("2026-13-31T23:30:58.523Z"));
            assertEquals("", TextUtil.timeFromStamp("2026-12-31"));
            assertNull(TextUtil.parseStamp("1-1-2027", "05:00"));
        } finally {
            // The default zone is restored so other tests aren't shifted.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void f1_inputChecksTakeAGoodValueAndRefuseABadOne() {
        assertTrue(TextUtil.isValidEmail("ann@example.com"));
        assertFalse(TextUtil.isValidEmail("ann@example"));
        assertTrue(TextUtil.isValidUsername("ann_1"));
        assertFalse(TextUtil.isValidUsername("_ann"));
        assertTrue(TextUtil.isValidPhone("+491701234567"));
        assertFalse(TextUtil.isValidPhone("01701234567"));
        assertTrue(TextUtil.isValidFileName("photo.jpg"));
        assertFalse(TextUtil.isValidFileName("my photo.jpg"));
        assertTrue(TextUtil.isValidId("ann@gmail.com"));
        assertFalse(TextUtil.isValidId("ann@"));
        // 2024 is a leap year and 2023 isn't.
        assertTrue(TextUtil.isValidDate("29", "2", "2024"));
        assertFalse(TextUtil.isValidDate("29", "2", "2023"));
    }
}
