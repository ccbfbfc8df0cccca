package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A horizontal bar with an optional label above it. It is used in two ways:
 * <ul>
 * <li>as a progress bar (value 0..100 percent, not selectable). While it is running and no
 * progress has been reported yet, a block sweeps across the bar;</li>
 * <li>as a gauge of <code>steps</code> steps (sound and vibration level), selectable, changed
 * with LEFT and RIGHT.</li>
 * </ul>
 */
public class ProgressBar extends FormItem implements Runnable {
    /** Time between two frames of the running animation, in ms. */
    private static final int FRAME_DELAY = 200;

    private Font font;
    private String label;
    private int barHeight;
    /** Highest value: 100 for a progress bar, the number of steps for a gauge. */
    private int max;
    private int value = 0;
    /** The bar is an adjustable gauge. */
    private boolean gauge;
    /** Draw the value next to the label. */
    private boolean showValue;
    /** The progress is running: the bar animates while no progress has been reported. */
    private boolean running = false;
    /** The operation shown by the bar may be cancelled; such a bar can take the focus. */
    private boolean cancelable = true;
    /** Position of the sweeping block, in pixels from the left end of the bar. */
    private int sweep = 0;
    private Thread animator;

    /**
     * A progress bar from 0 to 100 percent.
     */
    public ProgressBar(int x, int anchor, int paddingTop, int paddingBottom,
                       int paddingLeft, int paddingRight, BaseScreen screen,
                       Font font, String label, int barHeight) {
        super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
        this.font = font != null ? font : Font.getDefaultFont();
        this.label = label;
        this.barHeight = barHeight;
        this.max = 100;
        // Leaves the same 6 pixels free on the right as the text items.
        this.preferredWidth = maxWidth - paddingLeft - paddingRight - 6;
        clampWidth();
    }

    /**
     * A gauge with the given number of steps, changed with LEFT and RIGHT.
     */
    public ProgressBar(int x, int anchor, int paddingTop, int paddingBottom,
                       int paddingLeft, int paddingRight, BaseScreen screen,
                       Font font, String label, int barHeight, int steps, boolean showValue) {
        this(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen, font, label, barHeight);
        // A step count of 0 or less becomes 1, so max is never zero. paint divides by max and
        // setValue clamps to it.
        this.max = steps > 0 ? steps : 1;
        this.gauge = true;
        this.showValue = showValue;
        // Only a gauge is selectable here, through the gauge flag rather than cancelable.
        this.cancelable = false;
    }

    public int getValue() {
        return value;
    }

    /** Sets the value, kept within 0..max. */
    public void setValue(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > max) {
            value = max;
        }
        this.value = value;
        repaintScreen();
    }

    public void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            // Clearing the reference ends the animator at its next loop check, because it runs
            // only while animator is its own thread.
            animator = null;
        }
        repaintScreen();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Starts the sweep animation of a running bar. It stops by itself when the bar is no
     * longer running or has reached its maximum.
     */
    public synchronized void start() {
        // Synchronized with the clearing at the end of run, so there is at most one animator
        // thread at a time.
        if (animator == null && running) {
            animator = new Thread(this);
            animator.start();
        }
    }

    public void run() {
        // The loop compares animator with this thread. A thread dropped by setRunning(false)
        // therefore stops even if running is set again and a new one is started.
        Thread self = Thread.currentThread();
        while (animator == self && running && value < max) {
            try {
                Thread.sleep(FRAME_DELAY);
            } catch (InterruptedException e) {
                break;
            }
            int w = itemWidth;
            if (w > 0) {
                // Each frame moves a tenth of the width plus one pixel and wraps at w. For w =
                // 100: 0, 11, 22, ..., 99, 10. The w > 0 check avoids a modulo by zero before
                // layout.
                sweep = (sweep + w / 10 + 1) % w;
            }
            repaintScreen();
        }
        synchronized (this) {
            // Cleared only if this thread is still the animator, so one started meanwhile is not
            // forgotten.
            if (animator == self) {
                animator = null;
            }
        }
    }

    private int labelHeight() {
        if (label != null && label.length() > 0) {
            // 2 pixels of space between label and bar; getHeight counts them through this method.
            return font.getHeight() + 2;
        }
        return 0;
    }

    public void paint(Graphics g) {
        int bx = x + paddingLeft;
        int by = y + paddingTop;
        int w = itemWidth;

        if (labelHeight() > 0) {
            g.setFont(font);
            g.setColor(0);
            g.drawString(label, bx, by, Graphics.TOP | Graphics.LEFT);
            if (showValue) {
                g.drawString(String.valueOf(value), bx + w, by, Graphics.TOP | Graphics.RIGHT);
            }
            by += labelHeight();
        }

        g.setColor(0xffffff);
        g.fillRect(bx, by, w, barHeight);

        if (value > 0) {
            g.setColor(focused ? 0x336699 : 0x6699cc);
            // The fill is value/max of the inner width, multiplied before dividing so small values
            // are not rounded to nothing. For w = 101, value 50, max 100: 100 * 50 / 100 = 50 px.
            g.fillRect(bx + 1, by + 1, (w - 1) * value / max, barHeight - 1);
        } else if (running) {
            // No progress known yet: a block a quarter of the bar wide sweeps from left to right.
            int block = w / 4;
            int start = sweep;
            int end = start + block;
            // Keeps the block inside the border near the right end. For w = 100, sweep 90: block
            // 25, end clamped to 99, fill 9 px.
            if (end > w - 1) {
                end = w - 1;
            }
            g.setColor(0x6699cc);
            g.fillRect(bx + 1 + start, by + 1, end - start, barHeight - 1);
        }

        if (gauge) {
            // step marks
            g.setColor(0x999999);
            for (int i = 1; i < max; i++) {
                // Mark i sits at i/max of the width. For w = 100, max 4: marks at 25, 50 and 75.
                int sx = bx + (w * i) / max;
                g.drawLine(sx, by + 1, sx, by + barHeight - 1);
            }
        }

        g.setColor(focused ? 0x336699 : 0);
        g.drawRect(bx, by, w, barHeight);
    }

    public boolean isSelectable() {
        return gauge || cancelable;
    }

    public boolean onKey(int keyCode, int gameAction) {
        // A progress bar takes no keys; false leaves them to the screen.
        if (!gauge) {
            return false;
        }
        if (gameAction == Canvas.LEFT) {
            if (value > 0) {
                setValue(value - 1);
            }
            // LEFT and RIGHT are consumed even at the ends, where the value does not change.
            return true;
        } else if (gameAction == Canvas.RIGHT) {
            if (value < max) {
                setValue(value + 1);
            }
            return true;
        }
        return false;
    }

    public int getHeight() {
        // The extra 1 is the bottom line of the border: drawRect covers barHeight + 1 pixel rows.
        return paddingTop + labelHeight() + barHeight + 1 + paddingBottom;
    }
}
