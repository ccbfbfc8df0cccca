package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every item shown on a BaseScreen. An item has a position, paddings, a focus state
 * and a height; the screen lays the items out top to bottom and passes the keys to the
 * focused one.
 */
public abstract class FormItem {
    /** Left edge, in pixels. */
    protected int x;
    /** Top edge, in pixels (set by the screen when it lays the items out). */
    protected int y;
    /** Text anchor flags of the item (passed on to drawString by the items). */
    protected int anchor;
    /** Width available to the item: the content width of the screen. */
    protected int maxWidth;

    protected int paddingTop;
    protected int paddingBottom;
    protected int paddingLeft;
    protected int paddingRight;

    /** The screen the item belongs to. */
    protected BaseScreen screen;
    /** The controller. */
    protected QuabedorController app;

    /** The item has the focus. */
    protected boolean focused;
    /** FIRE is held down on the focused item. */
    protected boolean pressed;

    /** Pixel width of the item. */
    protected int itemWidth;
    /** Pixel width the item asked for (before clampWidth). */
    protected int preferredWidth;

    /** Vertical scroll offset of the content: 0 or negative. */
    protected int offsetY;
    /** Height of the whole content, in pixels. */
    protected int totalHeight;

    /** Whether the item can take the focus (see setSelectable). */
    private boolean selectable = true;

    public FormItem(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight,
                    BaseScreen screen) {
        this.x = x;
        this.anchor = anchor;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.screen = screen;
        // Without a screen the width comes from the whole canvas, and the controller from the
        // shared instance.
        if (screen != null) {
            this.app = screen.controller;
            this.maxWidth = screen.getWidth() - BaseScreen.getScrollbarWidth();
        } else {
            this.app = QuabedorController.getInstance();
            this.maxWidth = BaseScreen.canvasWidth - BaseScreen.getScrollbarWidth();
        }
        // The screen may carry no controller yet, so the shared instance fills in.
        if (this.app == null) {
            this.app = QuabedorController.getInstance();
        }
        // Both widths start at the full content width, so clampWidth changes nothing until a
        // subclass sets preferredWidth.
        this.itemWidth = this.maxWidth;
        this.preferredWidth = this.itemWidth;
    }

    /**
     * Keeps the pixel width inside the content width of the screen, so an item never reaches
     * under the scrollbar.
     */
    protected void clampWidth() {
        // A maxWidth of 0 or less sets no limit. Example: maxWidth 220, preferred 300 gives 220;
        // preferred 150 stays 150.
        if (this.maxWidth > 0 && this.preferredWidth > this.maxWidth) {
            this.itemWidth = this.maxWidth;
        } else {
            this.itemWidth = this.preferredWidth;
        }
        // A negative preferred width ends as 0.
        if (this.itemWidth < 0) {
            this.itemWidth = 0;
        }
    }

    /**
     * Keeps the scroll offset between the top of the content (0) and its end at the bottom of a
     * view of the given height.
     */
    protected void clampOffset(int viewHeight) {
        // Example: view 200, content 500 gives min -300, so the offset stays in -300..0. Content
        // of 150 gives min 50, raised to 0, so short content never scrolls.
        int min = viewHeight - totalHeight;
        if (min > 0) {
            min = 0;
        }
        if (offsetY < min) {
            offsetY = min;
        }
        // Checked after the lower bound, so 0 wins whenever min is also 0.
        if (offsetY > 0) {
            offsetY = 0;
        }
    }

    /** Asks the screen the item belongs to for a repaint. */
    protected void repaintScreen() {
        // Repaints the whole canvas through the controller, not just this item.
        if (this.app != null) {
            this.app.repaintCanvas();
        }
    }

    public abstract void paint(Graphics g);

    public abstract boolean isSelectable();

    /**
     * Key on the focused item.
     *
     * @return true when the item used the key (the screen then does not move the focus)
     */
    public abstract boolean onKey(int keyCode, int gameAction);

    /** Height of the item, paddings included. */
    public abstract int getHeight();

    /** Called when the FIRE key is released on the focused item. */
    public void onKeyReleased(int keyCode, int gameAction) {
        this.pressed = false;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        // Losing the focus also clears pressed, so the item is not left drawn pressed when the
        // release goes to another item.
        if (!focused) {
            this.pressed = false;
        }
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /** The item can take the focus only when both it and its kind allow it. */
    public boolean canFocus() {
        // The per-item flag can only narrow what the subclass allows; it never makes an
        // unselectable kind focusable.
        return this.selectable && isSelectable();
    }

    public int getX() {
        return this.x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return this.y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return this.itemWidth;
    }

    /**
     * Bottom includes both paddings, as getHeight does.
     */
    public int getBottom() {
        return this.y + getHeight();
    }

    public int getPaddingLeft() {
        return this.paddingLeft;
    }

    public int getPaddingRight() {
        return this.paddingRight;
    }

    /** Scroll offset of a full-screen item (0 or negative), for the scrollbar. */
    public int getScrollOffset() {
        return this.offsetY;
    }

    /** Content height of a full-screen item, for the scrollbar. */
    public int getScrollTotal() {
        return this.totalHeight;
    }
}
