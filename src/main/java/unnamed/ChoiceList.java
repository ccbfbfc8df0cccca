package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of text rows under an optional wrapped prompt, filling an area of the screen and
 * scrolling inside it. UP and DOWN move the cursor row. By choice type:
 * <ul>
 * <li>1 (multiple): every row has a check box; FIRE toggles the cursor row;</li>
 * <li>2 (exclusive): every row has a radio button; FIRE selects the cursor row only;</li>
 * <li>3 (implicit): the selection follows the cursor; FIRE is left to the screen.</li>
 * </ul>
 * The icon lists (the Image constructors) are implicit lists with an icon before every row, and
 * a second icon at the end of the rows marked with {@link #setLocked(int, boolean)}.
 */
public class ChoiceList extends FormItem {
    public static final int MULTIPLE = 1;
    public static final int EXCLUSIVE = 2;
    public static final int IMPLICIT = 3;

    /** Gap between the prompt and the first row, and between a box or icon and the text. */
    private static final int GAP = 4;

    /** Height of the area the list fills, paddings included. */
    private int listHeight;
    private int choiceType;
    private Font font;
    /** Icon before every row, or null. */
    private Image icon;
    /** Icon at the end of the marked rows, or null. */
    private Image markIcon;
    /** UP on the first row goes to the last one, and DOWN on the last to the first. */
    private boolean wrap;

    private String prompt;
    private Font promptFont;
    private String[] promptLines;

    private String[] items = new String[0];
    private boolean[] selected = new boolean[0];
    private boolean[] marked = new boolean[0];
    /** Index of the cursor row. */
    private int cursor = 0;
    private int rowHeight;

    /**
     * A list with check boxes (1), radio buttons (2) or plain rows (3).
     *
     * @param w          pixel width of the list
     * @param h          pixel height of the area the list fills
     * @param top        space above the list
     * @param choiceType 1, 2 or 3
     */
    public ChoiceList(int w, int h, int top, BaseScreen screen, int choiceType, Font font) {
        super(0, Graphics.TOP | Graphics.LEFT, top, 0, 2, 2, screen);
        this.listHeight = h;
        this.choiceType = choiceType;
        this.font = font != null ? font : Font.getDefaultFont();
        this.preferredWidth = w;
        clampWidth();
        computeRowHeight();
    }

    /**
     * A plain list with an icon before every row.
     *
     * @param icon     icon of every row (may be null)
     * @param markIcon icon at the end of the rows marked with setLocked (may be null)
     */
    public ChoiceList(int w, int h, int top, BaseScreen screen, Image icon, Image markIcon, Font font) {
        // The wrap flag defaults to false.
        this(w, h, top, screen, icon, markIcon, false, font);
    }

    /**
     * A plain list with an icon before every row.
     *
     * @param wrap UP and DOWN wrap around at the ends of the list
     */
    public ChoiceList(int w, int h, int top, BaseScreen screen, Image icon, Image markIcon,
                      boolean wrap, Font font) {
        this(w, h, top, screen, IMPLICIT, font);
        this.icon = icon;
        this.markIcon = markIcon;
        this.wrap = wrap;
        // Computed again because the icons are set only after the delegated constructor measured
        // the row.
        computeRowHeight();
    }

    private void computeRowHeight() {
        // The tallest of the font, the icon and the mark icon, plus 2 pixels; for example, font 14
        // and icon 20 give 22.
        rowHeight = font.getHeight() + 2;
        if (icon != null && icon.getHeight() + 2 > rowHeight) {
            rowHeight = icon.getHeight() + 2;
        }
        if (markIcon != null && markIcon.getHeight() + 2 > rowHeight) {
            rowHeight = markIcon.getHeight() + 2;
        }
    }

    /** Width available for the rows and the prompt (the scrollbar keeps its strip). */
    private int innerWidth() {
        return itemWidth - paddingLeft - paddingRight - BaseScreen.getScrollbarWidth();
    }

    /** Height of the visible part of the list. */
    private int viewHeight() {
        return listHeight - paddingTop - paddingBottom;
    }

    /** Sets the text shown above the rows (wrapped; null for none). */
    public void setPrompt(String prompt, Font font) {
        this.prompt = prompt;
        this.promptFont = font != null ? font : this.font;
        if (prompt != null) {
            // The prompt is wrapped once, at the inner width it has now.
            promptLines = TextUtil.wrapLines(prompt, promptFont, innerWidth(), innerWidth(), true);
        } else {
            promptLines = null;
        }
        updateHeight();
        repaintScreen();
    }

    private int promptHeight() {
        if (promptLines == null || promptLines.length == 0) {
            return 0;
        }
        // GAP is added only when there is at least one line; for example, 2 lines of 15 pixels
        // give 34.
        return promptLines.length * promptFont.getHeight() + GAP;
    }

    /** Replaces the rows; nothing is selected and the cursor goes to the first row. */
    public void setItems(String[] items) {
        // A null array becomes an empty list, and the selected and marked arrays always match the
        // number of rows, which paintRow indexes by row.
        this.items = items != null ? items : new String[0];
        this.selected = new boolean[this.items.length];
        this.marked = new boolean[this.items.length];
        this.cursor = 0;
        this.offsetY = 0;
        // In an implicit list the selection follows the cursor, so row 0 starts selected.
        if (choiceType == IMPLICIT && this.items.length > 0) {
            selected[0] = true;
        }
        // a row may hold several lines ("From: bob\nname"): every row gets the height of the tallest
        computeRowHeight();
        // The row height only grows here. For example, two lines at font height 15 give 32.
        for (int i = 0; i < this.items.length; i++) {
            int lines = lineCount(this.items[i]);
            if (lines * font.getHeight() + 2 > rowHeight) {
                rowHeight = lines * font.getHeight() + 2;
            }
        }
        updateHeight();
        repaintScreen();
    }

    private void updateHeight() {
        // The offset is clamped again because the content height has just changed.
        totalHeight = promptHeight() + items.length * rowHeight;
        clampOffset(viewHeight());
    }

    /**
     * The selected row: the cursor row, or for radio buttons the selected one (-1 if none).
     */
    public int getSelectedIndex() {
        // For radio buttons the answer is the checked row, which the cursor can leave; for the
        // other types it is the cursor row, or -1 on an empty list.
        if (choiceType == EXCLUSIVE) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    return i;
                }
            }
            return -1;
        }
        if (items.length == 0) {
            return -1;
        }
        return cursor;
    }

    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                count++;
            }
        }
        return count;
    }

    /** The selection state of every row, in row order (a copy). */
    public boolean[] getSelectedFlags() {
        boolean[] flags = new boolean[selected.length];
        System.arraycopy(selected, 0, flags, 0, selected.length);
        return flags;
    }

    /**
     * Selects or deselects a row. In a radio list selecting a row deselects the others; in an
     * implicit list selecting a row moves the cursor to it.
     */
    public void setSelected(int index, boolean select) {
        if (index < 0 || index >= items.length) {
            return;
        }
        if (choiceType == MULTIPLE) {
            selected[index] = select;
        } else if (select) {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = false;
            }
            selected[index] = true;
            // In an implicit list, deselecting does nothing, because the selection is the cursor.
            if (choiceType != EXCLUSIVE) {
                cursor = index;
                showCursor();
            }
        } else if (choiceType == EXCLUSIVE) {
            selected[index] = false;
        }
        repaintScreen();
    }

    /** Selects (check box lists) or deselects (any list) all rows. */
    public void setAllSelected(boolean select) {
        // In a non-multiple list, a request to select every row is ignored.
        if (choiceType == MULTIPLE || !select) {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = select;
            }
            repaintScreen();
        }
    }

    /** Marks a row; a marked row shows the second icon at its end. */
    public void setLocked(int index, boolean locked) {
        if (index >= 0 && index < marked.length) {
            marked[index] = locked;
            repaintScreen();
        }
    }

    /** Scrolls so that the cursor row is visible; on the first row the prompt is shown too. */
    private void showCursor() {
        int top = promptHeight() + cursor * rowHeight;
        // The first row counts from 0 so the prompt above it scrolls into view as well.
        if (cursor == 0) {
            top = 0;
        }
        int bottom = promptHeight() + (cursor + 1) * rowHeight;
        // offsetY is 0 or negative. For example, with view 100, row height 20, no prompt and
        // cursor 5, bottom is 120 and offsetY becomes -20.
        if (top + offsetY < 0) {
            offsetY = -top;
        } else if (bottom + offsetY > viewHeight()) {
            offsetY = viewHeight() - bottom;
        }
        clampOffset(viewHeight());
    }

    private void moveCursor(int index) {
        cursor = index;
        if (choiceType == IMPLICIT) {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = i == index;
            }
        }
        showCursor();
        repaintScreen();
    }

    public boolean onKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP) {
            // First the cursor moves, then the prompt is revealed, then the list wraps; returning
            // false leaves the key to the screen.
            if (items.length > 0 && cursor > 0) {
                moveCursor(cursor - 1);
                return true;
            }
            if (offsetY < 0) {
                // the prompt above the first row is scrolled into view first
                offsetY = 0;
                repaintScreen();
                return true;
            }
            if (wrap && items.length > 1) {
                moveCursor(items.length - 1);
                return true;
            }
            return false;
        } else if (gameAction == Canvas.DOWN) {
            // On an empty list, cursor 0 is not below -1, so DOWN falls through.
            if (cursor < items.length - 1) {
                moveCursor(cursor + 1);
                return true;
            }
            if (wrap && items.length > 1) {
                moveCursor(0);
                return true;
            }
            return false;
        } else if (gameAction == Canvas.FIRE && items.length > 0) {
            if (choiceType == MULTIPLE) {
                // Toggled in place; the other rows keep their state.
                selected[cursor] = !selected[cursor];
                repaintScreen();
                return true;
            } else if (choiceType == EXCLUSIVE) {
                setSelected(cursor, true);
                return true;
            }
        }
        // FIRE in an implicit list, and any other key, is left to the screen.
        return false;
    }

    public void paint(Graphics g) {
        int left = x + paddingLeft;
        int w = innerWidth();
        int viewTop = y + paddingTop;
        int viewBottom = viewTop + viewHeight();

        // keep the drawing inside the list area (and inside the clip the screen set)
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, viewTop, itemWidth, viewHeight());

        int dy = viewTop + offsetY;
        if (promptLines != null) {
            g.setFont(promptFont);
            g.setColor(0);
            int lh = promptFont.getHeight();
            for (int i = 0; i < promptLines.length; i++) {
                // Only lines overlapping the view are drawn, but dy advances for every line.
                if (dy + lh > viewTop && dy < viewBottom) {
                    g.drawString(promptLines[i], left, dy, Graphics.TOP | Graphics.LEFT);
                }
                dy += lh;
            }
            dy += GAP;
        }

        g.setFont(font);
        for (int i = 0; i < items.length; i++) {
            if (dy + rowHeight > viewTop && dy < viewBottom) {
                paintRow(g, i, left, dy, w);
            }
            dy += rowHeight;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintRow(Graphics g, int index, int left, int top, int w) {
        boolean highlight = focused && index == cursor;
        if (highlight) {
            g.setColor(pressed ? 0x336699 : 0x6699cc);
            g.fillRect(left, top, w, rowHeight);
        }

        int dx = left + 2;
        int right = left + w - 2;
        if (choiceType == MULTIPLE || choiceType == EXCLUSIVE) {
            int size = CheckBoxItem.boxSize(font);
            CheckBoxItem.paintBox(g, dx, top + (rowHeight - size) / 2, size, choiceType == EXCLUSIVE, selected[index]);
            dx += size + GAP;
        }
        if (icon != null) {
            g.drawImage(icon, dx, top + (rowHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            dx += icon.getWidth() + GAP;
        }
        // The mark icon is anchored at the right edge, and the text space ends before it.
        if (markIcon != null && marked[index]) {
            g.drawImage(markIcon, right, top + (rowHeight - markIcon.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
            right -= markIcon.getWidth() + GAP;
        }

        g.setColor(highlight ? 0xffffff : 0);
        g.setFont(font);
        // A null row is drawn as empty text.
        String text = items[index] != null ? items[index] : "";
        int lines = lineCount(text);
        // The block of lines is centred vertically in the row.
        int ty = top + (rowHeight - lines * font.getHeight()) / 2;
        // The test start <= length draws a final empty line after a trailing newline, which
        // matches lineCount; for example, "a\n" draws 2 lines.
        for (int start = 0; start <= text.length(); ty += font.getHeight()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            g.drawString(TextUtil.formatTitle(font, right - dx, text.substring(start, end)), dx, ty,
                         Graphics.TOP | Graphics.LEFT);
            start = end + 1;
        }
    }

    /**
     * A null or empty text counts as one line, and every newline adds one.
     */
    private static int lineCount(String text) {
        int lines = 1;
        if (text == null) {
            return lines;
        }
        for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines;
    }

    public boolean isSelectable() {
        return true;
    }

    public int getHeight() {
        // The list always takes its fixed area and scrolls inside it, however many rows it has.
        return listHeight;
    }
}
