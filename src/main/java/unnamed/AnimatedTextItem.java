package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A line of text behind a small animated icon, as used for the title bar of the dialogs. The
 * icon image is a strip of <code>frames</code> equally sized frames; while the animation runs
 * the next frame is shown every <code>delay</code> ms.
 */
public class AnimatedTextItem extends FormItem implements Runnable {
    /** Gap between the icon and the text, in pixels. */
    private static final int ICON_GAP = 4;

    /** The strip with all frames. */
    private Image strip;
    /** Number of frames in the strip (at least 1). */
    private int frames;
    /** The frames are stacked top to bottom instead of left to right. */
    private boolean vertical;
    /** Time each frame is shown, in ms. */
    private int delay;
    private String text;
    private Font font;

    private int frameWidth;
    private int frameHeight;
    /** Index of the frame shown now. */
    private int frame = 0;
    /** The animation thread, or null while the animation is stopped. */
    private Thread animator;

    public AnimatedTextItem(int x, int anchor, int paddingTop, int paddingBottom,
                            int paddingLeft, int paddingRight, BaseScreen screen,
                            Image strip, int frames, boolean vertical, int delay,
                            String text, Font font) {
        super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
        this.strip = strip;
        // Frames are clamped to at least 1, so the frame-size divisions below and the modulo in
        // run() never divide by zero.
        this.frames = frames > 0 ? frames : 1;
        this.vertical = vertical;
        // A zero or negative delay falls back to 250 ms. Thread.sleep throws on a negative value,
        // and zero would repaint without pause.
        this.delay = delay > 0 ? delay : 250;
        this.text = text;
        if (font != null) {
            this.font = font;
        } else {
            this.font = Font.getDefaultFont();
        }
        // Without a strip the frame sizes stay 0, so getHeight() follows the font alone and
        // paint() draws only the text.
        if (strip != null) {
            if (vertical) {
                frameWidth = strip.getWidth();
                // For example, a 16x48 vertical strip with 3 frames gives 16x16 frames.
                frameHeight = strip.getHeight() / this.frames;
            } else {
                frameWidth = strip.getWidth() / this.frames;
                frameHeight = strip.getHeight();
            }
        }
    }

    public void setText(String text) {
        this.text = text;
        repaintScreen();
    }

    public String getText() {
        return text;
    }

    /**
     * Starts stepping through the frames. Does nothing if it already runs or the strip has a
     * single frame.
     */
    public synchronized void startAnimation() {
        if (animator == null && strip != null && frames > 1) {
            animator = new Thread(this);
            animator.start();
        }
    }

    /** Stops the animation and goes back to the first frame. */
    public synchronized void stopAnimation() {
        // The thread is not interrupted. It sees the cleared field after its current sleep and
        // exits, so it may wait up to one delay first.
        animator = null;
        frame = 0;
        repaintScreen();
    }

    public void run() {
        Thread self = Thread.currentThread();
        // The loop runs only while this thread is the registered animator. After a stop and a new
        // start, the old thread leaves at its next check.
        while (animator == self) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                break;
            }
            synchronized (this) {
                // This is checked again under the lock, so a stop during the sleep cannot advance
                // the frame after stopAnimation() reset it to 0.
                if (animator != self) {
                    break;
                }
                frame = (frame + 1) % frames;
            }
            // The repaint is asked for outside the lock, so the monitor is not held during it.
            repaintScreen();
        }
    }

    public void paint(Graphics g) {
        int dx = x + paddingLeft;
        int dy = y + paddingTop;
        int rowHeight = getHeight() - paddingTop - paddingBottom;

        if (strip != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // The icon is centred in the row. A 20 px row with 16 px frames puts it 2 px down.
            int iconY = dy + (rowHeight - frameHeight) / 2;
            // Only the current frame of the strip is let through the clip.
            g.clipRect(dx, iconY, frameWidth, frameHeight);
            if (vertical) {
                // The strip is shifted up by the frames before the current one, so only that frame
                // falls inside the clip. Frame 2 of 16 px frames is drawn at iconY - 32.
                g.drawImage(strip, dx, iconY - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(strip, dx - frame * frameWidth, iconY, Graphics.TOP | Graphics.LEFT);
            }
            // The caller's clip is restored, or the text and later items would be cut to the icon
            // box.
            g.setClip(clipX, clipY, clipW, clipH);
            dx += frameWidth + ICON_GAP;
        }

        if (text != null) {
            g.setFont(font);
            g.setColor(0);
            g.drawString(text, dx, dy + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean onKey(int keyCode, int gameAction) {
        return false;
    }

    public int getHeight() {
        int h = font.getHeight();
        // The row is as tall as the taller of the font and one frame.
        if (frameHeight > h) {
            h = frameHeight;
        }
        return h + paddingTop + paddingBottom;
    }
}
