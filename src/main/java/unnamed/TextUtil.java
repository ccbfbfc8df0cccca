package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Static text helpers: fitting and wrapping text to a width, XML and URL escaping, the date and
 * time texts of the message lists, input checks, token lists and a few drawing helpers.
 */
public class TextUtil {

    /** appended to a text that had to be shortened */
    private static final String ELLIPSIS = "...";

    /** characters that no room name, file name or contact id may contain (besides whitespace) */
    private static final String FORBIDDEN_CHARS = "'\"&/:<>@";

    /**
     * Upper-case hex digits for the %XX escapes of encodePhone, indexed by a value from 0 to 15.
     */
    private static final String HEX = "0123456789ABCDEF";

    // ---------------------------------------------------------------------------------------
    // Fitting and wrapping

    /**
     * Fits a text into one line of the given width. A text that is too wide is cut and ends with
     * "...". For example "Choose contacts" at a width for 10 characters gives "Choose ...".
     * A null text gives an empty string.
     */
    public static String formatTitle(Font font, int width, String text) {
        if (text == null) {
            return "";
        }
        if (font == null || font.stringWidth(text) <= width) {
            return text;
        }
        // Width left for the text once the ellipsis is reserved; negative when the width is
        // narrower than "..." itself.
        int room = width - font.stringWidth(ELLIPSIS);
        int end = 0;
        int used = 0;
        // Takes characters while they still fit, so end is the number of characters kept.
        while (end < text.length()) {
            int w = font.charWidth(text.charAt(end));
            if (used + w > room) {
                break;
            }
            used += w;
            end++;
        }
        // Checked after the loop: with a negative room the loop stops at once and end stays 0.
        if (room < 0) {
            // not even the ellipsis fits
            return "";
        }
        // trim drops spaces at both ends of the kept part, so no space is left before the
        // ellipsis.
        return text.substring(0, end).trim() + ELLIPSIS;
    }

    /**
     * Breaks a text into lines. The first line may be firstWidth pixels wide, the following ones
     * width pixels. A newline always starts a new line. With atWords the lines break at the last
     * space that fits (a word longer than the line is still cut); otherwise a line is filled up to
     * the last character that fits. A null or empty text gives no lines.
     */
    public static String[] wrapLines(String text, Font font, int firstWidth, int width, boolean atWords) {
        Vector lines = new Vector();
        if (text != null) {
            int len = text.length();
            // Only the first line uses firstWidth; every later line uses width (set at the end of
            // the loop).
            int lineWidth = firstWidth;
            int start = 0;
            while (start < len) {
                int end = start;
                int lastSpace = -1;
                int used = 0;
                while (end < len) {
                    char c = text.charAt(end);
                    if (c == '\n') {
                        break;
                    }
                    // A '\r' takes no room and is removed from the finished line by stripReturns.
                    int w = (c == '\r') ? 0 : font.charWidth(c);
                    if (c == ' ') {
                        // a space may break the line even where it does not fit itself
                        lastSpace = end;
                    }
                    // end > start makes every line take at least one character, so a character
                    // wider than the line still moves on and the loop cannot stall.
                    if (used + w > lineWidth && end > start) {
                        break;
                    }
                    used += w;
                    end++;
                }
                // The text end or a newline closes the line; start = end + 1 consumes the newline,
                // so "a\n\nb" gives "a", "" and "b", and a final newline adds no empty line.
                if (end >= len || text.charAt(end) == '\n') {
                    lines.addElement(stripReturns(text.substring(start, end)));
                    start = end + 1;
                } else if (atWords && lastSpace > start) {
                    lines.addElement(stripReturns(text.substring(start, lastSpace)));
                    start = lastSpace + 1;
                } else {
                    // Cut where the width ran out; the character that did not fit starts the next
                    // line.
                    lines.addElement(stripReturns(text.substring(start, end)));
                    start = end;
                }
                if (atWords) {
                    // a line broken at a word does not start with the spaces between the words
                    while (start < len && text.charAt(start) == ' ') {
                        start++;
                    }
                }
                lineWidth = width;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Removes every '\r' from a line; a line without one is returned as it is, with no copy.
     */
    private static String stripReturns(String line) {
        if (line.indexOf('\r') == -1) {
            return line;
        }
        StringBuffer sb = new StringBuffer(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c != '\r') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Escaping

    /**
     * URL-encodes a phone number for a query string: letters, digits and "-_.*" stay, everything
     * else (for example the leading "+") becomes %XX of its UTF-8 bytes. "+49 170" gives
     * "%2B49%20170".
     */
    public static String encodePhone(String phone) {
        if (phone == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = phone.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding only if UTF-8 is not supported.
            bytes = phone.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            // & 0xff turns the signed byte into 0-255, so a UTF-8 byte such as 0xC3 gives 195 and
            // not -61.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%');
                // High half, then low half: '+' is 43, 43 >> 4 = 2 and 43 & 0xf = 11, giving
                // "%2B"; a space (32) gives "%20".
                sb.append(HEX.charAt(b >> 4));
                sb.append(HEX.charAt(b & 0xf));
            }
        }
        return sb.toString();
    }

    /**
     * Trims a text and turns every run of whitespace into one space; null gives "".
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                // Only space, tab, newline and return count. A pending space is written only
                // before a following word, so leading and trailing whitespace both vanish.
                space = sb.length() > 0;
            } else {
                if (space) {
                    sb.append(' ');
                    space = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Dates and times

    /**
     * The date of a point in time as shown in the lists, in local time: "dd-MM-yyyy".
     */
    public static String formatDate(long millis) {
        // getInstance uses the default time zone, so the date is the local one.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        // Calendar.MONTH counts from 0, hence the + 1; the year is not padded.
        return twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "-" + twoDigits(cal.get(Calendar.MONTH) + 1)
                + "-" + cal.get(Calendar.YEAR);
    }

    /**
     * The time of a point in time as shown in the lists, in local time: "HH:mm".
     */
    public static String formatTime(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        return twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(cal.get(Calendar.MINUTE));
    }

    /**
     * A stored stamp in UTC, 24 characters: "yyyy-MM-ddTHH:mm:ss.SSSZ". dateFrom24/timeFrom24
     * read it back.
     */
    public static String formatTimestamp(long millis) {
        // GMT so the stored stamp does not depend on the device's time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(new Date(millis));
        int ms = cal.get(Calendar.MILLISECOND);
        return cal.get(Calendar.YEAR) + "-" + twoDigits(cal.get(Calendar.MONTH) + 1) + "-"
                + twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "T" + twoDigits(cal.get(Calendar.HOUR_OF_DAY))
                + ":" + twoDigits(cal.get(Calendar.MINUTE)) + ":" + twoDigits(cal.get(Calendar.SECOND)) + "."
                + (ms < 100 ? "0" : "") + twoDigits(ms) + "Z";
    }

    /**
     * The local date ("dd-MM-yyyy") of a 24-character UTC stamp "yyyy-MM-ddTHH:mm:ss.SSSZ". An
     * unreadable stamp is returned as it is.
     */
    public static String dateFrom24(String stamp) {
        long millis = millisFrom24(stamp);
        // -1 is the mark of an unreadable stamp from millisFrom24.
        return millis == -1 ? stamp : formatDate(millis);
    }

    /**
     * The local time ("HH:mm") of a 24-character UTC stamp; "" if it cannot be read.
     */
    public static String timeFrom24(String stamp) {
        long millis = millisFrom24(stamp);
        return millis == -1 ? "" : formatTime(millis);
    }

    /**
     * The local date of a UTC stamp in any of the usual XMPP forms ("20091021T12:34:56",
     * "2009-10-21T12:34:56Z", ...). An unreadable stamp is returned as it is.
     */
    public static String dateFromStamp(String stamp) {
        long millis = millisFromStamp(stamp);
        return millis == -1 ? stamp : formatDate(millis);
    }

    /**
     * The local time of a UTC stamp in any of the usual XMPP forms; "" if it cannot be read.
     */
    public static String timeFromStamp(String stamp) {
        long millis = millisFromStamp(stamp);
        return millis == -1 ? "" : formatTime(millis);
    }

    /**
     * Reads the list texts of formatDate and formatTime back: {day, month, year, hour, minute},
     * or null if either cannot be read.
     */
    public static int[] parseStamp(String date, String time) {
        // Exactly the lengths formatDate and formatTime give for a four-digit year.
        if (date == null || time == null || date.length() != 10 || time.length() != 5) {
            return null;
        }
        try {
            int[] fields = new int[5];
            // "dd-MM-yyyy" and "HH:mm" are read by position; the separators are skipped, not
            // checked, and the values are not range-checked.
            fields[0] = Integer.parseInt(date.substring(0, 2));
            fields[1] = Integer.parseInt(date.substring(3, 5));
            fields[2] = Integer.parseInt(date.substring(6, 10));
            fields[3] = Integer.parseInt(time.substring(0, 2));
            fields[4] = Integer.parseInt(time.substring(3, 5));
            return fields;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long millisFrom24(String stamp) {
        // 19 characters reach the seconds; the fraction and the "Z" are not read, so a stamp
        // without them is accepted too.
        if (stamp == null || stamp.length() < 19) {
            return -1;
        }
        try {
            // Positions in "2009-10-21T12:34:56.789Z": year 0-4, month 5-7, day 8-10, hour 11-13,
            // minute 14-16, second 17-19.
            return utcMillis(Integer.parseInt(stamp.substring(0, 4)), Integer.parseInt(stamp.substring(5, 7)),
                    Integer.parseInt(stamp.substring(8, 10)), Integer.parseInt(stamp.substring(11, 13)),
                    Integer.parseInt(stamp.substring(14, 16)), Integer.parseInt(stamp.substring(17, 19)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads the digits of a stamp in order, whatever separates them: year (4), month, day, hour,
     * minute and, if present, second (2 each). Anything after that (fractions, zone) is ignored.
     */
    private static long millisFromStamp(String stamp) {
        if (stamp == null) {
            return -1;
        }
        StringBuffer digits = new StringBuffer(20);
        // Stops at 14 digits, so the fraction and any zone offset are not read:
        // "2009-10-21T12:34:56.789+02:00" gives "20091021123456".
        for (int i = 0; i < stamp.length() && digits.length() < 14; i++) {
            char c = stamp.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        // 12 digits are the least that holds year, month, day, hour and minute; with only 12 the
        // second is 0.
        if (digits.length() < 12) {
            return -1;
        }
        String d = digits.toString();
        int second = d.length() >= 14 ? Integer.parseInt(d.substring(12, 14)) : 0;
        return utcMillis(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)),
                Integer.parseInt(d.substring(6, 8)), Integer.parseInt(d.substring(8, 10)),
                Integer.parseInt(d.substring(10, 12)), second);
    }

    private static long utcMillis(int year, int month, int day, int hour, int minute, int second) {
        // -1 tells the callers the stamp cannot be read.
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 59) {
            return -1;
        }
        // Fields are set in GMT, so the result is the UTC instant; formatDate and formatTime then
        // show it in local time.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // getInstance starts at the current time, so without this its milliseconds would remain in
        // the result.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    /**
     * Pads 0 to 9 with a leading zero: 7 gives "07"; 10 and above are unchanged, 123 stays "123".
     */
    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    // ---------------------------------------------------------------------------------------
    // Sizes

    /**
     * A byte count in kB with one decimal, for example 1536 gives "1.5" (the callers add " kB").
     */
    public static String formatSize(int bytes) {
        // A negative count is shown as "0.0".
        if (bytes < 0) {
            bytes = 0;
        }
        // + 512 rounds to the nearest tenth: 1536 bytes gives (15360 + 512) / 1024 = 15 tenths,
        // "1.5". The long keeps bytes * 10 from overflowing an int above about 214 million bytes.
        int tenths = (int) (((long) bytes * 10 + 512) / 1024);
        return (tenths / 10) + "." + (tenths % 10);
    }

    // ---------------------------------------------------------------------------------------
    // Input checks

    /** true for null or "" */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** true for null or a text of whitespace only */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * A name for a file or a chat room: not empty, with no whitespace and none of
     * ' " &amp; / : &lt; &gt; @.
     */
    public static boolean isValidFileName(String name) {
        if (isEmpty(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // c <= ' ' rejects the space and every control character, tab and newline included.
            if (c <= ' ' || FORBIDDEN_CHARS.indexOf(c) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A contact id as typed when adding a contact: like a file name, except that it may hold one
     * "@" before a domain ("ann@gmail.com"), which may be neither first nor last.
     */
    public static boolean isValidId(String id) {
        if (isEmpty(id)) {
            return false;
        }
        int at = id.indexOf('@');
        if (at != -1) {
            // Exactly one '@', neither first nor last; both sides must then pass as names of their
            // own.
            if (at == 0 || at == id.length() - 1 || id.indexOf('@', at + 1) != -1) {
                return false;
            }
            return isValidFileName(id.substring(0, at)) && isValidFileName(id.substring(at + 1));
        }
        return isValidFileName(id);
    }

    /**
     * A new user name: 3 to 32 characters, letters (a-z, A-Z), digits, "." "_" "-", starting with a
     * letter or digit.
     */
    public static boolean isValidUsername(String name) {
        if (name == null || name.length() < 3 || name.length() > 32) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean alnum = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || Character.isDigit(c);
            // At i == 0 only a letter or digit passes; after that '.', '_' and '-' are allowed
            // too.
            if (!alnum && (i == 0 || (c != '.' && c != '_' && c != '-'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An e-mail address: one "@" with a non-empty local part, a domain with a dot that is neither
     * first nor last, and no whitespace or , ; : &lt; &gt; " ' ( ) [ ] \.
     */
    public static boolean isValidEmail(String email) {
        if (isEmpty(email)) {
            return false;
        }
        int at = email.indexOf('@');
        // at < 1 rejects both a missing '@' (-1) and an empty local part (0).
        if (at < 1 || email.indexOf('@', at + 1) != -1) {
            return false;
        }
        String domain = email.substring(at + 1);
        int dot = domain.lastIndexOf('.');
        if (dot < 1 || dot == domain.length() - 1 || domain.startsWith(".") || domain.indexOf("..") != -1) {
            return false;
        }
        for (int i = 0; i < email.length(); i++) {
            char c = email.charAt(i);
            if (c <= ' ' || ",;:<>\"'()[]\\".indexOf(c) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A phone number in international form: "+" and then 6 to 15 digits, for example
     * "+491701234567".
     */
    public static boolean isValidPhone(String phone) {
        // Lengths 7 to 16 are the '+' plus 6 to 15 digits.
        if (phone == null || phone.length() < 7 || phone.length() > 16 || phone.charAt(0) != '+') {
            return false;
        }
        for (int i = 1; i < phone.length(); i++) {
            if (!Character.isDigit(phone.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A birthday given as day, month and year texts: numbers forming a real date (leap years
     * counted) from 1900 up to today's year.
     */
    public static boolean isValidDate(String day, String month, String year) {
        int d;
        int m;
        int y;
        try {
            d = Integer.parseInt(day);
            m = Integer.parseInt(month);
            y = Integer.parseInt(year);
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        // The upper limit follows the device clock's current year.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        if (y < 1900 || y > thisYear || m < 1 || m > 12 || d < 1) {
            return false;
        }
        int days = 31;
        if (m == 4 || m == 6 || m == 9 || m == 11) {
            days = 30;
        } else if (m == 2) {
            // Gregorian rule: 29-02-2000 is accepted, 29-02-1900 is not.
            boolean leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
            days = leap ? 29 : 28;
        }
        return d <= days;
    }

    /**
     * The TextField constraints of a phone number field.
     */
    public static int getPhoneNumberConstraints() {
        return TextField.PHONENUMBER;
    }

    // ---------------------------------------------------------------------------------------
    // Token lists (status text)

    /**
     * Adds a token to a list separated by sep unless it is already there: (" ", "a b", "c")
     * gives "a b c". A null or empty list gives the token alone.
     */
    public static String addToken(String sep, String list, String token) {
        // An empty token leaves the list as it is, null included.
        if (isEmpty(token)) {
            return list;
        }
        if (isEmpty(list)) {
            return token;
        }
        // Only a whole token counts: (" ", "ab c", "a") gives "ab c a".
        if (indexOfToken(sep, list, token) != -1) {
            return list;
        }
        return list + sep + token;
    }

    /**
     * Removes every occurrence of a token from a list separated by sep: (" ", "a b c", "b") gives
     * "a c".
     */
    public static String removeToken(String sep, String list, String token) {
        if (isEmpty(list) || isEmpty(token)) {
            return list;
        }
        int at;
        // Repeats until no whole match is left, so duplicates are removed too.
        while ((at = indexOfToken(sep, list, token)) != -1) {
            int end = at + token.length();
            if (end < list.length()) {
                // drop the token and the separator after it
                list = list.substring(0, at) + list.substring(end + sep.length());
            } else if (at > 0) {
                // the last token: drop the separator before it
                list = list.substring(0, at - sep.length());
            } else {
                // The list held only this token.
                list = "";
            }
        }
        return list;
    }

    private static int indexOfToken(String sep, String list, String token) {
        int from = 0;
        while (true) {
            int at = list.indexOf(token, from);
            if (at == -1) {
                return -1;
            }
            int end = at + token.length();
            // A match counts only at the start of the list or right after a separator, and only at
            // the end or right before one.
            boolean startOk = at == 0 || (at >= sep.length() && list.startsWith(sep, at - sep.length()));
            boolean endOk = end == list.length() || list.startsWith(sep, end);
            if (startOk && endOk) {
                return at;
            }
            // from = at + 1 still finds a later match that overlaps a rejected one: "aa" in "aaa
            // aa" is found at 4.
            from = at + 1;
        }
    }

    /**
     * True if the running version is newer than the stored one. Versions are compared number by
     * number ("0.9.10" is newer than "0.9.4"); a missing stored version counts as older.
     */
    public static boolean isNewVersion(String current, String stored) {
        if (isEmpty(current)) {
            return false;
        }
        if (isEmpty(stored)) {
            return true;
        }
        int i = 0;
        int j = 0;
        // Runs until both texts are used up; a number missing from one side counts as 0, so "1.0"
        // and "1" are equal and the result is false.
        while (i < current.length() || j < stored.length()) {
            int a = 0;
            while (i < current.length() && current.charAt(i) != '.') {
                char c = current.charAt(i++);
                // Non-digits inside a number are skipped: "0b" reads as 0.
                if (Character.isDigit(c)) {
                    a = a * 10 + (c - '0');
                }
            }
            int b = 0;
            while (j < stored.length() && stored.charAt(j) != '.') {
                char c = stored.charAt(j++);
                if (Character.isDigit(c)) {
                    b = b * 10 + (c - '0');
                }
            }
            // The first differing number decides: 10 > 4 makes "0.9.10" newer than "0.9.4".
            if (a != b) {
                return a > b;
            }
            // Steps over the dot that ended each number.
            i++;
            j++;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Contacts

    /**
     * The contacts of a list (Contact2 entries; other entries are skipped) that pass the checks:
     * with online only those that are online; with features only those offering at least one of
     * them, counting only available resources if availableOnly, else any known resource. Never
     * null.
     */
    public static Vector filterContacts(Vector contacts, boolean online, String[] features, boolean availableOnly) {
        Vector result = new Vector();
        if (contacts == null) {
            return result;
        }
        for (int i = 0; i < contacts.size(); i++) {
            Object o = contacts.elementAt(i);
            // Other kinds of entries in the list are skipped.
            if (!(o instanceof Contact2)) {
                continue;
            }
            Contact2 c = (Contact2) o;
            if (online && !c.isOnline()) {
                continue;
            }
            // Null features means no feature check.
            if (features != null && !supportsAny(c, features, availableOnly)) {
                continue;
            }
            result.addElement(c);
        }
        return result;
    }

    /**
     * True as soon as one feature is offered. With availableOnly the contact's hasCapability is
     * asked; otherwise every ContactLocation from getLocations.
     */
    private static boolean supportsAny(Contact2 c, String[] features, boolean availableOnly) {
        for (int j = 0; j < features.length; j++) {
            // Null entries in the feature list are skipped.
            if (features[j] == null) {
                continue;
            }
            if (availableOnly) {
                if (c.hasCapability(features[j])) {
                    return true;
                }
            } else {
                Vector locations = c.getLocations();
                for (int i = 0; locations != null && i < locations.size(); i++) {
                    if (((ContactLocation) locations.elementAt(i)).supports(features[j])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Drawing

    /**
     * A grey copy of an image (for the networks that are not registered); transparency is kept.
     * Null gives null.
     */
    public static Image toGrayscale(Image image) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            // Weights of 30, 59 and 11 per hundred: pure red (255) gives 76, pure green 150 and
            // pure blue 28.
            int grey = (r * 30 + g * 59 + b * 11) / 100;
            // The alpha byte is kept as it was; only the colour bytes are replaced.
            rgb[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
        }
        // true makes the new image use the kept alpha values.
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * A filled triangle in the current colour (the scroll arrows of the popups).
     */
    public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
