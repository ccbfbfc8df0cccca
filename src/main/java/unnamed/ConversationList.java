/*
 * Draws and drives a vertically scrolling list of ListItem rows, each with an icon, a title line
 * and a date/time line. setItems installs the rows and resets the scroll. onKey moves the
 * selection, keeps the selected row inside the viewport and, on FIRE, marks rows read and opens
 * the matching screen through the app. paint walks every row but draws only those that overlap the
 * viewport. selectedIndex, offsetY and totalHeight are shared between these three methods. Icons
 * are loaded lazily and cached in fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list of ListItem rows. totalHeight holds the total content height and offsetY the
 * vertical scroll offset, which is 0 or negative (the FormItem scroll pair).
 */
public class ConversationList extends FormItem {
   /**
    * Bold font for unread titles; readFont, a plain font, is used for titles once a row is read.
    */
   private Font itemFont;

   private Font subFont;

   private Font readFont;

   /**
    * Vector of ListItem; null until setItems is called, and onKey's UP/DOWN branches index it
    * without a null check.
    */
   private Vector items;

   private Image messageIcon;

   private Image callIcon;

   private Image onlineIcon;

   private Image newIcon;
   private Image voicemailIcon;
   private Image fileIcon;
   private Image buzzIcon;

   /**
    * Height of the visible viewport in pixels; also what getHeight reports, so layout sees the
    * viewport, not the content height.
    */
   private int viewHeight;

   /**
    * -1 until setItems receives a non-empty list; paint highlights the row with this index.
    */
   private int selectedIndex;

   /**
    * Height of a row's title band; the date line is drawn below it.
    */
   private int headerHeight;

   /**
    * Fixed height of every row; totalHeight and all scroll steps are multiples or clamps of this
    * value.
    */
   private int rowHeight;

   private int titleBaseline;

   private int subBaseline;

   private int mode;

   public ConversationList(int width, int height, BaseScreen app, int mode) {
      super(0, 20, 0, 0, 0, 0, app);
      this.selectedIndex = -1;
      this.messageIcon = null;
      this.callIcon = null;
      this.onlineIcon = null;
      this.newIcon = null;
      this.voicemailIcon = null;
      this.fileIcon = null;
      this.buzzIcon = null;

      // The width argument is stored in itemWidth, which paint uses as the highlight width.
      this.itemWidth = width;
      this.preferredWidth = this.itemWidth;
      this.clampWidth();
      this.viewHeight = height;
      this.mode = mode;
      // The message image is loaded only to size the title band here; iconFor loads and caches it
      // again on first paint.
      Image img = this.app.getFileUtils().getImage("message");

      this.readFont = FileUtils.createFont(FileUtils.defaultFace());
      this.itemFont = FileUtils.createBoldFont(FileUtils.defaultFace());
      this.subFont = FileUtils.createFont(FileUtils.defaultFace());

      this.titleBaseline = FileUtils.getBaseline(this.itemFont);
      this.subBaseline = FileUtils.getBaseline(this.subFont);

      if (img != null) {
         this.headerHeight = img.getHeight() + 4;
      } /* if */

      // Keeps the title band at least as tall as the title font, e.g. a 16 px image gives 20, and
      // a 14 px font does not change it; with no image it is 0, so it becomes 14 + 4 = 18.
      if (this.headerHeight < this.itemFont.getHeight()) {
         this.headerHeight = this.itemFont.getHeight() + 4;
      } /* if */

      // Title band plus 4 px gap plus the date line, e.g. 20 + 4 + 12 = 36 px per row.
      this.rowHeight = this.headerHeight + 4 + this.subFont.getHeight();
   } /* ConversationList */

   public void setItems(Vector items) {
      this.items = items;

      // A non-empty list resets selection and scroll to the top; an empty list only zeroes
      // totalHeight and leaves selectedIndex and offsetY as they were, and a null list changes
      // nothing but still repaints.
      if (this.items != null && this.items.size() > 0) {
         this.totalHeight = this.items.size() * this.rowHeight;
         this.selectedIndex = 0;
         this.offsetY = 0;
      }
      else if (this.items != null && this.items.size() == 0) {
         this.totalHeight = 0;
      } /* if */

      this.repaintScreen();
   } /* setItems */

   /**
    * True only when the whole row lies inside the viewport; a row cut off at either edge counts as
    * hidden and triggers a scroll.
    */
   private boolean isRowVisible(int i) {
      int y = this.offsetY + i * this.rowHeight;

      return (y >= 0 && y + this.rowHeight <= this.viewHeight);
   } /* isRowVisible */

   public int getSelectedIndex() {
      return this.selectedIndex;
   } /* getSelectedIndex */

   /**
    * Returns true only for handled UP/DOWN moves; FIRE always returns false, even after opening a
    * screen.
    */
   public boolean onKey(int keyCode, int gameAction) {
      int updatePxl = this.rowHeight;
      // The digit keys 8, 2 and 5, which some devices map to DOWN, UP and FIRE, are not treated as
      // navigation.
      if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
         int i = this.selectedIndex + 1;
         if (i < this.items.size()) {
            this.selectedIndex++;
            // scroll
            if (!isRowVisible(i)) {
               // Pixels still hidden below the viewport; the step is clamped to it so the last row
               // ends flush with the bottom, e.g. totalHeight 180, viewHeight 100, offsetY -72
               // gives delta 8, so offsetY becomes -80, not -108.
               int delta = this.totalHeight - (-this.offsetY + viewHeight);
               if (updatePxl > delta) {
                  updatePxl = delta;
               } /* if */
               this.offsetY -= updatePxl;
            } /* if */
         }
         else {
            // Moving down past the last row wraps to the first one and scrolls back to the top.
            this.offsetY = 0;
            this.selectedIndex = 0;
         } /* if */

         return true;
      }
      else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
         int up = this.selectedIndex - 1;
         if (up >= 0) {
            this.selectedIndex--;
            // scroll
            if (!isRowVisible(up)) {
               // Pixels hidden above the viewport; clamping to it keeps offsetY from rising above
               // 0.
               int delta = -this.offsetY;

               if (updatePxl > delta) {
                  updatePxl = delta;
               } /* if */

               this.offsetY += updatePxl;
            } /* if */
         }
         else {
            // Moving up from the first row wraps to the last and scrolls so the content bottom
            // meets the viewport bottom, e.g. 100 - 180 = -80; a list shorter than the viewport
            // gives a positive value, clamped to 0.
            this.offsetY = this.viewHeight - totalHeight;

            if (offsetY > 0) {
               offsetY = 0;
            } /* if */

            this.selectedIndex = this.items.size() - 1;
         } /* if */

         return true;
      } /* if */

      // Items selected by FIRE are assumed non-null here and selectedIndex is taken to be a valid
      // index, which setItems guarantees for a non-empty list.
      if (gameAction == Canvas.FIRE && (keyCode != Canvas.KEY_NUM5)) {
         if (this.items != null && this.items.size() > 0) {
            ListItem li = (ListItem)this.items.elementAt(this.selectedIndex);

            if (li.isActionable()) {
               // message
               if (li.category == 1) {
                  // Read state is written both to LocalStore and to the in-memory item, so the
                  // next paint drops the new-icon marker without reloading the list.
                  if (li.read == false) {
                     LocalStore.setMessageRead(li.category, li.id, true);
                     li.read = true;
                     repaintScreen();
                  } /* if */
                  this.app.showAccountIndexScreen(li.category, li, this.mode);
               }
               else if (li.category == 3 && li.read == false) {
                  Contact2 contact = this.app.findContact(li.jid);
                  String s = LocalStore.getMessageText(LocalStore.MESSAGES_BUZZLOG, li.id);
                  this.app.showProgress(li.kind, contact, s, this.app);
                  this.app.getServiceConnection().acknowledgeBuzz(li.extra);

                  LocalStore.setMessageRead(li.category, li.id, true);
                  li.read = true;
                  repaintScreen();
               }
               else if (li.category == 3 && li.read == true) {
                  this.app.showAccountIndexScreen(li.category, li, this.mode);
               }
               else if (li.category == 2) {
                  this.app.showAccountIndexScreen(li.category, li, this.mode);
               }
               else if (li.category == 6) {
                  // Category 6 is marked read without a repaint, since the detail screen is shown
                  // straight away.
                  FileItem fi = FileItem.fromListItem(li);
                  LocalStore.setMessageRead(li.category, li.id, true);
                  li.read = true;
                  this.app.showDetailIndexScreen(5, fi, this.mode);
               }
               else if (li.category == 4) {
                  if (li.read == false) {
                     LocalStore.setMessageRead(li.category, li.id, true);

                     li.read = true;
                     this.repaintScreen();
                  } /* if */
                  
                  this.app.showAccountIndexScreen(li.category, li, this.mode);
               }
               else if (li.category == 7) {
                  if (li.read == false) {
                     LocalStore.setMessageRead(li.category, li.id, true);

                     li.read = true;
                     this.repaintScreen();
                  } /* if */

                  this.app.showAccountIndexScreen(li.category, li, this.mode);
                  
               } /* if */

               // Actionable rows of any other category, including the -1 default, fall through
               // every branch and do nothing.
               return false;
            }
            else {
               // Non-actionable rows (category 5) act only in mode 5: a Contact2 is built from the
               // row's jid and the current screen is saved as the deferred screen before the
               // contact screen opens.
               if (showsContactRequests()) {
                  Contact2 contact = new Contact2(li.jid, null, null, null, 8, null);
                  this.app.setDeferredScreen(QuabedorController.getCurrentScreen());
                  this.app.showContactIndexScreen(1, contact, this.mode);
               }
            }
            /* if */

            return false;
         } /* if */
      } /* if */

      return false;
   } // onKey

   public void paint(Graphics g) {
      if (this.items != null && this.items.size() > 0) {
         // idx is the screen y of row j; it starts at the list top shifted by the scroll offset
         // and grows by rowHeight each pass, so it must advance even for rows that are skipped.
         int idx = this.y + this.offsetY;

         int l = this.items.size();

         for (int j = 0; j < l; j++) {
            // Draws any row that overlaps the viewport, including partly visible ones at the
            // edges.
            if (!(idx + this.rowHeight <= this.y || idx >= this.y + this.viewHeight)) {
               if (j == this.selectedIndex) {
                  if (this.pressed) {
                     g.setColor(3368601); // darkish
                  }
                  else {
                     g.setColor(6724044); // grayish
                  } /* if */
                  g.fillRect(this.x + 1, idx + 1, this.itemWidth - 2, this.rowHeight - 2);
               } /* if */

               ListItem li = (ListItem)this.items.elementAt(j);
               Image fg = iconFor(li.category);
               // The overlay is anchored at the icon's bottom-right corner, so it sits over the
               // icon's lower-right area.
               Image over = overlayIconFor(li.category);

               if (fg != null) {
                  g.drawImage(fg, this.x + 2, idx + (this.rowHeight - fg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                  if (over != null) {
                     g.drawImage(over, this.x + 2 + fg.getWidth(), idx + (this.rowHeight - fg.getHeight()) / 2 + fg.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                  } /* if */
               } /* if */

               // The unread marker is drawn over the top-left of the category icon.
               if (!li.read) {
                  g.drawImage(newIcon(), this.x + 2, idx + (this.rowHeight - fg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
               } /* if */


               // The selected row's text uses a different colour from the 0 used for the other
               // rows, to stand out against the highlight.
               if (j == this.selectedIndex) {
                  g.setColor(16777215);
               }
               else {
                  g.setColor(0);
               } /* if */

               // Text starts 4 px after the icon, or 4 px from the row start when there is no
               // icon.
               int xTextOffset = 4;
               if (fg != null) {
                  xTextOffset = fg.getWidth() + 4;
               } /* if */


               Font f = this.itemFont;

               if (li.read) {
                  f = this.readFont;
                  g.setFont(this.readFont);
               } /* if */

               g.setFont(f);

               String title = li.title;
               // Category 4 rows with several entries show the count, e.g. a title with count 3
               // becomes "title (3)".
               if (li.category == 4 && li.count > 1) {
                  title += " (" + li.count + ")";
               } /* if */
               // formatTitle receives the font and the width left after the icon so the title fits
               // the row.
               g.drawString(TextUtil.formatTitle(f, this.itemWidth - xTextOffset, title), this.x + 2 + xTextOffset, idx + this.titleBaseline + 2, Graphics.BASELINE | Graphics.LEFT); // title



               g.setFont(this.subFont);
               // The date line's baseline is measured from the row top, below the title band.
               int datePartY = this.headerHeight + this.subBaseline + 1;

               // Category 5 rows, built from contacts, have no date line.
               if (li.category != 5) {
                  String stamp = li.datePart + " " + li.timePart;
                  g.drawString(
                          TextUtil.formatTitle(this.subFont, this.itemWidth - xTextOffset, stamp),
                          this.x + 2 + xTextOffset, idx + datePartY,
                          Graphics.BASELINE | Graphics.LEFT);
               } /* if */
            } // item
            idx += this.rowHeight;
         }
      } /* if */
   } /* paint */

   public boolean isSelectable() {
      return false;
   } /* isSelectable */

   public int getHeight() {
      return this.viewHeight;
   } /* getHeight */

   /**
    * True only for mode 5, which enables the contact branch of FIRE.
    */
   public boolean showsContactRequests() {
      if (this.mode == 5) {
         return true;
      }
      return false;
   } /* showsContactRequests */

   /**
    * Each icon is fetched from FileUtils once and then served from its field; categories not
    * listed, such as the -1 default, get the message icon.
    */
   private Image iconFor(int category) {
      switch (category) {
      case 1:
      case 2:
      case 3:
      case 6:
      case 7:
         if (this.messageIcon == null) {
            this.messageIcon = this.app.getFileUtils().getImage("message");
         } /* if */
         return this.messageIcon;
      case 4:
         if (this.callIcon == null) {
            this.callIcon = this.app.getFileUtils().getImage("call");
         } /* if */
         return this.callIcon;

      case 5:
         if (this.onlineIcon == null) {
            this.onlineIcon = this.app.getFileUtils().getImage("nimbuzzonline");
         } /* if */
         return this.onlineIcon;
      } // switch

      if (this.messageIcon == null) {
         this.messageIcon = this.app.getFileUtils().getImage("message");
      } /* if */

      return this.messageIcon;
   } /* iconFor */


   // for unread messages
   private Image newIcon() {
      if (this.newIcon == null) {
         this.newIcon = this.app.getFileUtils().getImage("new");
      } /* if */
      return this.newIcon;
   } /* newIcon */

   // overlay for buzz, file and voicemail
   private Image overlayIconFor(int category) {
      // Only categories 3, 6 and 7 have an overlay; any other category returns null and paint
      // draws just the base icon.
      switch (category) {
      case 3: // buzz
         if (this.buzzIcon == null) {
            this.buzzIcon = this.app.getFileUtils().getImage("notificationbuzz");
         } /* if */
         return this.buzzIcon;
      case 6: // file
         if (this.fileIcon == null) {
            this.fileIcon = this.app.getFileUtils().getImage("notificationfile");
         } /* if */
         return this.fileIcon;
      case 7: // voicemail
         if (this.voicemailIcon == null) {
            this.voicemailIcon = this.app.getFileUtils().getImage("notificationvoicemail");
         } /* if */
         return this.voicemailIcon;
      default:
         break;
      } /* switch */
      return null;
   } /* overlayIconFor */
} // ConversationList
