package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A selectable one-line entry. It is one of:
 * <ul>
 * <li>a check box (type 1): FIRE toggles it;</li>
 * <li>a radio button (type 2): FIRE checks it; the screen unchecks the others of its group;</li>
 * <li>an entry with an optional icon (the Image constructor), for example a community to choose.
 * With {@link #setLink(boolean)} it is a link (no icon, underlined font) that the screen acts on
 * when FIRE is pressed on it.</li>
 * </ul>
 * Screens find out which entry FIRE was pressed on with {@link FormItem#isFocused()}.
 */
public class CheckBoxItem extends FormItem {
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_CHECK_BOX = 1;
    public static final int TYPE_RADIO = 2;

    /** Gap between the box or icon and the label, in pixels. */
    private static final int LABEL_GAP = 4;

    private Font font;
    private int type;
    private String label;
    private Image icon;
    /** Icon drawn instead of icon while the entry has the focus, or null. */
    private Image focusedIcon;
    /** Icon drawn instead of icon while FIRE is held on the entry, or null. */
    private Image pressedIcon;
    private boolean checked = false;
    private boolean link = false;

    /**
     * A check box (type 1) or a radio button (type 2).
     */
    public CheckBoxItem(int x, int anchor, int paddingTop, int paddingBottom,
                        int paddingLeft, int paddingRight, BaseScreen screen,
                        Font font, int type, String label) {
        super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
        this.font = font != null ? font : Font.getDefaultFont();
        this.type = type;
        this.label = label;
    }

    /**
     * An entry with an icon (any of the icons may be null).
     */
    public CheckBoxItem(int x, int anchor, int paddingTop, int paddingBottom,
                        int paddingLeft, int paddingRight, BaseScreen screen,
                        Font font, Image icon, Image focusedIcon, Image pressedIcon, String label) {
        this(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen, font, TYPE_ENTRY, label);
        this.icon = icon;
        this.focusedIcon = focusedIcon;
        this.pressedIcon = pressedIcon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        repaintScreen();
    }

    /** Marks the entry as a link: drawn in the link colour, FIRE does not change its state. */
    public void setLink(boolean link) {
        this.link = link;
    }

    /** The side of a check box or radio button beside text in that font. */
    static int boxSize(Font font) {
        // Four pixels smaller than the font height so the box fits the text line, but never under
        // 8; for example, font height 16 gives 14 and height 10 gives 8.
        int size = font.getHeight() - 4;
        if (size < 8) {
            size = 8;
        }
        return size;
    }

    /**
     * Draws a radio button (a circle, with a dot when checked) or a check box (a square, with a
     * tick when checked) of that side at x, y. ChoiceList draws its rows' boxes with it too.
     */
    static void paintBox(Graphics g, int x, int y, int size, boolean radio, boolean checked) {
        g.setColor(0xffffff);
        if (radio) {
            g.fillArc(x, y, size, size, 0, 360);
            g.setColor(0);
            g.drawArc(x, y, size, size, 0, 360);
            if (checked) {
                // The dot is inset 3 pixels with a diameter of size - 5; for example, side 14
                // gives a 9-pixel dot.
                g.fillArc(x + 3, y + 3, size - 5, size - 5, 0, 360);
            }
        } else {
            g.fillRect(x, y, size, size);
            g.setColor(0);
            g.drawRect(x, y, size, size);
            if (checked) {
                // The tick bends a third of the way across and 3 pixels above the bottom; for
                // example, side 14 bends at x + 4, y + 11.
                int mx = x + size / 3;
                int my = y + size - 3;
                // Each stroke is drawn twice, one pixel apart, so the tick is 2 pixels thick.
                g.drawLine(x + 2, y + size / 2, mx, my);
                g.drawLine(x + 2, y + size / 2 + 1, mx, my + 1);
                g.drawLine(mx, my, x + size - 2, y + 2);
                g.drawLine(mx, my + 1, x + size - 2, y + 3);
            }
        }
    }

    private Image currentIcon() {
        // Pressed wins over focused; without a matching variant the plain icon is used, which may
        // be null.
        if (pressed && pressedIcon != null) {
            return pressedIcon;
        }
        if (focused && focusedIcon != null) {
            return focusedIcon;
        }
        return icon;
    }

    /** Height of the row without paddings. */
    private int rowHeight() {
        int h = font.getHeight();
        Image img = currentIcon();
        // The row is at least one font line high and grows for a taller icon, so the height can
        // change with the focus and press state.
        if (img != null && img.getHeight() > h) {
            h = img.getHeight();
        }
        return h;
    }

    public void paint(Graphics g) {
        int rowHeight = rowHeight();
        int left = x + paddingLeft;
        int dy = y + paddingTop;
        // The row spans from the left padding to maxWidth minus the right padding, less one pixel.
        int rowWidth = maxWidth - x - paddingLeft - paddingRight - 1;

        if (focused) {
            g.setColor(pressed ? 0x336699 : 0x6699cc);
            g.fillRect(left, dy, rowWidth, rowHeight);
        }

        // width of the content, for centred entries
        int contentWidth = label != null ? font.stringWidth(label) : 0;
        Image img = currentIcon();
        // Check boxes and radio buttons take the box slot; only plain entries show an icon.
        if (type != TYPE_ENTRY) {
            contentWidth += boxSize(font) + LABEL_GAP;
        } else if (img != null) {
            contentWidth += img.getWidth() + LABEL_GAP;
        }
        int dx = left + 2;
        // Centring applies only with HCENTER and content narrower than the row; otherwise the
        // content starts 2 pixels in. For example, row 100 and content 60 give left + 20.
        if ((anchor & Graphics.HCENTER) != 0 && contentWidth < rowWidth) {
            dx = left + (rowWidth - contentWidth) / 2;
        }

        if (type != TYPE_ENTRY) {
            int size = boxSize(font);
            paintBox(g, dx, dy + (rowHeight - size) / 2, size, type == TYPE_RADIO, checked);
            dx += size + LABEL_GAP;
        } else if (img != null) {
            g.drawImage(img, dx, dy + (rowHeight - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            dx += img.getWidth() + LABEL_GAP;
        }

        if (label != null) {
            // White on the focus highlight takes precedence over the link colour.
            if (focused) {
                g.setColor(0xffffff);
            } else if (link) {
                g.setColor(0x0000cc);
            } else {
                g.setColor(0);
            }
            g.setFont(font);
            g.drawString(label, dx, dy + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * FIRE toggles a check box and checks a radio button. The key is not consumed, so the screen
     * still acts on it (unchecking the other radio buttons, following a link).
     */
    public boolean onKey(int keyCode, int gameAction) {
        // A link keeps its checked state, and the key is always reported unconsumed.
        if (gameAction == Canvas.FIRE && !link) {
            if (type == TYPE_CHECK_BOX) {
                setChecked(!checked);
            } else if (type == TYPE_RADIO) {
                setChecked(true);
            }
        }
        return false;
    }

    public int getHeight() {
        return rowHeight() + paddingTop + paddingBottom;
    }
}
