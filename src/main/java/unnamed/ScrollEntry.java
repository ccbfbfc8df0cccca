package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One text entry of a ScrollableTextBox: the text, its wrapped lines and an optional icon drawn
 * above the lines.
 */
class ScrollEntry {
    /** The box the entry belongs to. */
    final ScrollableTextBox owner;
    /** The text as given (trimmed). */
    final String text;
    /** The text wrapped to the width of the box. */
    String[] lines;
    /** Icon shown above the text, or null. */
    Image icon;

    ScrollEntry(ScrollableTextBox owner, String text, String[] lines, Image icon) {
        this.owner = owner;
        this.text = text;
        // Owner and text are fixed for the life of the entry; lines and icon can be replaced
        // later.
        this.lines = lines;
        this.icon = icon;
    }
}
