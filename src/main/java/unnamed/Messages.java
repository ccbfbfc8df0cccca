package unnamed;

/**
 * The numbered texts with arguments. A text marks its arguments as {0}, {1}, ...; format puts the
 * given strings in their place.
 */
public class Messages {

    /**
     * The array index is the text id used by callers, so the texts must not be reordered.
     */
    private static final String[] TEXTS = {
        // 0: page of the chat room list with one room {first, total}
        "Chat room {0} of {1}",
        // 1: search results with a single result {first, shown}
        "Result {0} of {1}",
        // 2: gateway registration succeeded {service, service}
        "You are now registered with {0}. Your {1} contacts will appear in your contact list shortly.",
        // 3: page of search results {first, last, total}
        "Results {0}-{1} of {2}",
        // 4: page of the chat room list {first, last, total}
        "Chat rooms {0}-{1} of {2}",
        // 5: a voice message {sender, length in seconds}
        "'{0}' left you a voice message. Length: {1} seconds."
    };

    /**
     * Text number id with {n} replaced by args[n]. A marker without an argument is left as it is;
     * an unknown id gives "".
     */
    public static String format(int id, String[] args) {
        if (id < 0 || id >= TEXTS.length) {
            return "";
        }
        String text = TEXTS[id];
        StringBuffer sb = new StringBuffer(text.length() + 32);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A marker needs at least one character between the braces; "{}" is copied as it is.
            int close = c == '{' ? text.indexOf('}', i) : -1;
            if (close > i + 1) {
                int n = -1;
                try {
                    n = Integer.parseInt(text.substring(i + 1, close));
                } catch (NumberFormatException e) {
                    n = -1;
                }
                // A marker that is not a number, or that has no argument, is copied one character
                // at a time, so "{5}" stays "{5}". For example, format(3, {"1", "10", "42"}) gives
                // "Results 1-10 of 42".
                if (args != null && n >= 0 && n < args.length) {
                    // A null argument gives nothing.
                    sb.append(args[n] != null ? args[n] : "");
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
