package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A non-selectable image, optionally followed by one line of text. With the anchor
 * <code>Graphics.TOP | Graphics.HCENTER</code> (17) the image and text are centred around x,
 * otherwise they start at x plus the left padding.
 */
public class IconLabel extends FormItem {
    /** Gap between the image and the text, in pixels. */
    private static final int TEXT_GAP = 4;

    private Image image;
    private String text;
    private Font font;
    /** The text as drawn: cut to the width by layout(). */
    private String shownText;

    public IconLabel(int x, int anchor, int paddingTop, int paddingBottom,
                     int paddingLeft, int paddingRight, BaseScreen screen, Image image) {
        // No text, and the default font.
        this(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen, image, null, null);
    }

    public IconLabel(int x, int anchor, int paddingTop, int paddingBottom,
                     int paddingLeft, int paddingRight, BaseScreen screen,
                     Image image, String text, Font font) {
        super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
        this.image = image;
        this.text = text;
        if (font != null) {
            this.font = font;
        } else {
            this.font = Font.getDefaultFont();
        }
        // Run here because the superclass constructor has already set itemWidth.
        layout();
    }

    public void setText(String text) {
        this.text = text;
        layout();
        repaintScreen();
    }

    /** Cuts the text to the width left beside the image. */
    public void layout() {
        // Example: itemWidth 200, paddings 4 and 4, a 16-pixel image gives 200 - 8 - 20 = 172 for
        // the text.
        int room = itemWidth - paddingLeft - paddingRight;
        if (image != null) {
            room -= image.getWidth() + TEXT_GAP;
        }
        // room can be 0 or negative with a wide image; it is passed on as it is.
        shownText = TextUtil.formatTitle(font, room, text);
    }

    /** Width of the image and text together. */
    private int contentWidth() {
        int w = 0;
        if (image != null) {
            w = image.getWidth();
        }
        if (shownText != null && shownText.length() > 0) {
            if (w > 0) {
                w += TEXT_GAP;
            }
            w += font.stringWidth(shownText);
        }
        return w;
    }

    public void paint(Graphics g) {
        int rowHeight = getHeight() - paddingTop - paddingBottom;
        int dx;
        // Any anchor with the HCENTER bit centres, and centring ignores the paddings. Example: x
        // 120, content 80 wide gives dx 80.
        if ((anchor & Graphics.HCENTER) != 0) {
            dx = x - contentWidth() / 2;
        } else {
            dx = x + paddingLeft;
        }
        int dy = y + paddingTop;

        if (image != null) {
            // The image is centred in the row. Example: row 20, image 16 gives 2 pixels above.
            g.drawImage(image, dx, dy + (rowHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            dx += image.getWidth() + TEXT_GAP;
        }
        if (shownText != null && shownText.length() > 0) {
            g.setFont(font);
            // The text is always drawn in black.
            g.setColor(0);
            g.drawString(shownText, dx, dy + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean onKey(int keyCode, int gameAction) {
        return false;
    }

    public int getHeight() {
        int h = 0;
        if (image != null) {
            h = image.getHeight();
        }
        // The font height counts whenever text is set, even if layout cut shownText to nothing.
        if (text != null && text.length() > 0 && font.getHeight() > h) {
            h = font.getHeight();
        }
        return h + paddingTop + paddingBottom;
    }
}
