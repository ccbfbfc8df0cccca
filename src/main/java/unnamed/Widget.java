package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the popups drawn over a BaseScreen (PopupMenu). It holds the entries, the selection,
 * the scroll state and the geometry; the subclass places, paints and steers it.
 */
public abstract class Widget {
    /** the entries */
    protected Command2[] commands;
    /** told about the chosen entry */
    protected MediaListener listener;
    /** the screen the popup is shown on */
    protected BaseScreen screen;
    /** the screen whose full list area the popup may use */
    protected BaseScreen owner;

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    /** top of the item area */
    protected int innerY;
    /** height of all entries plus the padding */
    protected int itemsHeight;
    /** font size of the entries (FileUtils.getFont) */
    protected int fontKind;
    /** style passed at construction (given to the entries when they paint) */
    protected int theme;
    /** style passed at construction: 1 centres the popup and gives it at least half the width */
    protected int layout;
    /** placed at a given y instead of centred */
    protected boolean anchored;
    /** index of the highlighted entry */
    protected int selected;
    /** index of the entry the view was last scrolled to */
    protected int current;
    /** vertical scroll of the entries, 0 or negative */
    protected int scroll;
    /** the select key is held down */
    protected boolean consumed;

    public Widget(Command2[] commands, MediaListener listener, BaseScreen screen, int x, int y, int style,
                  boolean anchored) {
        // Null becomes an empty array so every length check works; otherwise the caller's own
        // array is used and changed in place.
        this.commands = commands != null ? commands : new Command2[0];
        this.listener = listener;
        this.screen = screen;
        this.owner = screen;
        this.x = x;
        this.y = y;
        this.theme = style;
        this.layout = style;
        this.anchored = anchored;
        this.fontKind = FileUtils.getMenuFontSize();
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i] == null) {
                // a gap left by the caller is shown as a separator
                this.commands[i] = new Command2();
            }
            // Every entry learns its position in the popup.
            this.commands[i].index = i;
            this.commands[i].setSelected(false);
        }
        // Highlights the first selectable entry before the popup is measured and placed.
        reset();
        computeSize();
    }

    /**
     * Back to the first selectable entry, unscrolled.
     */
    public void reset() {
        // Clears the old highlight before the selection moves to the start.
        if (this.selected >= 0 && this.selected < this.commands.length) {
            this.commands[this.selected].setSelected(false);
        }
        this.selected = 0;
        this.current = 0;
        this.scroll = 0;
        this.consumed = false;
        // An empty popup keeps selected at 0 with nothing highlighted, and getSelected then gives
        // null.
        if (this.commands.length > 0) {
            // A separator at the top is skipped to the first selectable entry after it.
            if (this.commands[0].kind != Command2.ITEM) {
                this.selected = nextIndex(0);
            }
            this.commands[this.selected].setSelected(true);
        }
    }

    /**
     * The next selectable entry after i, wrapping round to the first.
     */
    protected int nextIndex(int i) {
        int n = this.commands.length;
        // k runs up to n, so i itself is tried last. With no selectable entry i comes back
        // unchanged, and an empty popup never reaches % n.
        for (int k = 1; k <= n; k++) {
            int j = (i + k) % n;
            if (this.commands[j].kind == Command2.ITEM) {
                return j;
            }
        }
        return i;
    }

    /**
     * The previous selectable entry before i, wrapping round to the last.
     */
    protected int previousIndex(int i) {
        int n = this.commands.length;
        for (int k = 1; k <= n; k++) {
            // + n keeps the remainder non-negative: with 4 entries and i = 0, k = 1 gives (0 - 1 +
            // 4) % 4 = 3.
            int j = (i - k + n) % n;
            if (this.commands[j].kind == Command2.ITEM) {
                return j;
            }
        }
        return i;
    }

    /**
     * Whether the selection moves with the keys (there is something to select); otherwise the
     * keys only scroll the view.
     */
    protected boolean needsScroll() {
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i].kind == Command2.ITEM) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moving up: the entry just above the visible ones, or -1 when the first entry is visible.
     */
    protected int entryAboveView(int c) {
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i].isVisibleIn(this.y, this.height, this.innerY)) {
                // The first visible entry is index 0 gives -1.
                return i - 1;
            }
        }
        // With no entry visible, c comes back unchanged.
        return c;
    }

    /**
     * Moving down: the entry just below the visible ones, or -1 when the last entry is visible.
     */
    protected int entryBelowView(int c) {
        for (int i = this.commands.length - 1; i >= 0; i--) {
            if (this.commands[i].isVisibleIn(this.y, this.height, this.innerY)) {
                return i == this.commands.length - 1 ? -1 : i + 1;
            }
        }
        // With no entry visible, c comes back unchanged.
        return c;
    }

    /** The highlighted entry, or null. */
    public Command2 getSelected() {
        if (this.selected >= 0 && this.selected < this.commands.length) {
            return this.commands[this.selected];
        }
        return null;
    }

    public int getY() {
        return this.y;
    }

    public int getHeight() {
        return this.height;
    }

    /** Measures the popup and places it at the bottom of the screen. */
    protected void computeSize() {
        // 3 pixels of padding added to the entry heights. itemsHeight keeps the full height even
        // when placeWithin shrinks height.
        this.itemsHeight = 3;
        for (int i = 0; i < this.commands.length; i++) {
            this.itemsHeight += this.commands[i].height;
        }
        this.height = this.itemsHeight;
        computeWidth();
        // Sits 3 pixels above the bottom inset: owner height 320, inset 20 and height 100 give y =
        // 320 - 20 - 100 - 3 = 197.
        this.y = this.owner.getHeight() - this.screen.getBottomInset() - this.height - 3;
        this.innerY = this.y;
    }

    protected void computeWidth() {
        int widest = 0;
        for (int i = 0; i < this.commands.length; i++) {
            if (this.commands[i].width > widest) {
                widest = this.commands[i].width;
            }
        }
        // 12 pixels added beside the widest entry.
        this.width = widest + 12;
    }

    /** Places the popup vertically; true when it had to shrink. */
    protected boolean positionVertically(BaseScreen screen) {
        // Room is the owner's height less the top and bottom insets of the given screen.
        return placeWithin(screen, this.owner.getHeight() - screen.getBottomInset() - screen.getTopInset(), 0);
    }

    protected boolean placeWithin(BaseScreen screen, int available, int margin) {
        boolean shrunk = false;
        // Too tall for the room: the popup takes all of it from the top inset (plus margin), and
        // the entries have to scroll.
        if (available < this.itemsHeight) {
            this.height = available;
            this.y = screen.getTopInset() + margin;
            shrunk = true;
        } else {
            // Otherwise y stays where computeSize put it, unless the popup is anchored.
            placeBelow();
        }
        // innerY follows y so the entries start at the new top.
        this.innerY = this.y;
        return shrunk;
    }

    protected void clampX() {
    }

    protected void placeBelow() {
        if (this.anchored) {
            placeAtAnchor();
        }
    }

    protected void placeAtAnchor() {
    }

    public abstract void paint(Graphics g);

    protected void paintBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(this.x, this.y, this.width, this.height);
    }

    protected void paintBorder(Graphics g) {
        g.setColor(0);
        g.drawRect(this.x, this.y, this.width, this.height);
    }

    protected void paintItems(Graphics g) {
        // 2 pixels of padding; scroll is 0 or negative and moves the entries up. Each entry's
        // paint returns the y where the next one starts.
        int itemY = this.innerY + 2 + this.scroll;
        for (int i = 0; i < this.commands.length; i++) {
            itemY = this.commands[i].paint(g, itemY, this.theme, this.fontKind, this.x, this.width,
                    this.consumed, true);
        }
    }

    /** UP/DOWN game action; true when used. */
    protected boolean handleKey(int action) {
        return false;
    }

    /**
     * Key press: true when the popup takes the key and acts on it at the release
     * (handleKeyEvent is then called on the release).
     */
    public boolean consumesKey(int keyCode, int action) {
        return false;
    }

    /** Acts on a key; true when used. */
    public boolean handleKeyEvent(int keyCode, int action) {
        // The base class uses only the game action and ignores the key code.
        return handleKey(action);
    }
}
