package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a popup menu (a PopupMenu / the command menu of a BaseScreen). An entry is
 * either a separator line or an item with a label, an optional icon (with an optional overlay
 * icon drawn over it) and an optional submenu. Width and height are measured at construction,
 * the menu sets top and bottom while painting.
 */
public class Command2 {
    /** kind of a separator line */
    public static final int SEPARATOR = 0;
    /** kind of a selectable item */
    public static final int ITEM = 1;

    /** the command id the screens switch on */
    public int id;
    /** position of the entry in its menu */
    public int index;
    /** same value as id */
    public int type;
    /** y of the entry as last painted */
    public int top;
    /** y below the entry as last painted */
    public int bottom;
    public int height;
    public int width;
    /** SEPARATOR or ITEM */
    public int kind;

    public String label;
    public Image icon;
    /** icon drawn over <code>icon</code>, at overlayX/overlayY from the icon's corner */
    public Image overlay;
    public int overlayX;
    public int overlayY;
    /** a disabled entry is greyed out and cannot be chosen */
    public boolean enabled;
    /** the entry opens a submenu (RIGHT opens it too) */
    public boolean hasSubmenu;
    /** the label is indented as if there were an icon */
    public boolean indent;
    public boolean selected;

    /**
     * Separator.
     */
    public Command2() {
        this.kind = SEPARATOR;
        this.id = -1;
        this.type = -1;
        this.enabled = false;
        // A separator is 5 pixels high, and its line is drawn through the middle.
        this.height = 5;
        this.width = 0;
    }

    public Command2(int id, String label) {
        this(id, label, null, null, 0, 0, true, false);
    }

    public Command2(int id, String label, boolean indent, boolean hasSubmenu) {
        this(id, label, null, null, 0, 0, true, hasSubmenu);
        this.indent = indent;
        // Measured again because the indent is set only after the delegated constructor measured
        // without it.
        measure();
    }

    public Command2(int id, String label, Image icon, boolean enabled, boolean hasSubmenu) {
        this(id, label, icon, null, 0, 0, enabled, hasSubmenu);
    }

    public Command2(int id, String label, Image icon, Image overlay, int overlayX, int overlayY,
                    boolean enabled, boolean hasSubmenu) {
        this.kind = ITEM;
        this.id = id;
        this.type = id;
        // A null label becomes empty so measuring and drawing always get a string.
        this.label = label != null ? label : "";
        this.icon = icon;
        this.overlay = overlay;
        this.overlayX = overlayX;
        this.overlayY = overlayY;
        this.enabled = enabled;
        this.hasSubmenu = hasSubmenu;
        measure();
    }

    /** The font the menus use for their entries. */
    static Font getMenuFont(int fontKind) {
        Font f = FileUtils.getFont(fontKind);
        if (f == null) {
            f = Font.getDefaultFont();
        }
        return f;
    }

    private int iconWidth() {
        int w = 0;
        if (this.icon != null) {
            w = this.icon.getWidth();
        }
        // An overlay reaching past the icon widens the icon area; for example, icon 16 and an
        // overlay of 8 at overlayX 12 give 20.
        if (this.overlay != null && this.overlay.getWidth() + this.overlayX > w) {
            w = this.overlay.getWidth() + this.overlayX;
        }
        return w;
    }

    private int iconHeight() {
        int h = 0;
        if (this.icon != null) {
            h = this.icon.getHeight();
        }
        if (this.overlay != null && this.overlay.getHeight() + this.overlayY > h) {
            h = this.overlay.getHeight() + this.overlayY;
        }
        return h;
    }

    /** Measures the entry with the menu font. */
    private void measure() {
        Font f = getMenuFont(FileUtils.getMenuFontSize());
        int iw = iconWidth();
        // The text starts after the icon plus 4 pixels, or 12 pixels in when indented. For
        // example, icon 16, label 50 with a submenu gives 4 + 20 + 50 + 12 + 4 = 90.
        int textX = iw > 0 ? iw + 4 : (this.indent ? 12 : 0);
        this.width = 4 + textX + f.stringWidth(this.label) + (this.hasSubmenu ? 12 : 0) + 4;
        int h = f.getHeight();
        if (iconHeight() > h) {
            h = iconHeight();
        }
        // This leaves a 2-pixel margin above and below the taller of the text and the icon.
        this.height = h + 4;
    }

    /**
     * The entry can be chosen with RIGHT: it opens a submenu.
     */
    public boolean isActionable() {
        return this.kind == ITEM && this.enabled && this.hasSubmenu;
    }

    /**
     * Whether the entry lies fully inside the item area of a menu.
     *
     * @param y      top of the menu
     * @param h      height of the menu
     * @param innerY top of the item area (below the title)
     */
    public boolean isVisibleIn(int y, int h, int innerY) {
        // Only entries lying completely between the item area top and the menu bottom count as
        // visible.
        return this.top >= innerY && this.bottom <= y + h;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Paints the entry at itemY and records its top and bottom.
     *
     * @param theme     the menu style
     * @param fontKind  the menu font size
     * @param x         left of the menu
     * @param w         width of the menu
     * @param pressed   the select key is held down
     * @param leftAlign the label starts at the left (else it is centred)
     * @return the y of the next entry
     */
    public int paint(Graphics g, int itemY, int theme, int fontKind, int x, int w, boolean pressed,
                     boolean leftAlign) {
        // Recorded before the separator return, so separators also have positions for isVisibleIn.
        this.top = itemY;
        this.bottom = itemY + this.height;
        if (this.kind == SEPARATOR) {
            g.setColor(0x999999);
            g.drawLine(x + 4, itemY + this.height / 2, x + w - 4, itemY + this.height / 2);
            return this.bottom;
        }
        Font f = getMenuFont(fontKind);
        if (this.selected) {
            g.setColor(pressed ? 0x336699 : 0x6699cc);
            g.fillRect(x + 2, itemY, w - 3, this.height);
        }
        int cx = x + 4;
        int iw = iconWidth();
        if (iw > 0) {
            int iy = itemY + (this.height - iconHeight()) / 2;
            if (this.icon != null) {
                g.drawImage(this.icon, cx, iy, Graphics.TOP | Graphics.LEFT);
            }
            if (this.overlay != null) {
                g.drawImage(this.overlay, cx + this.overlayX, iy + this.overlayY, Graphics.TOP | Graphics.LEFT);
            }
            cx += iw + 4;
        } else if (this.indent) {
            cx += 12;
        }
        if (!this.enabled) {
            g.setColor(0x999999);
        } else if (this.selected) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0);
        }
        g.setFont(f);
        int ty = itemY + (this.height - f.getHeight()) / 2;
        // Entries with an icon are always left-aligned so their labels line up after the icons.
        if (leftAlign || iw > 0) {
            g.drawString(this.label, cx, ty, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(this.label, x + w / 2, ty, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.hasSubmenu) {
            // arrow to the right: the entry opens a submenu
            int ax = x + w - 6;
            int ay = itemY + this.height / 2;
            TextUtil.drawTriangle(g, ax, ay, ax - 4, ay - 4, ax - 4, ay + 4);
        }
        // The colour is left black for whatever the menu paints next.
        g.setColor(0);
        return this.bottom;
    }
}
