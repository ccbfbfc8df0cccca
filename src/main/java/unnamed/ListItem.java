/*
 * Holds the data of one list row and turns raw rows into display-ready ones. Every constructor
 * funnels into the five-argument one, which replaces null strings with "" and splits the raw stamp
 * into date and time text, using the current time when no stamp is given. Static helpers copy rows
 * between vectors, turn contacts into category 5 rows and sort rows newest first with compareTo,
 * which compares the parsed date and time parts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class ListItem {
   public int id;

   public int kind;

   public String title;

   public String jid;

   public String rawStamp;

   public long fileSize;

   public String datePart;

   public String timePart;

   public String extra;

   /** File id of an incoming file or voice mail (store types 6 and 7). */
   public String fileName;

   public boolean read;

   public int count;

   public int category;

   /**
    * Defaults are set first so that null arguments leave empty strings rather than nulls.
    */
   public ListItem(int id, String jid, String title, String rawStamp, boolean read) {
      this.id = 0;
      this.title = "";
      this.jid = "";
      this.rawStamp = "";
      this.datePart = "";
      this.timePart = "";
      this.extra = "";
      this.fileName = "";
      this.read = false;
      this.count = 1;
      this.kind = 4;
      // A category matching no branch in ConversationList.onKey, so such items do
      // nothing on FIRE.
      this.category = -1;

      this.id = id;
      if (jid != null) {
         this.jid = jid;
      } /* if */

      if (title != null) {
         this.title = title;
      } /* if */

      if (rawStamp != null && rawStamp.length() > 0) {
         this.rawStamp = rawStamp;

         // A 24-character stamp is split by the ...From24 helpers; any other non-empty length goes
         // to the ...FromStamp helpers.
         if (rawStamp.length() == 24) {
            this.datePart = TextUtil.dateFrom24(rawStamp);
            this.timePart = TextUtil.timeFrom24(rawStamp);
         }
         else {
            this.datePart = TextUtil.dateFromStamp(rawStamp);
            this.timePart = TextUtil.timeFromStamp(rawStamp);
         } /* if */
      }
      else {
         this.datePart = TextUtil.formatDate(System.currentTimeMillis());
         this.timePart = TextUtil.formatTime(System.currentTimeMillis());
      } /* if */

      this.read = read;
   } /* ListItem */

   public ListItem(int id, String jid, String title, String rawStamp, String extra, boolean read) {
      this(id, jid, title, rawStamp, read);
      // extra is stored as given, so a null argument here replaces the "" default.
      this.extra = extra;
   } /* ListItem */

   public ListItem(int id, String jid, String title, String rawStamp, boolean read, int count) {
      this(id, jid, title, rawStamp, read);
      this.count = count;
   } /* ListItem */

   public ListItem(int id, String jid, String title, String rawStamp, String extra, boolean read, int count) {
      this(id, jid, title, rawStamp, extra, read);
      this.count = count;
   } /* ListItem */

   /**
    * Copies references only; dst must be non-null whenever src is non-null, and a null src adds
    * nothing.
    */
   public static void addAllTo(Vector src, Vector dst) {
      ListItem item;

      if (src != null) {
         int j = 0;

         for (j = 0; j < src.size(); j++) {
            item = (ListItem)src.elementAt(j);
            dst.addElement(item);
         } /* for */
      } /* if */
   } /* addAllTo */

   /**
    * Each contact becomes an unread category 5 row with id 0 and the current time as its stamp.
    */
   public static Vector toItems(Vector contacts) {
      Vector items = new Vector();

      if (contacts != null) {
         for (int j = 0; j < contacts.size(); j++) {
            Contact2 contact = (Contact2)contacts.elementAt(j);
            ListItem item = new ListItem(0, contact.jid, contact.name, null, false);
            item.category = 5;
            items.addElement(item);
         } /* for */
      } /* if */

      return items;
   } /* toItems */

   /**
    * Insertion sort, newest first: each item goes before the first sorted item it compares greater
    * than or equal to, e.g. dates A(1st), B(3rd), C(2nd) give [A], then [B, A], then [B, C, A].
    * Returns null, not an empty vector, for null or empty input.
    */
   public static Vector sortChronologically(Vector unsorted) {
      Vector sorted = null;

      int unsortedCount = 0;

      if (unsorted != null) {
         unsortedCount = unsorted.size();
      } /* if */

      if (unsorted != null && unsortedCount > 0) {
         sorted = new Vector(unsortedCount);

         Enumeration en = unsorted.elements();

         for (int i = 0; i < unsortedCount; i++) {
            boolean inserted = false;

            ListItem item = (ListItem)en.nextElement();
            if (sorted.size() == 0) {
               sorted.addElement(item);
            }
            else {
               int len = sorted.size();

               for (int j = 0; j < len; j++) {
                  int cmp = item.compareTo((ListItem)sorted.elementAt(j));
                  if (cmp >= 0) { // newer or equal items go first
                     sorted.insertElementAt(item, j);
                     inserted = true;
                     break;
                  } /* if */
               } /* for */

               // place at end
               if (inserted == false) {
                  sorted.addElement(item);
               } /* if */
            } /* if */
         } /* for */
      } /* if */

      return sorted;
   } /* sortChronologically */

   public int compareTo(ListItem other) {
      int timeStamp[] = null;
      int otherTimeStamp[] = null;

      // If either stamp fails to parse, the method returns 0, so sortChronologically puts such an
      // item at the front.
      timeStamp = TextUtil.parseStamp(this.datePart, this.timePart);
      otherTimeStamp = TextUtil.parseStamp(other.datePart, other.timePart);

      if (timeStamp != null && otherTimeStamp != null) {
         // Parsed fields are compared in the order 2, 1, 0, 3, 4; the first difference decides.
         if (timeStamp[2] < otherTimeStamp[2]) {
            return -1;
         }

         if (timeStamp[2] > otherTimeStamp[2]) {
            return 1;
         } /* if */

         if (timeStamp[1] < otherTimeStamp[1]) {
            return -1;
         }

         if (timeStamp[1] > otherTimeStamp[1]) {
            return 1;
         } /* if */


         if (timeStamp[0] < otherTimeStamp[0]) {
            return -1;
         }

         if (timeStamp[0] > otherTimeStamp[0]) {
            return 1;
         } /* if */

         if (timeStamp[3] < otherTimeStamp[3]) {
            return -1;
         }

         if (timeStamp[3] > otherTimeStamp[3]) {
            return 1;
         } /* if */

         if (timeStamp[4] < otherTimeStamp[4]) {
            return -1;
         }

         if (timeStamp[4] > otherTimeStamp[4]) {
            return 1;
         } /* if */
      } /* if */

      return 0;
   } /* compareTo */

   /**
    * Only contact rows (category 5) are not actionable.
    */
   public boolean isActionable() {
      if (this.category == 5) {
         return false;
      } /* if */

      return true;
   } /* isActionable */
} // unnamed.ListItem
