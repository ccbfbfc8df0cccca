package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen drawn on the DisplayCanvas. A screen has a title bar, a list of items
 * (FormItem) laid out top to bottom in the content area, a soft-key bar with a left and a right
 * label, an optional command menu (opened with the left soft key) and popups (PopupMenu) drawn
 * over it.
 * <p>
 * The controller creates a screen, calls initialize() (which runs the build hook), and then
 * passes it the keys (keyPressed/keyReleased/keyRepeated) and the paint calls (paintScreen).
 * A subclass fills the hooks: build(), paint(Graphics), handleKey(int,int), onCommand(Command2),
 * onLeftKey(), onRightKey(), onFire(), isBackAllowed(), getScrollOffset(), getScrollTotal().
 */
public abstract class BaseScreen implements MediaListener {
    /** width of the scrollbar reserved at the right of the content area */
    private static final int SCROLLBAR_WIDTH = 6;
    /** scroll step of UP/DOWN when no item takes the focus, in pixels */
    private static final int SCROLL_STEP = 16;
    /** key code of the clear/back key */
    private static final int CLEAR_KEY = -8;
    /** label of the left soft key while a command menu is set */
    private static final String OPTIONS_LABEL = "Options";

    /** canvas size (fixed, see DisplayCanvas) */
    static int canvasWidth = 176;
    /**
     * The size is shared by all screens. setupGeometry() replaces it only when the controller
     * reports a positive width.
     */
    static int canvasHeight = 208;
    /** the body and title fonts shared by all screens (loadFonts) */
    private static Font bodyFont;
    private static Font boldFont;
    /** notification indicator shown in the title bar, 0 = none */
    private static int indicator;

    /** the controller */
    protected QuabedorController controller;
    /** the controller again, under the names the screens' many calls use */
    protected QuabedorController instance, main, app;
    /** content width, the full canvas width (items keep getScrollbarWidth() free at the right) */
    protected int width;
    /** content height: the space between the title bar and the soft-key bar */
    protected int height;
    /** body font */
    protected Font font;
    /** title font (bold) */
    protected Font titleFont;
    /** the body and title fonts again, under the names some screens' many uses take */
    protected Font textStyle, valueFont, labelFont, theme;
    /** top of the content area */
    protected int yOffset;
    /** index of the focused item, -1 when none */
    protected int cursorIndex = -1;

    /** scrollbar track: top, bottom, the gap kept free at both ends, and the thumb length */
    protected int scrollY;
    protected int bottomY;
    protected int margin = 2;
    protected int thumbHeight;
    /** a popup is open */
    protected boolean popupShown;
    /** a rebuild of the command menu was put off while a popup was open */
    protected boolean menuPending;
    /** the popups below the open one (openSubmenu) */
    protected Stack popupStack = new Stack();

    /** the items, top to bottom */
    private Vector items = new Vector();
    /** the full-screen item that scrolls itself (setContent), or null */
    private FormItem content;
    private String title;
    private Image statusIcon;
    private String leftLabel;
    private String rightLabel;
    private Command2[] commands;
    private PopupMenu popup;
    /** the select key went down on the popup; it acts on the release */
    private boolean popupKeyDown;
    /** vertical scroll of the items, 0 or negative */
    private int scrollPos;
    /** height of all items */
    private int itemsHeight;
    /** the items must be laid out again before the next paint */
    private boolean layoutNeeded = true;
    /** soft-key bar height */
    private int bottomInset;
    private int notificationCount;
    /** the state a screen goes to after the statistics view it opened closes */
    protected int nextState;
    /** id of the screen (getScreenId) */
    protected int screenId = -1;

    public BaseScreen() {
        this.controller = QuabedorController.getInstance();
        // All four names refer to the same controller object.
        this.instance = this.main = this.app = this.controller;
        setupGeometry();
    }

    /**
     * Reads the canvas size and the fonts, and works out the title bar, the soft-key bar and
     * the content area.
     */
    private void setupGeometry() {
        if (this.controller != null && this.controller.getCanvasWidth() > 0) {
            canvasWidth = this.controller.getCanvasWidth();
            canvasHeight = this.controller.getCanvasHeight();
        }
        // Fonts are loaded once and shared. A font setting change needs loadFonts(false) before
        // reset(), or the old fonts stay.
        loadFonts(true);
        this.font = bodyFont;
        this.titleFont = boldFont;
        this.textStyle = this.valueFont = this.font;
        this.labelFont = this.theme = this.titleFont;
        this.width = canvasWidth;
        // Each bar is its font height plus 4, with the text drawn 2 px from the top. With a 14 px
        // bold and a 12 px body font: title 18, soft keys 16, content 208 - 18 - 16 = 174.
        this.yOffset = this.titleFont.getHeight() + 4;
        this.bottomInset = this.font.getHeight() + 4;
        this.height = canvasHeight - this.yOffset - this.bottomInset;
        // The scrollbar track spans exactly the content area.
        this.scrollY = this.yOffset;
        this.bottomY = this.yOffset + this.height;
    }

    /**
     * Loads the body and title fonts in the size of the application font setting.
     *
     * @param onlyIfMissing keep fonts already loaded (false reloads them after a setting
     *                      change)
     */
    public static void loadFonts(boolean onlyIfMissing) {
        if (onlyIfMissing && bodyFont != null && boldFont != null) {
            return;
        }
        bodyFont = FileUtils.createFont(FileUtils.defaultFace());
        boldFont = FileUtils.createBoldFont(FileUtils.defaultFace());
        // Each missing font has a fallback. The bold one is derived from the body font's face and
        // size, so both stay the same size.
        if (bodyFont == null) {
            bodyFont = Font.getDefaultFont();
        }
        if (boldFont == null) {
            boldFont = Font.getFont(bodyFont.getFace(), Font.STYLE_BOLD, bodyFont.getSize());
        }
    }

    /**
     * Width kept free at the right of the content area for the scrollbar. Centred items are
     * placed around half of the canvas width minus half of this.
     */
    public static int getScrollbarWidth() {
        return SCROLLBAR_WIDTH;
    }

    /** Sets the notification indicator of the title bar (0 = none). */
    public static void setIndicator(int value) {
        indicator = value;
    }

    // ------------------------------------------------------------------ life cycle

    /** Builds the screen: called once by the controller after creating it. */
    public void initialize() {
        // The items are cleared first, so a second call does not add the items twice.
        this.items.removeAllElements();
        this.content = null;
        this.cursorIndex = -1;
        this.scrollPos = 0;
        build();
        this.layoutNeeded = true;
    }

    /**
     * Clears the items and runs the build hook again, keeping the focus position when the
     * same item can take it, then repaints.
     */
    public void rebuild() {
        int oldCursor = this.cursorIndex;
        int oldScroll = this.scrollPos;
        this.items.removeAllElements();
        this.content = null;
        // Focus is reset to -1 so addItem() in build() focuses the first focusable item again. The
        // old index is restored below only if it still exists and can take the focus.
        this.cursorIndex = -1;
        build();
        if (oldCursor >= 0 && oldCursor < this.items.size() && itemAt(oldCursor).canFocus()) {
            moveFocus(oldCursor);
            this.scrollPos = oldScroll;
        }
        relayout();
        repaint();
    }

    /**
     * Drops the items, the popups and the scroll position and reads the canvas size and the
     * fonts again (after a font or display change; rebuild() follows).
     */
    public void reset() {
        // Popups are closed, and the focused item is told it lost the focus, before the items are
        // dropped.
        closeMenu();
        FormItem focused = getFocusedItem();
        if (focused != null) {
            focused.setFocused(false);
        }
        this.items.removeAllElements();
        this.content = null;
        this.cursorIndex = -1;
        this.scrollPos = 0;
        // This reads the canvas size again. It reloads fonts only if none are loaded
        // (loadFonts(true)).
        setupGeometry();
        this.layoutNeeded = true;
    }

    /** The items are laid out again before the next paint. */
    public void relayout() {
        this.layoutNeeded = true;
    }

    /** Called on every tick of the poll timer while the screen is shown. */
    public void refreshPoll() {
        // the poll slot changed: count again and update the title bar on the next paint
        this.notificationCount = -1;
    }

    public int getScreenId() {
        return this.screenId;
    }

    /** Whether this screen is the one shown (and given the keys). */
    public boolean isActive() {
        // The controller's "previous screen" is the one now shown. showScreen() sets it.
        return this.controller != null && this.controller.getPreviousScreen() == this;
    }

    /** Makes this screen the one shown. */
    public void showScreen() {
        if (this.controller != null) {
            this.controller.setPreviousScreen(this);
        }
    }

    protected void repaint() {
        if (this.controller != null) {
            this.controller.repaintCanvas();
        }
    }

    // ------------------------------------------------------------------ notifications

    public int getNotificationCount() {
        return this.notificationCount;
    }

    public void setNotificationCount(int count) {
        this.notificationCount = count;
    }

    /** Number of pending notifications (the non-zero poll counters). */
    public int countNotifications() {
        return QuabedorController.totalPollCount();
    }

    // ------------------------------------------------------------------ hooks

    /** Adds the items, the title and the soft keys of the screen. */
    protected abstract void build();

    /** Paints what the screen draws itself, after the title, items, soft keys and popup. */
    public void paint(Graphics g) {
    }

    /**
     * Gets every key press before the screen handles it.
     *
     * @return true when the key was used
     */
    protected boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /** An entry of the command menu (or of a popup of the screen) was chosen. */
    protected void onCommand(Command2 command) {
    }

    /** The left soft key, when it carries a label and no command menu. */
    protected void onLeftKey() {
    }

    /** The right soft key, when it carries a label. */
    protected void onRightKey() {
    }

    /** FIRE on the focused item. */
    protected void onFire() {
    }

    /** Whether the screen may be left with the phone's clear/back key now. */
    protected boolean isBackAllowed() {
        return true;
    }

    /** Scroll offset of the content for the scrollbar, 0 or negative, in pixels. */
    protected int getScrollOffset() {
        // A content item's own scroll counts only when it reports a positive total. Otherwise the
        // form's scroll position is used.
        if (this.content != null && this.content.getScrollTotal() > 0) {
            return this.content.getScrollOffset();
        }
        return this.scrollPos;
    }

    /** Height of the whole content for the scrollbar, in pixels. */
    protected int getScrollTotal() {
        if (this.content != null && this.content.getScrollTotal() > 0) {
            return this.content.getScrollTotal();
        }
        return this.itemsHeight;
    }

    // ------------------------------------------------------------------ MediaListener

    /**
     * An entry of a popup of this screen was chosen: a plain entry closes the menus, then the
     * command hook gets it (an entry with a submenu leaves the menu open for openSubmenu).
     */
    public void onItemSelected(Command2 command) {
        // A null or disabled entry is ignored, and the popup stays open.
        if (command == null || !command.enabled) {
            return;
        }
        if (!command.hasSubmenu) {
            // The menus close before the hook runs, so a popup the hook opens is not closed right
            // after.
            closeMenu();
        }
        onCommand(command);
        repaint();
    }

    // ------------------------------------------------------------------ builder API

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    /** Icon drawn at the left of the title (null for none). */
    public void setStatusIcon(Image icon) {
        this.statusIcon = icon;
        repaint();
    }

    /** Label of the left (positive) soft key; null hides it. */
    public void setLeftLabel(String label) {
        this.leftLabel = label;
        repaint();
    }

    /** Label of the right (negative) soft key; null hides it. */
    public void setRightLabel(String label) {
        this.rightLabel = label;
        repaint();
    }

    public String getRightLabel() {
        return this.rightLabel;
    }

    /**
     * The command menu the left soft key opens; null removes it (the left label is then shown
     * again).
     */
    public void setCommands(Command2[] commands) {
        // An empty array counts as no menu, so the left key shows its own label instead of
        // "Options" opening an empty menu.
        if (commands != null && commands.length == 0) {
            commands = null;
        }
        this.commands = commands;
        repaint();
    }

    /** Adds an item below the others; the first item that can take the focus gets it. */
    public void addItem(FormItem item) {
        if (item == null) {
            return;
        }
        this.items.addElement(item);
        // Only the first focusable item gets the focus. Items that cannot take it are skipped.
        if (this.cursorIndex == -1 && item.canFocus()) {
            moveFocus(this.items.size() - 1);
        }
        this.layoutNeeded = true;
        repaint();
    }

    /**
     * Adds an item that fills the screen and scrolls itself (a list): it gets the keys and
     * gives the scrollbar its position.
     */
    public void setContent(FormItem item) {
        // This goes through addItem(), so the content item also takes the focus when it can and
        // nothing before it has.
        addItem(item);
        this.content = item;
    }

    private FormItem itemAt(int index) {
        return (FormItem) this.items.elementAt(index);
    }

    /** The focused item, or null. */
    public FormItem getFocusedItem() {
        if (this.cursorIndex >= 0 && this.cursorIndex < this.items.size()) {
            return itemAt(this.cursorIndex);
        }
        return null;
    }

    /** Gives the focus to an item of the screen and scrolls it into view. */
    public void focusItem(FormItem item) {
        int i = this.items.indexOf(item);
        if (i != -1 && item.canFocus()) {
            moveFocus(i);
            layout();
            scrollToFocused();
            repaint();
        }
    }

    private void moveFocus(int index) {
        FormItem old = getFocusedItem();
        if (old != null) {
            old.setFocused(false);
        }
        this.cursorIndex = index;
        FormItem item = getFocusedItem();
        if (item != null) {
            item.setFocused(true);
        }
    }

    /** The next item from start (inclusive) in direction dir that can take the focus, or -1. */
    private int findFocusable(int start, int dir) {
        // A start outside the list returns -1 at once. For example, -2 when there is no focus and
        // dir is -1, or size() at the end.
        for (int i = start; i >= 0 && i < this.items.size(); i += dir) {
            if (itemAt(i).canFocus()) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ popups

    /** Shows a popup over the screen (it replaces an open one). */
    public void showPopup(PopupMenu menu) {
        // A new popup drops the submenu chain under the old one.
        this.popupStack.removeAllElements();
        this.popup = menu;
        this.popupShown = menu != null;
        this.popupKeyDown = false;
        repaint();
    }

    /** Shows a submenu over the open popup; the right soft key or LEFT goes back to it. */
    public void openSubmenu(Command2[] items, Command2 parent, String title) {
        if (title == null && parent != null) {
            title = parent.label;
        }
        PopupMenu sub = PopupMenu.create(items, this, this, title);
        if (this.popup != null) {
            // The open popup is kept so closeSubmenu() can return to it.
            this.popupStack.push(this.popup);
        }
        this.popup = sub;
        this.popupShown = true;
        this.popupKeyDown = false;
        repaint();
    }

    /** Closes every popup. */
    public void closeMenu() {
        this.popup = null;
        this.popupStack.removeAllElements();
        this.popupShown = false;
        this.popupKeyDown = false;
        repaint();
    }

    /** Closes the open popup and goes back to the one below it, if any. */
    private void closeSubmenu() {
        if (!this.popupStack.empty()) {
            this.popup = (PopupMenu) this.popupStack.pop();
            this.popupKeyDown = false;
            repaint();
        } else {
            closeMenu();
        }
    }

    private void openCommandMenu() {
        PopupMenu menu = new PopupMenu(this.commands, -1, this, this, true, -1, 3);
        showPopup(menu);
    }

    // ------------------------------------------------------------------ geometry

    /** Canvas width. */
    public int getWidth() {
        return canvasWidth;
    }

    /** Canvas height. */
    public int getHeight() {
        return canvasHeight;
    }

    /** Width left for the content beside the scrollbar. */
    public int getContentWidth() {
        return this.width - getScrollbarWidth();
    }

    public int getContentHeight() {
        return this.height;
    }

    /** Height of the title bar (top of the content area). */
    public int getTopInset() {
        return this.yOffset;
    }

    /** Height of the soft-key bar. */
    public int getBottomInset() {
        return this.bottomInset;
    }

    /** Width of the scrollbar when one is shown, else 0. */
    public int getShownScrollbarWidth() {
        return isScrollable() ? SCROLLBAR_WIDTH : 0;
    }

    private boolean isScrollable() {
        return getScrollTotal() > this.height;
    }

    // ------------------------------------------------------------------ layout and scrolling

    /** Places the items top to bottom below the title bar, shifted by the scroll position. */
    private void layout() {
        // scrollPos is 0 or negative, so positive values never push items down below the title
        // bar.
        int y = this.yOffset + this.scrollPos;
        int total = 0;
        for (int i = 0; i < this.items.size(); i++) {
            FormItem item = itemAt(i);
            item.setY(y);
            int h = item.getHeight();
            y += h;
            total += h;
        }
        this.itemsHeight = total;
        clampScroll();
        this.layoutNeeded = false;
    }

    /** Keeps the scroll position between 0 and the end of the items. */
    private void clampScroll() {
        // The lowest allowed scroll puts the last item at the bottom. With a 174 px area and 300
        // px of items that is -126. Items shorter than the area give 0, so no scrolling.
        int min = this.height - this.itemsHeight;
        if (min > 0) {
            min = 0;
        }
        int pos = this.scrollPos;
        if (pos < min) {
            pos = min;
        }
        if (pos > 0) {
            pos = 0;
        }
        if (pos != this.scrollPos) {
            // The items are shifted by the change instead of being laid out again.
            int delta = pos - this.scrollPos;
            this.scrollPos = pos;
            for (int i = 0; i < this.items.size(); i++) {
                FormItem item = itemAt(i);
                item.setY(item.getY() + delta);
            }
        }
    }

    private void scrollBy(int delta) {
        // layout() clamps the position, so the actual scroll can be smaller than delta, or none at
        // the ends.
        this.scrollPos += delta;
        layout();
    }

    /** Scrolls so that the focused item is inside the content area. */
    private void scrollToFocused() {
        FormItem item = getFocusedItem();
        if (item == null) {
            return;
        }
        int top = item.getY();
        int bottom = top + item.getHeight();
        int areaBottom = this.yOffset + this.height;
        // The bottom is fixed first and the top second, so an item taller than the area ends with
        // its top at the top of the area.
        if (bottom > areaBottom) {
            scrollBy(areaBottom - bottom);
            // The top is read again because scrollBy() moved the item.
            top = item.getY();
        }
        if (top < this.yOffset) {
            scrollBy(this.yOffset - top);
        }
    }

    /**
     * UP or DOWN on the form: the focus moves to the next item that can take it when that item
     * is (partly) on the screen; otherwise the items scroll by a step.
     */
    private boolean moveOrScroll(int dir) {
        int areaBottom = this.yOffset + this.height;
        int next = findFocusable(this.cursorIndex + dir, dir);
        if (this.cursorIndex == -1) {
            // Without a focus, the search starts from the first item (DOWN) or the last item (UP).
            next = findFocusable(dir > 0 ? 0 : this.items.size() - 1, dir);
        }
        if (next != -1) {
            FormItem item = itemAt(next);
            boolean onScreen = item.getY() < areaBottom && item.getY() + item.getHeight() > this.yOffset;
            // The focus moves only to an item already visible. Text between far-apart focusable
            // items can then be read by scrolling.
            if (onScreen) {
                moveFocus(next);
                scrollToFocused();
                return true;
            }
        }
        int old = this.scrollPos;
        // Otherwise the items scroll one step. If that brings the next item into view, it takes
        // the focus.
        scrollBy(dir > 0 ? -SCROLL_STEP : SCROLL_STEP);
        if (next != -1) {
            FormItem item = itemAt(next);
            if (item.getY() < areaBottom && item.getY() + item.getHeight() > this.yOffset) {
                moveFocus(next);
                scrollToFocused();
            }
        }
        // This is true when the items scrolled or a next focusable item exists, even if the focus
        // stayed.
        return old != this.scrollPos || next != -1;
    }

    /** Length of the scrollbar track between its margins. */
    private int getTrackLength() {
        // For example, with scrollY 18, bottomY 192 and margin 2 the track is 170.
        return this.bottomY - this.scrollY - 2 * this.margin;
    }

    /** Y of the scrollbar thumb: it moves down the track as the content scrolls up. */
    protected int getThumbY() {
        int total = getScrollTotal();
        int y = this.scrollY + this.margin;
        if (total > 0) {
            // The offset is negative, so the thumb moves down. With a total of 340, a track of 170
            // and offset -100: y = 20 + 100 * 170 / 340 = 70.
            y -= getScrollOffset() * getTrackLength() / total;
        }
        // This uses thumbHeight from the last paintScrollbar(). The thumb is clamped so its end
        // stays above the bottom margin.
        if (y + this.thumbHeight > this.bottomY - this.margin - 1) {
            y = this.bottomY - this.margin - 1 - this.thumbHeight;
        }
        return y;
    }

    /** Length of the scrollbar thumb (track squared / total), 0 when the content fits. */
    protected int getThumbSize() {
        int total = getScrollTotal();
        int track = getTrackLength();
        // A zero total returns before the division below.
        if (total == 0 || total <= track) {
            return 0;
        }
        // The thumb is the visible share of the track. A track of 170 with a total of 340 gives 85
        // px. It is never less than 1.
        int size = track * track / total;
        return size < 1 ? 1 : size;
    }

    /** Draws the scrollbar track (a line at x) and the thumb over it. */
    protected void paintScrollbar(Graphics g, int x) {
        g.setColor(0x999999);
        g.drawLine(x, this.scrollY + this.margin, x, this.bottomY - this.margin);
        // This is stored before getThumbY(), which reads it.
        this.thumbHeight = getThumbSize();
        if (this.thumbHeight > 0) {
            g.setColor(0x336699);
            g.fillRect(x - 1, getThumbY(), 3, this.thumbHeight);
        }
    }

    // ------------------------------------------------------------------ painting

    /** Paints the whole screen: called by the controller. */
    public void paintScreen(Graphics g) {
        if (this.layoutNeeded) {
            // Layout runs first, so the visibility tests below use the current positions.
            layout();
        }
        // The full canvas is cleared, since the previous paint may have left any clip set.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // items, clipped to the content area
        g.setClip(0, this.yOffset, canvasWidth, this.height);
        int areaBottom = this.yOffset + this.height;
        for (int i = 0; i < this.items.size(); i++) {
            FormItem item = itemAt(i);
            // Only items overlapping the content area are painted.
            if (item.getY() < areaBottom && item.getY() + item.getHeight() > this.yOffset) {
                item.paint(g);
                // The clip is set again after each item, because an item may change it.
                g.setClip(0, this.yOffset, canvasWidth, this.height);
            }
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (isScrollable()) {
            // The track line sits 3 px from the right edge, and the 3 px wide thumb is centred on
            // it.
            paintScrollbar(g, canvasWidth - SCROLLBAR_WIDTH / 2);
        }

        paintTitle(g);
        paintSoftKeys(g);
        // The popup is drawn after the bars so it covers them. The screen's own paint hook runs
        // last, over everything.
        if (this.popup != null) {
            this.popup.paint(g);
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
        paint(g);
    }

    private void paintTitle(Graphics g) {
        FileUtils.fillTitleBar(g, 0, 0, canvasWidth, this.yOffset);
        int x = 2;
        if (this.statusIcon != null) {
            g.drawImage(this.statusIcon, x, this.yOffset / 2, Graphics.VCENTER | Graphics.LEFT);
            x += this.statusIcon.getWidth() + 2;
        }
        if (this.title != null) {
            g.setColor(0xffffff);
            g.setFont(this.titleFont);
            g.drawString(this.title, x, 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintSoftKeys(Graphics g) {
        int top = canvasHeight - this.bottomInset;
        FileUtils.fillTitleBar(g, 0, top, canvasWidth, this.bottomInset);
        String left;
        String right;
        if (this.popup != null) {
            left = "Select";
            // While a submenu is open, the right key returns to the popup below, so it reads
            // "Back".
            right = this.popupStack.empty() ? "Cancel" : "Back";
        } else {
            // A command menu takes over the left key, and the left label is not shown.
            left = this.commands != null ? OPTIONS_LABEL : this.leftLabel;
            right = this.rightLabel;
        }
        g.setColor(0xffffff);
        g.setFont(this.font);
        if (left != null) {
            g.drawString(left, 3, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, canvasWidth - 3, top + 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (indicator != 0) {
            // pending notifications: a mark in the middle of the soft-key bar
            int size = this.bottomInset / 2;
            g.setColor(0xff9900);
            g.fillArc((canvasWidth - size) / 2, top + (this.bottomInset - size) / 2, size, size, 0, 360);
        }
    }

    // ------------------------------------------------------------------ keys

    /** Key pressed (soft keys -6/-7 come with game action 0). */
    public void keyPressed(int keyCode, int gameAction) {
        // An open popup takes every key. The screen's handleKey() and items never see it.
        if (this.popup != null) {
            popupKeyPressed(keyCode, gameAction);
            repaint();
            return;
        }
        // Layout runs first, so focus and scroll decisions use the current positions.
        if (this.layoutNeeded) {
            layout();
        }
        if (handleKey(keyCode, gameAction)) {
            repaint();
            return;
        }
        if (keyCode == -6) {
            if (this.commands != null) {
                openCommandMenu();
            } else if (this.leftLabel != null) {
                onLeftKey();
            }
            repaint();
            return;
        }
        if (keyCode == -7) {
            if (this.rightLabel != null) {
                onRightKey();
            }
            repaint();
            return;
        }
        // If the screen refuses, or there is no right label, the clear key falls through to the
        // focused item.
        if (keyCode == CLEAR_KEY) {
            // the phone's clear/back key leaves like the right soft key, where the screen
            // allows it
            if (this.rightLabel != null && isBackAllowed()) {
                onRightKey();
                repaint();
                return;
            }
        }
        FormItem focused = getFocusedItem();
        // a list set with setContent gets the keys even when it takes no focus (ConversationList)
        FormItem target = focused != null ? focused : this.content;
        if (target != null && target.onKey(keyCode, gameAction)) {
            // For an item taller than the area, scrollToFocused() would pull its top back into
            // view and undo the scrolling within it.
            if (target == this.content || target.getHeight() <= this.height) {
                scrollToFocused();
            }
            repaint();
            return;
        }
        if (gameAction == Canvas.FIRE) {
            // FIRE acts on the press. The release reaches the item through onKeyReleased().
            if (focused != null) {
                focused.setPressed(true);
                onFire();
            }
        } else if (gameAction == Canvas.UP) {
            moveOrScroll(-1);
        } else if (gameAction == Canvas.DOWN) {
            moveOrScroll(1);
        }
        repaint();
    }

    private void popupKeyPressed(int keyCode, int gameAction) {
        // The right soft key always goes back one level. LEFT does so only inside a submenu, and
        // otherwise goes to the popup.
        if (keyCode == -7 || (gameAction == Canvas.LEFT && !this.popupStack.empty())) {
            closeSubmenu();
        } else if (this.popup.consumesKey(keyCode, gameAction)) {
            // A key the popup consumes is not acted on now but on its release.
            this.popupKeyDown = true;
        } else {
            this.popup.handleKeyEvent(keyCode, gameAction);
        }
    }

    public void keyReleased(int keyCode, int gameAction) {
        if (this.popup != null) {
            // The release acts only if its press was taken by this popup. The release of the left
            // soft key that opened the command menu is ignored.
            if (this.popupKeyDown) {
                this.popupKeyDown = false;
                this.popup.handleKeyEvent(keyCode, gameAction);
            }
            repaint();
            return;
        }
        FormItem focused = getFocusedItem();
        if (focused != null) {
            focused.onKeyReleased(keyCode, gameAction);
        }
        repaint();
    }

    /** A held key repeats: UP and DOWN move or scroll again, the other keys are ignored. */
    public void keyRepeated(int keyCode, int gameAction) {
        if (gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
            return;
        }
        // The soft keys never repeat, even on a device that gives them UP or DOWN as their game
        // action.
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        keyPressed(keyCode, gameAction);
    }
}
