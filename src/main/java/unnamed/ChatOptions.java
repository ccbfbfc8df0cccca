package unnamed;

import java.util.Vector;

/**
 * Options of the chat text input: the emoticons that can be inserted and whether the input box
 * offers them.
 */
public class ChatOptions {

    /** per emoticon: text, short form, menu label, image name */
    private static final String[][] EMOTICONS = {
        { ":-)", ":)", "Smile", "emoticonsmile" },
        { ":-(", ":(", "Sad", "emoticonsad" },
        { ";-)", ";)", "Wink", "emoticonwink" },
        { ":-D", ":D", "Laugh", "emoticonlaugh" },
        { ":-P", ":P", "Tongue", "emoticontongue" },
        { ":-O", ":O", "Surprised", "emoticonsurprised" },
        { ":'(", ":'(", "Crying", "emoticoncrying" },
        { "8-)", "8)", "Cool", "emoticoncool" },
        { ":-*", ":*", "Kiss", "emoticonkiss" },
        { ":-|", ":|", "Speechless", "emoticonspeechless" }
    };

    /**
     * The emoticon texts in menu order (the command index of the emoticon menu selects one);
     * with shortForm the forms without a nose (":)").
     */
    public static Vector getEmoticons(boolean shortForm) {
        Vector v = new Vector(EMOTICONS.length);
        for (int i = 0; i < EMOTICONS.length; i++) {
            // Index i here matches index i of getEmoticon, so a menu position selects the same row
            // in both.
            v.addElement(EMOTICONS[i][shortForm ? 1 : 0]);
        }
        return v;
    }

    /**
     * {menu label, image name} of emoticon i, or null if there is none.
     */
    public static String[] getEmoticon(int i) {
        // Out-of-range indexes give null instead of an exception.
        if (i < 0 || i >= EMOTICONS.length) {
            return null;
        }
        // For i = 0 this gives {"Smile :-)", "emoticonsmile"}; the label always shows the form
        // with a nose.
        return new String[] { EMOTICONS[i][2] + " " + EMOTICONS[i][0], EMOTICONS[i][3] };
    }

    /**
     * Whether the chat input boxes offer "Insert emoticon": whenever there are emoticons.
     */
    public static boolean offersEmoticons() {
        // The table is fixed, so this stays true as long as it has rows.
        return EMOTICONS.length > 0;
    }
}
