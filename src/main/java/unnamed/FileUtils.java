package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Resources and device facts. Statically: the fonts, the title bar, the camera encodings, month
 * names and file extensions. As the controller's object (getFileUtils()): the images and
 * the sounds, both by name.
 *
 * An image is read from "/name.png"; if there is no such resource a blank placeholder of the
 * icon size is made instead, so every name always gives an image. A sound is read from
 * "/name.mid", ".amr", ".wav" or ".mp3"; if there is none, nothing is played.
 */
public class FileUtils {

    /** the font face of all the application fonts */
    private static final int FACE = Font.FACE_PROPORTIONAL;

    /** the device's default font (used when an item is given none) */
    public static Font defaultFont = Font.getDefaultFont();
    /** the three sizes, shown as examples on the font settings page */
    public static Font smallFont = Font.getFont(FACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font mediumFont = Font.getFont(FACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(FACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /** the bold font of the screen titles */
    public static Font titleFont = Font.getFont(FACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** width and height of the blank icon that stands in for missing art */
    private static final int ICON_SIZE = 16;
    /** the logo is a strip of this many frames side by side */
    private static final int LOGO_FRAMES = 6;
    /** the name of the logo strip */
    private static final String LOGO = "logo";

    private static final String[] MONTHS = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /** sound file endings tried in order, with their content types */
    private static final String[][] SOUND_TYPES = {
        { ".mid", "audio/midi" }, { ".amr", "audio/amr" }, { ".wav", "audio/x-wav" }, { ".mp3", "audio/mpeg" }
    };

    /** images by name, loaded or made once */
    private Hashtable images = new Hashtable();
    /** the loaded sound, null if none */
    private Player player;
    /** volume 0-100 for the next play */
    private int volume = 100;

    public FileUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Fonts

    /** the face of the application fonts */
    public static int defaultFace() {
        return FACE;
    }

    /** the application font size setting: 1 small, 2 medium, 3 large */
    public static int getAppFontSize() {
        Settings s = QuabedorController.getSettingsStatic();
        // Without settings the level is 0, which sizeLevel turns into medium.
        return sizeLevel(s != null ? s.appFontSize : 0);
    }

    /** the main menu font size setting: 1 small, 2 medium, 3 large */
    public static int getMenuFontSize() {
        Settings s = QuabedorController.getSettingsStatic();
        return sizeLevel(s != null ? s.menuFontSize : 0);
    }

    /** an unset or unknown level counts as medium */
    private static int sizeLevel(int level) {
        // For example, 0 or 7 gives 2, and 3 stays 3.
        return (level >= 1 && level <= 3) ? level : 2;
    }

    private static int fontSize(int level) {
        switch (level) {
            case 1:
                return Font.SIZE_SMALL;
            case 3:
                return Font.SIZE_LARGE;
            default:
                return Font.SIZE_MEDIUM;
        }
    }

    /** a plain font of the face in the application font size */
    public static Font createFont(int face) {
        return Font.getFont(face, Font.STYLE_PLAIN, fontSize(getAppFontSize()));
    }

    /** a bold font of the face in the application font size */
    public static Font createBoldFont(int face) {
        return Font.getFont(face, Font.STYLE_BOLD, fontSize(getAppFontSize()));
    }

    /** the plain font of a size level (1 small, 2 medium, 3 large), as used by the menus */
    public static Font getFont(int level) {
        return Font.getFont(FACE, Font.STYLE_PLAIN, fontSize(sizeLevel(level)));
    }

    /** distance from the top of a line of the font to its baseline */
    public static int getBaseline(Font font) {
        return font.getBaselinePosition();
    }

    /**
     * The background of a title bar: a blue gradient, lighter at the top.
     */
    public static void fillTitleBar(Graphics g, int x, int y, int width, int height) {
        int top = 0x4A7FB5;
        int bottom = 0x1F4C7A;
        for (int i = 0; i < height; i++) {
            // Each colour channel is blended separately, from the top colour on the first line to
            // the bottom colour on the last.
            int r = mix((top >> 16) & 0xff, (bottom >> 16) & 0xff, i, height);
            int gr = mix((top >> 8) & 0xff, (bottom >> 8) & 0xff, i, height);
            int b = mix(top & 0xff, bottom & 0xff, i, height);
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    private static int mix(int from, int to, int step, int steps) {
        // steps of 1 or less would divide by zero, so the start colour is used. Red with a height
        // of 11, step 5: 74 + (31 - 74) * 5 / 10 = 53.
        return steps <= 1 ? from : from + (to - from) * step / (steps - 1);
    }

    // ---------------------------------------------------------------------------------------
    // Images

    /**
     * The image of a name, from "/name.png", or a blank placeholder of the same name if there is
     * no such resource. Each name is loaded or made once.
     */
    public Image getImage(String name) {
        if (name == null) {
            return null;
        }
        // Placeholders are cached as well, so a missing resource is looked up only once.
        Image img = (Image) images.get(name);
        if (img == null) {
            try {
                img = Image.createImage("/" + name + ".png");
            } catch (IOException e) {
                img = null;
            } catch (IllegalArgumentException e) {
                img = null;
            }
            if (img == null) {
                // A missing logo still gives a 96 by 16 strip of six frames, so slicing it into
                // frames works.
                int frames = LOGO.equals(name) ? LOGO_FRAMES : 1;
                img = Image.createImage(ICON_SIZE * frames, ICON_SIZE);
            }
            images.put(name, img);
        }
        return img;
    }

    /**
     * The application logo: a strip of six frames side by side (animated title, about page).
     */
    public Image getDefaultIcon() {
        return getImage(LOGO);
    }

    /**
     * The first frame of a strip of frames laid side by side; null gives null.
     */
    public static Image firstFrame(Image strip, int frames) {
        if (strip == null) {
            return null;
        }
        if (frames <= 1) {
            return strip;
        }
        // For example, a 96 pixel strip of 6 frames gives 16. The width is kept at least 1 so
        // createImage gets a positive size.
        int w = strip.getWidth() / frames;
        if (w < 1) {
            w = 1;
        }
        return Image.createImage(strip, 0, 0, w, strip.getHeight(), Sprite.TRANS_NONE);
    }

    // ---------------------------------------------------------------------------------------
    // Sounds

    /** the loaded player, null if no sound is loaded */
    public Object getSound() {
        return player;
    }

    /**
     * Loads the sound of a name ("chat", "call", "readytocall"), replacing the one loaded. If
     * there is no such resource (or the device cannot play it) no sound is loaded.
     */
    public void loadSound(String name) {
        // Only one player is held: the old one is closed first, even when name is null.
        close();
        if (name == null) {
            return;
        }
        // The endings are tried in order until one gives a player. A failing type is released and
        // the next is tried.
        for (int i = 0; i < SOUND_TYPES.length && player == null; i++) {
            InputStream in = getClass().getResourceAsStream("/" + name + SOUND_TYPES[i][0]);
            if (in == null) {
                continue;
            }
            try {
                player = Manager.createPlayer(in, SOUND_TYPES[i][1]);
                player.realize();
                player.prefetch();
            } catch (IOException e) {
                releasePlayer();
            } catch (MediaException e) {
                releasePlayer();
            }
        }
    }

    /** the volume of the next play, 0-100 */
    public void setVolume(int volume) {
        // Out-of-range values are clamped, e.g. 150 becomes 100 and -5 becomes 0.
        this.volume = volume < 0 ? 0 : (volume > 100 ? 100 : volume);
    }

    /** plays the loaded sound from the start at the set volume; silent if none is loaded */
    public void play() {
        if (player == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            // A sound that is still playing is stopped and rewound, so each play starts from the
            // beginning.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.start();
        } catch (MediaException e) {
            // the sound is only a notification: failing to play it is not an error
        } catch (IllegalStateException e) {
            // The player is in an unusable state, so it is dropped. The next loadSound makes a new
            // one.
            releasePlayer();
        }
    }

    /** plays the loaded sound at a volume 0-100 */
    public void play(int volume) {
        setVolume(volume);
        play();
    }

    /** loads the sound of a name and plays it at a volume 0-100 */
    public void playTone(String name, int volume) {
        loadSound(name);
        play(volume);
    }

    /**
     * Stops the sound and releases it, so the next preview or notification loads its own sound.
     */
    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
                // released below anyway
            } catch (IllegalStateException e) {
                // already closed
            }
        }
        // The player is always released, even if stop failed.
        releasePlayer();
    }

    /** releases the loaded sound, if one is left */
    public void close() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Camera and files

    /**
     * Whether the device can take photos (MMAPI video capture), which enables the camera entries
     * and picture sending. The controller keeps the result as its cameraSupported flag.
     */
    public static boolean supportsVideoCapture() {
        String capture = System.getProperty("supports.video.capture");
        // "true" is matched in any case. A missing property means no camera.
        return capture != null && capture.toLowerCase().equals("true");
    }

    /**
     * The snapshot encodings of the camera ("encoding=jpeg&width=160&height=120", ...). Entry 0
     * stands for the default and is "". Null if the device has no camera or names no encodings.
     */
    public static String[] getCameraResolutions(QuabedorController controller) {
        if (controller != null && !controller.cameraSupported) {
            return null;
        }
        String encodings = System.getProperty("video.snapshot.encodings");
        if (encodings == null || encodings.trim().length() == 0) {
            return null;
        }
        encodings = encodings.trim();
        // count starts at 1 and grows with each space followed by a non-space. After trim this
        // equals the number of tokens: "a b  c" gives 3.
        int count = 1;
        for (int i = 0; i < encodings.length(); i++) {
            if (encodings.charAt(i) == ' ' && i + 1 < encodings.length() && encodings.charAt(i + 1) != ' ') {
                count++;
            }
        }
        // The extra slot 0 holds the default entry "".
        String[] result = new String[count + 1];
        result[0] = "";
        int n = 1;
        int start = 0;
        while (start < encodings.length() && n <= count) {
            int end = encodings.indexOf(' ', start);
            if (end == -1) {
                end = encodings.length();
            }
            // Runs of spaces give empty segments, which are skipped.
            if (end > start) {
                result[n++] = encodings.substring(start, end);
            }
            start = end + 1;
        }
        return result;
    }

    /**
     * The value that starts at index start and runs to the next "&amp;", space or the end:
     * ("encoding=jpeg&width=160", 9) gives "jpeg".
     */
    public static String readValue(String text, int start) {
        int end = start;
        while (end < text.length() && text.charAt(end) != '&' && text.charAt(end) != ' ') {
            end++;
        }
        return text.substring(start, end);
    }

    /**
     * The encoding of the camera's first snapshot format, "jpeg" if the device names none.
     */
    public static String defaultEncoding() {
        String encodings = System.getProperty("video.snapshot.encodings");
        if (encodings != null) {
            int at = encodings.indexOf("encoding=");
            if (at != -1) {
                // 9 is the length of "encoding=", so the value starts right after it.
                String value = readValue(encodings, at + 9);
                if (value.length() > 0) {
                    return value;
                }
            }
        }
        return "jpeg";
    }

    /** the photo format used when none is set: the default snapshot encoding */
    public static String getDefaultPhotoFormat() {
        return "encoding=" + defaultEncoding();
    }

    /**
     * The file name extension of a photo format: "encoding=jpeg&width=160" gives "jpg",
     * "image/png" gives "png", "photo.gif" gives "gif".
     */
    public static String getExtension(String format) {
        if (format == null) {
            return "";
        }
        String value = format;
        int at = format.indexOf("encoding=");
        if (at != -1) {
            value = readValue(format, at + 9);
        }
        // The part after the last slash or dot is kept, so "image/png" gives "png".
        int cut = Math.max(value.lastIndexOf('/'), value.lastIndexOf('.'));
        if (cut != -1) {
            value = value.substring(cut + 1);
        }
        value = value.toLowerCase();
        // "jpeg" is shortened to the usual file extension. Other values stay as they are, in lower
        // case.
        if (value.equals("jpeg")) {
            return "jpg";
        }
        return value;
    }

    /** the short name of a month, 0 = "Jan"; "" outside 0-11 */
    public static String getMonthName(int month) {
        if (month < 0 || month >= MONTHS.length) {
            return "";
        }
        return MONTHS[month];
    }
}
