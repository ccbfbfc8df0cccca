package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The contact list of the main screen. Every group (chat rooms, phone book, the contact groups
 * and "All", which is always the last) has a header row "name (n)"; an opened (expanded) group
 * shows its entries below the header.
 * <ul>
 * <li>UP and DOWN move the cursor; the entry under it is reported to the screen
 * (setSelection);</li>
 * <li>RIGHT opens the group under the cursor, LEFT closes it;</li>
 * <li>FIRE opens the menu of the row: the group menu (chat rooms, phone book or contact group)
 * on a header and on a chat room, the contact menu on a contact, the number menu on a phone book
 * entry.</li>
 * </ul>
 */
public class ContactListView extends FormItem {
    /** Indent of the entries below their header. */
    private static final int INDENT = 12;
    /** Side of the presence mark before a contact. */
    private static final int ICON_WIDTH = 16;

    private MainMenuScreen owner;
    /** Height of the area the list fills. */
    private int listHeight;
    private Font font;
    private Font headerFont;
    private int rowHeight;

    /** The groups (the controller's Vector). */
    private Vector groups;
    /** The visible rows: group headers and the entries of the open groups. */
    private Vector rows = new Vector();
    /** Index of the cursor row. */
    private int cursor = 0;
    /** The rows must be built again from the groups before they are used. */
    private boolean dirty = true;

    public ContactListView(int w, int h, int paddingTop, int paddingBottom, Font font, MainMenuScreen owner) {
        super(0, Graphics.TOP | Graphics.LEFT, paddingTop, paddingBottom, 0, 0, owner);
        this.owner = owner;
        this.listHeight = h;
        this.preferredWidth = w;
        clampWidth();
        setFont(font);
    }

    private void setFont(Font font) {
        this.font = font != null ? font : Font.getDefaultFont();
        this.headerFont = Font.getFont(this.font.getFace(), Font.STYLE_BOLD, this.font.getSize());
        // Headers and entries share one row height: the bold height plus 3, e.g. a 14 pixel bold
        // font gives 17 pixel rows.
        this.rowHeight = this.headerFont.getHeight() + 3;
    }

    /** Shows the given groups (the Vector is kept, not copied). */
    public void setItems(Vector groups) {
        this.groups = groups;
        refresh();
    }

    /**
     * Adds a contact to the "All" group (the last one) if it is not in it yet, and shows it.
     */
    public void addItem(Object item) {
        if (groups == null || groups.size() == 0 || item == null) {
            return;
        }
        // "All" is always the last group, so new contacts go there.
        Object last = groups.elementAt(groups.size() - 1);
        if (last instanceof ChatGroup) {
            Vector entries = ((ChatGroup) last).getItems();
            // The check is by indexOf, so the same contact is not listed twice. A group without an
            // entry Vector always takes the item.
            if (entries == null || entries.indexOf(item) == -1) {
                ((ChatGroup) last).addItem(item);
            }
        }
        // No repaint here: the rows are rebuilt the next time they are used.
        dirty = true;
    }

    /** The object under the cursor: an ItemGroup for a header, else the entry; or null. */
    public Object getSelectedItem() {
        buildRows();
        if (cursor >= 0 && cursor < rows.size()) {
            return rows.elementAt(cursor);
        }
        return null;
    }

    /** Builds the rows again from the groups, keeping the cursor on the same object. */
    public void refresh() {
        dirty = true;
        buildRows();
        repaintScreen();
    }

    /** Drops the rows and takes the fonts of the screen again (after a font change). */
    public void reset() {
        if (owner != null && owner.font != null) {
            setFont(owner.font);
        }
        dirty = true;
    }

    /** Builds the rows again and keeps the cursor row inside the view. */
    public void relayout() {
        dirty = true;
        buildRows();
        showCursor();
    }

    /**
     * The rows are built again before the next use; with repaintNow the screen is repainted
     * right away.
     */
    public void invalidate(boolean repaintNow) {
        dirty = true;
        if (repaintNow) {
            repaintScreen();
        }
    }

    /** Back to the first row, scrolled to the top. */
    public void resetScroll() {
        buildRows();
        cursor = 0;
        offsetY = 0;
        reportSelection();
        repaintScreen();
    }

    /**
     * This is synchronized with paint, so a repaint never walks the rows while they are being
     * rebuilt. Without the dirty flag it returns at once.
     */
    private synchronized void buildRows() {
        if (!dirty) {
            return;
        }
        Object selected = null;
        if (cursor >= 0 && cursor < rows.size()) {
            selected = rows.elementAt(cursor);
        }
        rows.removeAllElements();
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                Object g = groups.elementAt(i);
                rows.addElement(g);
                if (g instanceof ItemGroup && ((ItemGroup) g).expanded) {
                    Vector entries = ((ItemGroup) g).getItems();
                    if (entries != null) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (isShown(g, entries.elementAt(j))) {
                                rows.addElement(entries.elementAt(j));
                            }
                        }
                    }
                }
            }
        }
        dirty = false;

        // If the cursor's object is gone, the cursor keeps its index, pulled back to the last row.
        // An empty list leaves it at 0.
        int index = selected != null ? rows.indexOf(selected) : -1;
        if (index != -1) {
            cursor = index;
        } else if (cursor >= rows.size()) {
            cursor = rows.size() - 1;
        }
        if (cursor < 0) {
            cursor = 0;
        }
        // totalHeight and the clamped offset keep scrolling inside the rebuilt list.
        totalHeight = rows.size() * rowHeight;
        clampOffset(viewHeight());
    }

    /** A contact group set to hide offline contacts ("Hide offline contacts") lists only the online ones. */
    private static boolean isShown(Object group, Object entry) {
        // The cast is reached only when the first part is false, that is, for a Contact2 in a
        // group that hides offline contacts.
        return !(group instanceof ChatGroup && ((ChatGroup) group).hideOffline && entry instanceof Contact2)
                || ((Contact2) entry).isOnline();
    }

    private int viewHeight() {
        return listHeight - paddingTop - paddingBottom;
    }

    private void showCursor() {
        // offsetY is zero or negative. With 17 pixel rows, cursor 10 (top 170) and a 120 pixel
        // view, it becomes 120 - 170 - 17 = -67.
        int top = cursor * rowHeight;
        if (top + offsetY < 0) {
            offsetY = -top;
        } else if (top + rowHeight + offsetY > viewHeight()) {
            offsetY = viewHeight() - top - rowHeight;
        }
        clampOffset(viewHeight());
    }

    private void moveCursor(int index) {
        cursor = index;
        showCursor();
        reportSelection();
        repaintScreen();
    }

    private void reportSelection() {
        if (owner != null) {
            owner.setSelection(getSelectedItem());
        }
    }

    /** The group a row belongs to (the row itself for a header). */
    private ItemGroup groupOf(int index) {
        // This walks back to the nearest header. It gives null only when no ItemGroup precedes the
        // row.
        for (int i = index; i >= 0; i--) {
            Object row = rows.elementAt(i);
            if (row instanceof ItemGroup) {
                return (ItemGroup) row;
            }
        }
        return null;
    }

    private void setExpanded(ItemGroup group, boolean expanded) {
        if (group != null && group.expanded != expanded) {
            group.expanded = expanded;
            dirty = true;
            buildRows();
            int index = rows.indexOf(group);
            // Closing removes the entry rows, so the cursor moves to the header of the closed
            // group.
            if (!expanded && index != -1) {
                cursor = index;
            }
            showCursor();
            reportSelection();
            repaintScreen();
        }
    }

    /** Opens the menu of the cursor row. */
    private void openMenu() {
        Object row = getSelectedItem();
        if (row == null || owner == null) {
            return;
        }
        owner.setSelection(row);
        if (row instanceof Contact) {
            // a visited room: enter it again
            new ChatRoomScreen(6).enterVisitedRoom(((Contact) row).name);
        } else if (row instanceof RecentHistory) {
            owner.showChatRoomsMenu();
        } else if (row instanceof SortedItemList) {
            owner.showPhoneBookMenu();
        } else if (row instanceof ChatGroup) {
            // the last group is "All": it cannot be renamed or deleted
            boolean all = groups != null && groups.indexOf(row) == groups.size() - 1;
            owner.showGroupMenu((ChatGroup) row, all);
        } else if (row instanceof Contact2) {
            owner.showContactMenu((Contact2) row);
        } else if (row instanceof ContactRecord) {
            owner.showPhoneContactMenu((ContactRecord) row);
        }
    }

    public boolean onKey(int keyCode, int gameAction) {
        buildRows();
        if (gameAction == Canvas.UP) {
            if (cursor > 0) {
                moveCursor(cursor - 1);
                return true;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (cursor < rows.size() - 1) {
                moveCursor(cursor + 1);
                return true;
            }
        } else if (gameAction == Canvas.RIGHT) {
            // RIGHT and LEFT consume the key even when nothing opens or closes. UP and DOWN at the
            // ends return false, so the screen can handle the key.
            if (cursor < rows.size() && rows.elementAt(cursor) instanceof ItemGroup) {
                setExpanded((ItemGroup) rows.elementAt(cursor), true);
            }
            return true;
        } else if (gameAction == Canvas.LEFT) {
            if (cursor < rows.size()) {
                setExpanded(groupOf(cursor), false);
            }
            return true;
        } else if (gameAction == Canvas.FIRE) {
            openMenu();
            return true;
        }
        return false;
    }

    private static String labelOf(Object row) {
        if (row instanceof ItemGroup) {
            ItemGroup g = (ItemGroup) row;
            // For example "Friends (3)".
            return g.name + " (" + g.size() + ")";
        } else if (row instanceof Contact2) {
            // the status text the contact set (its profile's status) follows the name
            String status = ((Contact2) row).getStatus();
            return status.length() > 0 ? ((Contact2) row).name + " - " + status : ((Contact2) row).name;
        } else if (row instanceof ContactRecord) {
            return ((ContactRecord) row).getName();
        } else if (row instanceof Contact) {
            return ((Contact) row).name;
        }
        return row != null ? row.toString() : "";
    }

    /** The presence icon of a contact (the image names the main screen uses), null when offline. */
    private Image presenceIcon(Contact2 c) {
        switch (c.getPresenceType()) {
            case 1:
                return owner.controller.getFileUtils().getImage("nimbuzzonline");
            case 2:
            case 3:
                return owner.controller.getFileUtils().getImage("away");
            case 4:
                return owner.controller.getFileUtils().getImage("dnd");
            default:
                return null;
        }
    }

    public synchronized void paint(Graphics g) {
        buildRows();
        int top = y + paddingTop;
        int view = viewHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip is narrowed to the list area and the previous clip is restored after the rows,
        // so rows never draw over the items around the list.
        g.clipRect(x, top, itemWidth, view);

        // the scrollbar keeps its strip at the right
        int w = itemWidth - BaseScreen.getScrollbarWidth();
        int dy = top + offsetY;
        for (int i = 0; i < rows.size(); i++) {
            // Only rows that overlap the view are painted, but dy still advances for every row.
            if (dy + rowHeight > top && dy < top + view) {
                paintRow(g, i, dy, w);
            }
            dy += rowHeight;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintRow(Graphics g, int index, int top, int w) {
        Object row = rows.elementAt(index);
        boolean highlight = focused && index == cursor;
        boolean header = row instanceof ItemGroup;

        if (highlight) {
            g.setColor(pressed ? 0x336699 : 0x6699cc);
            g.fillRect(x, top, w, rowHeight);
        } else if (header) {
            g.setColor(0xe8eef4);
            g.fillRect(x, top, w, rowHeight);
        }

        int dx = x + 2;
        Font f = header ? headerFont : font;
        int mid = top + rowHeight / 2;
        if (header) {
            // open groups point down, closed ones right
            g.setColor(highlight ? 0xffffff : 0x336699);
            if (((ItemGroup) row).expanded) {
                g.fillTriangle(dx, mid - 2, dx + 7, mid - 2, dx + 3, mid + 2);
            } else {
                g.fillTriangle(dx + 1, mid - 4, dx + 1, mid + 4, dx + 5, mid);
            }
            dx += 10;
        } else {
            dx += INDENT;
            Image icon = (row instanceof Contact2) ? presenceIcon((Contact2) row) : null;
            if (icon != null) {
                g.drawImage(icon, dx, mid, Graphics.LEFT | Graphics.VCENTER);
            }
            // The text starts at the same column whether or not an icon is drawn, so the names
            // line up.
            dx += ICON_WIDTH + 4;
        }

        g.setFont(f);
        g.setColor(highlight ? 0xffffff : 0);
        // The label is fitted to the width left after the indent and icon. It is centred
        // vertically in the row.
        g.drawString(TextUtil.formatTitle(f, x + w - dx - 2, labelOf(row)), dx, top + (rowHeight - f.getHeight()) / 2,
                     Graphics.TOP | Graphics.LEFT);
    }

    public boolean isSelectable() {
        return true;
    }

    public int getHeight() {
        return listHeight;
    }
}
