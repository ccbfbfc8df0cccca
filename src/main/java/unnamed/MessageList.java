package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The conversations of the chat screen. Every open conversation (a Contact2, a ChatGroup or a
 * chat room Contact) has its own log of messages and notices; one of them is shown at a time,
 * below a header with its name. LEFT and RIGHT switch between the conversations, UP and DOWN
 * scroll the shown log.
 * <p>
 * A log entry comes from a sender name, or from one of the notice tags (CHATSTATE, STATUS,
 * GROUP, ROOMINFO), which are shown as notices without a sender.
 */
public class MessageList extends FormItem {
    /**
     * The array index is the type code, so the order must not change; codes 0 and 2 have no
     * attribute value.
     */
    public static final String TAG_CHATSTATE = "CHATSTATE";
    public static final String TAG_STATUS = "STATUS";
    public static final String TAG_GROUP = "GROUP";
    public static final String TAG_ROOMINFO = "ROOMINFO";

    /** Entries kept per conversation; older ones are dropped. */
    private static final int MAX_ENTRIES = 50;
    /** Sender name of the own messages. */
    private static final String OWN_NAME = "Me";

    /** Line kinds of the laid out log. */
    private static final int LINE_SENDER = 0;
    private static final int LINE_TEXT = 1;
    private static final int LINE_NOTICE = 2;

    private ChatScreen listener;
    /** Height of the area the list fills. */
    private int listHeight;

    /** The open conversations, in opening order. */
    private Vector conversations = new Vector();
    /** Conversation -> Vector of entries {from, text, time}. */
    private Hashtable logs = new Hashtable();
    /** Index of the shown conversation, -1 if none. */
    private int current = -1;

    /** The header above the log: name of the shown conversation. */
    private IconLabel header;

    private Font textFont;
    private Font boldFont;
    private Font noticeFont;

    /** The shown log broken into lines, and the kind of every line. */
    private Vector lines = new Vector();
    private Vector lineKinds = new Vector();
    /** The log shows its newest lines: new entries keep it scrolled to the end. */
    private boolean atEnd = true;

    public MessageList(int w, int h, ChatScreen listener) {
        super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 2, 2, listener);
        this.listener = listener;
        this.listHeight = h;
        this.preferredWidth = w;
        clampWidth();
        // Without a screen font the device default is used; the bold and italic fonts below follow
        // its face and size.
        Font base = listener != null && listener.font != null ? listener.font : Font.getDefaultFont();
        textFont = base;
        boldFont = Font.getFont(base.getFace(), Font.STYLE_BOLD, base.getSize());
        noticeFont = Font.getFont(base.getFace(), Font.STYLE_ITALIC, base.getSize());
        // The header uses the bold font, the same one as the sender lines.
        header = new IconLabel(0, Graphics.TOP | Graphics.LEFT, 1, 1, 2, 2, listener, null, null, boldFont);
        // Laid out once here so the header has its text before the first paint; with no
        // conversation shown the header is empty.
        layout();
    }

    public void setListener(ChatScreen listener) {
        this.listener = listener;
    }

    /** Sets the pixel width and breaks the log into lines again. */
    public void setWidth(int w) {
        this.preferredWidth = w;
        clampWidth();
        layout();
    }

    // ------------------------------------------------------------------ conversations

    /** The open conversations (the Vector itself). */
    public Vector getList() {
        // This is the live Vector, not a copy: changes made through it change the open
        // conversations without a new layout or repaint.
        return conversations;
    }

    /** The shown conversation, or null. */
    public synchronized Object getCurrent() {
        if (current >= 0 && current < conversations.size()) {
            return conversations.elementAt(current);
        }
        return null;
    }

    /** Opens a conversation (if it is not open yet) and shows it. */
    public synchronized void add(Object conversation) {
        if (conversation == null) {
            return;
        }
        // indexOf compares with equals, so an equal conversation that is already open is shown
        // rather than opened twice.
        int i = conversations.indexOf(conversation);
        if (i == -1) {
            conversations.addElement(conversation);
            i = conversations.size() - 1;
        }
        // Also reached for an already open conversation, which sends it back to its newest lines.
        show(i);
    }

    /** Closes the shown conversation and drops its log; the one before it is shown. */
    public synchronized void removeCurrent() {
        Object conversation = getCurrent();
        if (conversation == null) {
            return;
        }
        // After the removal, current already points at the conversation that followed the closed
        // one. Only when the last one was closed does it step back to the new last. An empty list
        // gives -1, and nothing is shown.
        conversations.removeElementAt(current);
        logs.remove(conversation);
        int next = current;
        if (next >= conversations.size()) {
            next = conversations.size() - 1;
        }
        show(next);
    }

    private void show(int index) {
        current = index;
        atEnd = true;
        layout();
        repaintScreen();
    }

    /** Shows the conversation dir steps away (wrapping around). */
    private void switchConversation(int dir) {
        // The size is read before the lock is taken.
        int n = conversations.size();
        if (n < 2) {
            return;
        }
        synchronized (this) {
            // Adding n keeps the sum non-negative before the modulo: with 3 conversations, going
            // left from 0 gives (0 - 1 + 3) % 3 = 2, the last one.
            show((current + dir + n) % n);
        }
        if (listener != null) {
            // the commands follow the shown conversation
            listener.refreshCommands();
        }
    }

    // ------------------------------------------------------------------ entries

    private Vector logOf(Object conversation, boolean create) {
        // Logs are found by the conversation's equals and hashCode. With create false, a
        // conversation without entries gives null.
        Vector log = (Vector) logs.get(conversation);
        if (log == null && create) {
            log = new Vector();
            logs.put(conversation, log);
        }
        return log;
    }

    /**
     * Adds a message or notice to the log of a conversation.
     *
     * @param conversation the conversation
     * @param from         the sender name, or a notice tag
     * @param text         the text
     */
    public void addMessage(Object conversation, String from, String text) {
        addMessage(conversation, from, text, null);
    }

    /**
     * Adds a message or notice to the log of a conversation.
     *
     * @param shown the text as it is shown (for example with its codes processed), or null to
     *              show text
     */
    public synchronized void addMessage(Object conversation, String from, String text, String shown) {
        // A null text adds nothing. A null sender is kept and shown as a message.
        if (conversation == null || text == null) {
            return;
        }
        if (conversations.indexOf(conversation) == -1) {
            if (isNotice(from)) {
                return; // a notice (typing...) for a chat that is not open is dropped
            }
            // a message in a chat that is not open opens it behind the shown one
            conversations.addElement(conversation);
            // The first conversation to open becomes the shown one. Otherwise the shown one stays
            // and only the header's counter changes.
            if (current == -1) {
                current = 0;
            }
            layout();
            repaintScreen();
        }
        Vector log = logOf(conversation, true);
        String[] entry = new String[3];
        entry[0] = from;
        // Only the shown form is stored; once a shown form is given, the raw text is not kept.
        entry[1] = shown != null ? shown : text;
        // The time is the moment of adding, not a time carried by the message.
        entry[2] = TextUtil.formatTime(System.currentTimeMillis());
        log.addElement(entry);
        // Entries are added one at a time, so dropping one keeps the log at MAX_ENTRIES: the 51st
        // entry drops the first.
        if (log.size() > MAX_ENTRIES) {
            log.removeElementAt(0);
        }
        // A log in the background is laid out when it is shown, because show always calls layout.
        if (conversation == getCurrent()) {
            layout();
            repaintScreen();
        }
    }

    /** Adds an own message to the shown conversation. */
    public void addText(String text) {
        Object conversation = getCurrent();
        if (conversation != null) {
            addMessage(conversation, OWN_NAME, text);
        }
    }

    /**
     * Removes the notices of a tag from the log of a conversation (for example the "is typing"
     * notice before a new chat state is shown).
     */
    public synchronized void removeNotices(Object conversation, String tag) {
        Vector log = logOf(conversation, false);
        if (log == null || tag == null) {
            return;
        }
        // Walks from the end so that a removal does not shift the entries still to be checked.
        for (int i = log.size() - 1; i >= 0; i--) {
            String[] entry = (String[]) log.elementAt(i);
            if (tag.equals(entry[0])) {
                log.removeElementAt(i);
            }
        }
        if (conversation == getCurrent()) {
            layout();
            repaintScreen();
        }
    }

    /** A contact entered a group chat: it joins the members of the group (kept sorted). */
    public void addMember(ChatGroup group, Contact2 contact) {
        if (group != null && contact != null) {
            group.addItem(contact);
        }
    }

    /** A contact left a group chat. */
    public void removeMember(Object group, Contact2 contact) {
        // Only a ChatGroup has members; any other conversation is ignored.
        if (group instanceof ChatGroup && contact != null) {
            ((ChatGroup) group).removeContact(contact);
        }
    }

    private static boolean isNotice(String from) {
        return TAG_CHATSTATE.equals(from) || TAG_STATUS.equals(from)
                || TAG_GROUP.equals(from) || TAG_ROOMINFO.equals(from);
    }

    /** Name shown for a conversation. */
    private static String nameOf(Object conversation) {
        if (conversation instanceof Contact2) {
            Contact2 c = (Contact2) conversation;
            // The nickname is used over the name when it is set.
            return c.nickname != null ? c.nickname : c.name;
        } else if (conversation instanceof ChatGroup) {
            return ((ChatGroup) conversation).name;
        } else if (conversation instanceof Contact) {
            return ((Contact) conversation).name;
        }
        return conversation != null ? conversation.toString() : "";
    }

    // ------------------------------------------------------------------ layout

    /** The header above the log. */
    public IconLabel getHeader() {
        return header;
    }

    /** Scrolls to the newest entry and lays the shown log out again. */
    public synchronized void reset() {
        atEnd = true;
        layout();
    }

    /**
     * Updates the header and breaks the log of the shown conversation into lines for the
     * current width.
     */
    public synchronized void layout() {
        Object conversation = getCurrent();
        String title = nameOf(conversation);
        // The counter is 1-based and shown only when more than one conversation is open: the
        // second of three reads "name (2/3)".
        if (conversations.size() > 1) {
            title = title + " (" + (current + 1) + "/" + conversations.size() + ")";
        }
        header.setText(title);
        header.layout();

        lines.removeAllElements();
        lineKinds.removeAllElements();
        // The text width leaves out the padding on both sides and the scrollbar.
        int room = itemWidth - paddingLeft - paddingRight - BaseScreen.getScrollbarWidth();
        int height = 0;
        Vector log = conversation != null ? logOf(conversation, false) : null;
        if (log != null) {
            for (int i = 0; i < log.size(); i++) {
                String[] entry = (String[]) log.elementAt(i);
                // Notices get no sender line. A message gets a bold "name (time):" line above its
                // text.
                if (isNotice(entry[0])) {
                    height += addLines(entry[1], noticeFont, room, LINE_NOTICE);
                } else {
                    height += addLines(entry[0] + " (" + entry[2] + "):", boldFont, room, LINE_SENDER);
                    height += addLines(entry[1], textFont, room, LINE_TEXT);
                }
            }
        }
        // totalHeight is the sum of all line heights and bounds the scrolling in onKey.
        totalHeight = height;

        // While at the end, the offset is set to -totalHeight and clampOffset bounds it by the
        // view height. Otherwise the scroll position is kept.
        if (atEnd) {
            offsetY = -totalHeight;
        }
        clampOffset(viewHeight());
    }

    private int addLines(String text, Font font, int room, int kind) {
        String[] wrapped = TextUtil.wrapLines(text, font, room, room, true);
        Integer k = new Integer(kind);
        for (int i = 0; i < wrapped.length; i++) {
            lines.addElement(wrapped[i]);
            lineKinds.addElement(k);
        }
        // For example, 3 wrapped lines in a 14 pixel font give 42.
        return wrapped.length * font.getHeight();
    }

    private Font fontOf(int kind) {
        if (kind == LINE_SENDER) {
            return boldFont;
        } else if (kind == LINE_NOTICE) {
            return noticeFont;
        }
        return textFont;
    }

    /** Height of the log area below the header. */
    private int viewHeight() {
        // The 2 pixels are the separator line and the gap below it, matching paint.
        return listHeight - header.getHeight() - 2;
    }

    public void repaint() {
        repaintScreen();
    }

    // ------------------------------------------------------------------ item

    public boolean onKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.LEFT) {
            switchConversation(-1);
            return true;
        } else if (gameAction == Canvas.RIGHT) {
            switchConversation(1);
            return true;
        } else if (gameAction == Canvas.UP) {
            // UP moves by the text font's height, whatever the line fonts are, and stops at 0, the
            // top of the log. Leaving the end means new entries no longer pull the view down.
            if (offsetY < 0) {
                offsetY += textFont.getHeight();
                if (offsetY > 0) {
                    offsetY = 0;
                }
                atEnd = false;
                repaintScreen();
                return true;
            }
        } else if (gameAction == Canvas.DOWN) {
            // min is the offset that puts the last line at the bottom: a 300 pixel log in a 200
            // pixel view gives -100. A log shorter than the view gives a positive min.
            int min = viewHeight() - totalHeight;
            if (offsetY > min) {
                offsetY -= textFont.getHeight();
                // Reaching the bottom lets new entries follow again.
                if (offsetY <= min) {
                    offsetY = min;
                    atEnd = true;
                }
                repaintScreen();
                return true;
            }
        }
        // Keys that neither switch nor scroll are not consumed.
        return false;
    }

    public synchronized void paint(Graphics g) {
        header.setX(x);
        header.setY(y);
        header.paint(g);
        int top = y + header.getHeight();
        g.setColor(0x6699cc);
        g.drawLine(x, top, x + itemWidth - 1, top);
        top += 2;

        // The clip is saved and narrowed to the log area so scrolled lines do not draw over the
        // header. It is restored afterwards for the rest of the screen.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int view = viewHeight();
        g.clipRect(x, top, itemWidth, view);

        // A negative offsetY moves the lines up past the top of the view.
        int dy = top + offsetY;
        int left = x + paddingLeft;
        for (int i = 0; i < lines.size(); i++) {
            int kind = ((Integer) lineKinds.elementAt(i)).intValue();
            Font f = fontOf(kind);
            int h = f.getHeight();
            // Only lines that overlap the view are drawn, but dy advances for every line so that
            // positions stay right.
            if (dy + h > top && dy < top + view) {
                g.setFont(f);
                g.setColor(kind == LINE_NOTICE ? 0x808080 : 0);
                // Message text is indented 2 pixels under its sender line.
                g.drawString((String) lines.elementAt(i), kind == LINE_TEXT ? left + 2 : left, dy,
                             Graphics.TOP | Graphics.LEFT);
            }
            dy += h;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public boolean isSelectable() {
        return true;
    }

    public int getHeight() {
        // The item always claims listHeight, however long the log is.
        return listHeight;
    }
}
