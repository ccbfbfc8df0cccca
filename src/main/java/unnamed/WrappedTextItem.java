package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paragraph of text. The text is automatically wrapped into lines that fit the
 * available space. The text is not editable.
 */
public class WrappedTextItem extends FormItem {
    /** The text to display. */
    private String text;
    /** The font to use. */
    private Font font;
    /** Needed height to display all the wrapped lines of text. */
    private int textHeight;
    /** Value of <code>font.getHeight()</code>. */
    private int lineHeight;
    /** The broken up pieces of text, to be displayed separately. */
    private String[] lines;

    public WrappedTextItem(int x,
                           int anchor, int paddingTop, int paddingBottom,
                           int paddingLeft, int paddingRight,
                           BaseScreen screen, String text, Font font) {
        super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);
        this.text = text;
        if (font != null) {
            this.font = font;
        } else {
            this.font = Font.getDefaultFont();
        }
        wrapText();
    }

    /**
     * Wrap the text using the supplied font into lines not wider than
     * <code>maxWidth</code> minus the horizontal padding. Store the
     * lines in <code>lines</code>.
     */
    private void wrapText() {
        lineHeight = this.font.getHeight();
        // Reserves 6 pixels of the screen width. For example, 240 gives 234, and with paddings of
        // 2 and 2 the wrap width is 230.
        maxWidth = this.screen.getWidth() - 5 - 1;
        lines = TextUtil.wrapLines(this.text, this.font, maxWidth - this.paddingLeft - this.paddingRight,
                                   maxWidth - this.paddingLeft - this.paddingRight, true);
        // For example, 3 lines in a 14 pixel font give 42. getHeight then adds the vertical
        // padding.
        textHeight = lines.length * lineHeight;
    }

    /**
     * Draws the wrapped lines of text.
     * 
     * @param g  the graphics with which to draw
     */
    public void paint(Graphics g) {
        if (text != null && text.length() > 0) {
            int dy = y + paddingTop;
            g.setFont(font);
            g.setColor(0);
            // horizontal alignment
            int center = 0, offset = paddingLeft;
            // For these anchor values (HCENTER) the lines are centred around x, less half of the
            // scrollbar width, rather than placed at paddingLeft. The anchor is passed on to drawString.
            if (anchor == 17 ||
                    anchor == 65 ||
                    anchor == 33 ||
                    anchor == 3) {
                int scrollbarWidth = BaseScreen.getScrollbarWidth();
                // An odd width is rounded up first.
                if (scrollbarWidth % 2 != 0) {
                    scrollbarWidth++;
                }
                center = scrollbarWidth / 2;
                offset = 0;
            }
            for (int i = 0; i < lines.length; i++) {
                // Each line starts at the same x. Lines are lineHeight apart, starting below
                // paddingTop.
                g.drawString(lines[i], x + offset - center, dy, anchor);
                dy += lineHeight;
            }
        }
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean onKey(int keyCode, int keyGroup) {
        return false;
    }

    /**
     * Get the height of the item.<br>
     * 
     * @return the height of the item in pixels
     * @see FormItem#getHeight()
     */
    public int getHeight() {
        // Built from the line count fixed at construction. The text is not re-wrapped if the
        // screen width changes.
        return textHeight + paddingTop + paddingBottom;
    }
}
