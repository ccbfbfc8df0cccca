/*
 * Shows one modal notice screen whose layout, soft keys, timeout and key actions all depend on the
 * integer kind passed to a constructor. A caller constructs it, and build then adds the items for
 * that kind, sets the soft keys and starts any timeout timer. After that, key presses come in
 * through onLeftKey, onRightKey, onFire and onCommand, which either call the controller directly
 * or pass the kind to the ScreenListener. The scroll-bar overrides read their geometry from the
 * single scrolling text box, when there is one, so the bar tracks that box and not the screen. The
 * static access methods let TimeoutTask read the kind, box, controller and listener when the timer
 * fires.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One dialog class serves many notices, chosen by the integer kind. The kind decides the layout
 * built in build, the soft keys set in setSoftKeys, the timeout set in scheduleTimeout, and
 * what each soft key does. Keep these four switches in step when a kind is added or changed.
 */
public class NotificationScreen extends BaseScreen {
    /**
     * Selects every branch in build, setSoftKeys, scheduleTimeout and the key handlers. It is not
     * fixed: onRightKey changes kind 32 into 39 on the same instance.
     */
    private int kind;
    /**
     * Dereferenced without a null check for kinds 4 to 6, 15, 17 and 35, so those kinds need a
     * contact. Kinds 36, 37, 54 and 55 fall back to "Group" when it is null.
     */
    private Contact2 contact;
    /**
     * Never null after construction, because a null argument is stored as an empty string.
     */
    protected String text;
    /**
     * Receives onLeftSelected and onRightSelected with the kind for the kinds that do not call the
     * controller themselves. Every call site checks it for null.
     */
    private ScreenListener listener;
    private WrappedTextItem textPanel;
    /**
     * Holds only the second wrapped text item added for call kinds, because build assigns it
     * twice.
     */
    private WrappedTextItem promptPanel;
    /**
     * These check boxes are static, so each build of kinds 8 to 10 or of the call kinds replaces
     * the instances that every NotificationScreen sees. onFire compares the focused item against
     * these exact objects.
     */
    private static CheckBoxItem socketOption;
    private static CheckBoxItem httpOption;
    private static CheckBoxItem webOption;
    private static CheckBoxItem rememberChoice;
    /**
     * Read by saveDontShowSetting, so it must have been created by a build of kind 36, 37, 54 or
     * 55 before a left or right key on those kinds.
     */
    private static CheckBoxItem dontShowAgain;
    /**
     * Created only by scheduleTimeout and only for kinds with a non-zero delay, so it stays null
     * for most kinds.
     */
    protected Timer timer;
    /**
     * Main scrolling box for most kinds. It stays null for kinds 8 to 10 and the call kinds, and
     * the scroll overrides then fall back to the base class.
     */
    private ScrollableTextBox alert;
    private String title;
    /**
     * Set only by the list constructor and used only by kinds 1, 16 and 38, which show the entries
     * instead of text.
     */
    private String[] items;
    /**
     * Created only for kind 51. getProgress reads it directly, while setProgress goes through the
     * box footer.
     */
    private ProgressBar progressBar;

    /**
     * Stores a null text argument as "" so that later string building never sees null.
     */
    public NotificationScreen(int kind, Contact2 contact, String text, ScreenListener listener) {
        this.kind = kind;
        this.contact = contact;
        if (text != null)
            this.text = text;
        else
            this.text = "";
        this.listener = listener;
    }

    /**
     * Delegates to the basic constructor and then keeps the caller's title, which build uses
     * unless it is the default.
     */
    public NotificationScreen(int kind, Contact2 contact, String title, String text, ScreenListener listener) {
        this(kind, contact, text, listener);
        this.listener = listener;
        this.title = title;
    }

    /**
     * Passes null text and a null contact, so text becomes "" and only items carry the content.
     */
    public NotificationScreen(int kind, String title, String[] items, ScreenListener listener) {
        this(kind, null, title, (String) null, listener);
        this.items = items;
    }

    /**
     * Cancels the timer so a pending TimeoutTask does not run after the screen is closed, then
     * stops the box's scrolling.
     */
    public void close() {
        cancelTimeout();
        if (alert != null)
            alert.stopScroll(true);
    }

    /**
     * Adds the items for the current kind, then sets soft keys and starts the timeout. The timeout
     * is scheduled last, so the countdown starts only once the layout exists.
     */
    public void build() {
        // A missing title becomes the app-name default, which the wait kinds below treat as "no
        // title given".
        if (title == null)
            title = "Talkwave";
        // Vertical space for the box, which is placed at offset 2,2. Kinds with an icon label
        // subtract the label height from this value.
        int i = height - 4;
        switch (kind) {
            case 1:
            case 16:
            case 38:
                // Only the default title is replaced. A title passed in the constructor or through
                // setTitle before build is kept. Kind 16 gets "Disconnecting...", and the other
                // wait kinds get "Please wait...".
                if (title == null || title.equals("Talkwave")) {
                    title = "Please wait...";
                    if (kind == 16)
                        title = "Disconnecting...";
                }
                // The list constructor supplies items, so the box shows the entries. Otherwise it
                // shows text, which may be the empty string.
                if (items != null)
                    alert = (new ScrollableTextBox
                            (true, 2, 2, this, getContentWidth() - 5, i,
                             font, items, null, null, true, title));
                else
                    alert = (new ScrollableTextBox
                            (true, 2, 2, this, getContentWidth() - 5, i,
                             font, text, (Image) null, true, true,
                             null, true, title));
                addItem(alert);
                break;
            case 4:
            case 5:
            case 6: {
                // Shared by kinds 4 to 6 and built as name, " says:", two newlines, then text. A
                // contact named X sending "hi" gives "X says:\n\nhi".
                String buzzText
                        = new StringBuffer().append("").append(contact.name).append
                        (" says:").append("\n").append("\n").append(text).toString();
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, buzzText, (Image) null, false, true,
                         null, false, "Buzz"));
                addItem(alert);
                break;
            }
            case 8:
            case 9:
            case 10: {
                String message;
                String firstOption;
                String secondOption;
                // Kinds 9 and 10 report which transport failed and offer a retry of it. Kind 8 is
                // the neutral first choice. The item order is socket, then HTTP, then web, and
                // onFire relies on these exact item instances.
                if (kind == 9) {
                    message = "Urgh, the socket connection failed!";
                    firstOption = "Retry socket connection";
                    secondOption = "Use HTTP connection";
                } else if (kind == 10) {
                    message = "Urgh, the HTTP connection failed!";
                    firstOption = "Use socket connection";
                    secondOption = "Retry HTTP connection";
                } else {
                    message = "Choose a connection:";
                    firstOption = "Use socket connection";
                    secondOption = "Use HTTP connection";
                }
                // Only the message line is a plain text item. The three options that follow are
                // check boxes that share the same icon, and their order decides the focus
                // sequence.
                textPanel = (new WrappedTextItem(width / 2, 17, 2, 0, 2, 2,
                                                 this, message, font));
                addItem(textPanel);
                socketOption = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font,
                                                controller
                                                        .getFileUtils
                                                                ().getImage
                                                                ("nimbuzzonline"),
                                                null, null, firstOption);
                addItem(socketOption);
                httpOption = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font,
                                              controller
                                                      .getFileUtils
                                                              ().getImage
                                                              ("nimbuzzonline"),
                                              null, null, secondOption);
                addItem(httpOption);
                webOption = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font,
                                             controller
                                                     .getFileUtils
                                                             ().getImage
                                                             ("nimbuzzonline"),
                                             null, null,
                                             "Use Talkwave Web");
                addItem(webOption);
                // Uses the check-box type, unlike the three option rows, so it can be toggled on
                // its own while another row has focus.
                rememberChoice = new CheckBoxItem(0, 20, 8, 2, 2, 2, this,
                                                  font, CheckBoxItem.TYPE_CHECK_BOX,
                                                  "Always use this connection");
                addItem(rememberChoice);
                // A stored connectionType above zero means a connection choice was remembered earlier,
                // so the box starts checked. See onFire for how the values are
                // encoded.
                if (controller.getSettings().connectionType > 0)
                    rememberChoice.setChecked(true);
                break;
            }
            // These three kinds show the same fixed failure text. They differ only in the progress
            // code that onRightKey passes to the controller: 9, 10 and 8 respectively.
            case 11:
            case 12:
            case 13:
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, "Connection to the Talkwave server failed, either because of "
				 + "(temporary) insufficient network coverage or incorrect network "
				 + "settings on your phone. Please visit http://mobile.talkwave.example, adjust your "
				 + "settings and try again, or use Talkwave Web Client.", (Image) null, false, true,
                         null, false, "Info"));
                addItem(alert);
                break;
            case 14:
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, text, (Image) null, false, true,
                         null, false, "Info"));
                addItem(alert);
                break;
            case 15: {
                // The text becomes the contact name, two newlines, a space and this phrase. Accept
                // and Reject are set for kind 15 in setSoftKeys.
                String callText = "wants to talk with you.";
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, new StringBuffer().append(contact.name).append(
					 "\n" + "\n").append(" ").append(callText).toString(),
                         (Image) null, false, true,
                         null, false, "Calling..."));
                addItem(alert);
                break;
            }
            case 17:
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, "You are disconnected from "
                         + contact.name + ". Do you want to reconnect?", (Image) null, false,
                         true, null, false, "Question"));
                addItem(alert);
                break;
            // The ten seconds in the text match the 10000 ms delay that scheduleTimeout sets for
            // kind 18.
            case 18:
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, "In 10 seconds you will be redirected to Talkwave Web. Press 'Other' if you want to choose a different way to use Talkwave.", (Image) null, false,
                         true, null, false, "Info"));
                addItem(alert);
                break;
            case 19: {
                Image image = (controller.getFileUtils().getImage
                               ("gtalkonline"));
                // The label is added as its own item above the box, so the box height is reduced
                // by the label height to keep both on screen.
                IconLabel iconlabel = new IconLabel(2, 20, 4, 0, 0, 0, this, image, Contact2.getNetworkName("gtalk"), titleFont);
                addItem(iconlabel);
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5,
                         i - iconlabel.getHeight(), font,
                         "You can add Google Talk contacts by selecting 'Add new contact' on the main menu.",
                         (Image) null, false, true, null,
                         false, "Info"));
                addItem(alert);
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 34: {
                String serviceName = null;
                Image image = null;
                // The inner switch covers exactly the kinds of the outer case, so image and
                // serviceName are always assigned. Each kind picks its own icon key and network
                // name.
                switch (kind) {
                    case 34:
                        image = (controller.getFileUtils()
                                 .getImage("msnonline"));
                        serviceName = Contact2.getNetworkName("msn");
                        break;
                    case 23:
                        image = (controller.getFileUtils()
                                 .getImage("skypeonline"));
                        serviceName = Contact2.getNetworkName("skype");
                        break;
                    case 21:
                        image = (controller.getFileUtils()
                                 .getImage("icqonline"));
                        serviceName = Contact2.getNetworkName("icq");
                        break;
                    case 22:
                        image = (controller.getFileUtils().getImage
                                 ("yahooonline"));
                        serviceName = Contact2.getNetworkName("yahoo");
                        break;
                    case 20:
                        image = (controller.getFileUtils().getImage
                                 ("aimonline"));
                        serviceName = Contact2.getNetworkName("aim");
                        break;
                    case 24:
                        image = (controller.getFileUtils().getImage
                                 ("gtalkonline"));
                        serviceName = Contact2.getNetworkName("gtalk");
                        break;
                    case 25:
                        image = (controller.getFileUtils().getImage
                                 ("hyvesonline"));
                        serviceName = Contact2.getNetworkName("hyves");
                        break;
                    case 26:
                        image = (controller.getFileUtils().getImage
                                 ("xmpponline"));
                        serviceName = Contact2.getNetworkName("xmpp");
                        break;
                }
                // Unlike kind 19, this label is handed into the box rather than added to the
                // screen, but the box height is still reduced by the label height.
                IconLabel iconlabel = new IconLabel(2, 20, 8, 0, 8, 0, this, image, serviceName, titleFont);
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5,
                         i - iconlabel.getHeight(), font,
                         new StringBuffer().append("The ").append(serviceName).append(" service is not ").append
                         ("(yet) running. It will be available soon!  ").toString(),
                         (Image) null, false, true, iconlabel,
                         false, "Info"));
                addItem(alert);
                break;
            }
            case 28:
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, "Welcome to Talkwave!"
                         + "\n\nChoose 'Start test' to test your data connection.", (Image) null, false,
                         true, null, false, "Info"));
                addItem(alert);
                break;
            case 29:
            case 30:
            case 31: {
                // Kind 29 gets an animated "Connecting..." title, kind 31 an "Error" title, and
                // kind 30 keeps "Info". All three show the caller's text.
                boolean animated = false;
                String dialogTitle = "Info";
                if (kind == 29) {
                    animated = true;
                    dialogTitle = "Connecting...";
                } else if (kind == 31)
                    dialogTitle = "Error";
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, text, (Image) null, false, true, null,
                         animated, dialogTitle));
                addItem(alert);
                break;
            }
            case 32:
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, "With Talkwave you can also call and chat on other instant messaging networks.\n\nDo you want to sign in to other communities?", (Image) null, false, true,
                         null, false, "Question"));
                addItem(alert);
                break;
            case 35:
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, "You are disconnected from "
                         + contact.name + ", because you signed in at another location.", (Image) null, false,
                         true, null, false, "Info"));
                addItem(alert);
                break;
            case 36:
            case 37:
            case 54:
            case 55: {
                // Kinds 54 and 55 may have no contact, so a null contact or name becomes "Group"
                // in the header.
                String contactName = contact != null ? contact.name : null;
                if (contactName == null)
                    contactName = "Group";
                String header;
                if (kind == 55)
                    header = TextUtil.formatTitle(titleFont, width, "Calling voice messages");
                else if (kind == 54)
                    header = TextUtil.formatTitle(titleFont, width,
                            (new StringBuffer().append("Voice message to ")
                                    .append(contactName).append("").toString()));
                else
                    header = TextUtil.formatTitle(titleFont, width,
                            (new StringBuffer().append("Calling to ")
                                    .append(contactName).append("").toString()));
                // Calls the base setTitle directly, skipping this class's override. The stored
                // title and the absent box are therefore left alone.
                super.setTitle(header);
                // The box starts unchecked on every build. saveDontShowSetting copies its state to
                // the settings when either soft key is pressed.
                dontShowAgain = new CheckBoxItem(0, 20, 6, 2, 2, 2, this, font, CheckBoxItem.TYPE_CHECK_BOX, "Don't show this message again");
                addItem(dontShowAgain);
                String callInfo
                        = ("You are setting up a call with Talkwave Voice. This means you make a local call to our server from "
                                + "which we connect you for free to the number you entered. Wherever in the world that might be. Therefore, "
                                + "only the usual local minutes will be charged for this call. Please wait...");
                // Only kind 37 replaces the general call explanation with a direct-call note
                // naming the contact.
                if (kind == 37)
                    callInfo
                            = (new StringBuffer().append("You are making a direct call to ").append(contactName).append(
                            ". On some phones you may need to switch back manually to Talkwave or restart Talkwave after the call.").toString());
                // Two text items are stacked: the fixed explanation first, then the caller's text.
                // Only the second stays in promptPanel.
                promptPanel = (new WrappedTextItem(0, 20, 4, 4, 2, 2, this, callInfo, font));
                addItem(promptPanel);
                promptPanel = (new WrappedTextItem(0, 20, 4, 4, 2, 2, this, text, font));
                addItem(promptPanel);
                break;
            }
            case 39:
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, "With Talkwave you can also meet new friends. ."
				 + "\n\nDo you want to customize your profile so friends can find you?", (Image) null, false, true,
                         null, false, "Question"));
                addItem(alert);
                break;
            case 43:
            case 44:
            case 46: {
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, text, (Image) null, false, true,
                         null, false, "Question"));
                addItem(alert);
                break;
            }
            case 45: {
                String phoneHeader = "Phone number";
                // Only this kind and the call kinds put a formatted header on the screen itself,
                // through the base setTitle.
                super.setTitle(TextUtil.formatTitle
                        (titleFont, width, phoneHeader));
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, text, (Image) null, false, true,
                         null, false, "Info"));
                addItem(alert);
                break;
            }
            case 47:
            case 48: {
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, text, (Image) null, false, true,
                         null, false, "Question"));
                addItem(alert);
                break;
            }
            case 51: {
                String progressTitle = "Sending file...";
                String progressText
                        = "The file is being sent. Depending on the size this can take a few minutes.";
                int padding = 6;
                // The bar is created running and not cancelable, then embedded in the box as its
                // footer. setProgress and stopProgress reach it only through the box.
                progressBar = new ProgressBar(0, 17, 2, 0, padding, padding, this,
                                              font, null, font.getHeight());
                progressBar.setRunning(true);
                progressBar.setCancelable(false);
                alert = (new ScrollableTextBox
                        (this, getContentWidth() - 5, i, font, progressBar,
                         true, progressTitle, progressText));
                addItem(alert);
                break;
            }
            case 52: {
                String downloadQuestion
                        = "The browser will be started to download the file. Do you want to continue?";
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, downloadQuestion, (Image) null, false, true,
                         null, false, "Question"));
                addItem(alert);
                break;
            }
            case 53: {
                String contactPageQuestion
                        = "The browser will be started to go to the Talkwave contact page. Do you want to continue?";
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, contactPageQuestion, (Image) null, false, true,
                         null, false, "Question"));
                addItem(alert);
                break;
            }
            default: {
                // Covers every kind without its own case, such as 2, 3, 7, 33, 40 and 49. The
                // formatted caller title is used unless the kind forces "Info", "Question" or
                // "Error".
                String dialogTitle = TextUtil.formatTitle
                        (font, width, title);
                if (kind == 2 || kind == 3 || kind == 38 || kind == 49)
                    dialogTitle = "Info";
                else if (kind == 7)
                    dialogTitle = "Question";
                else if (kind == 40)
                    dialogTitle = "Error";
                alert = (new ScrollableTextBox
                        (true, 2, 2, this, getContentWidth() - 5, i,
                         font, text, (Image) null, false, true,
                         null, false, dialogTitle));
                addItem(alert);
                break;
            }
        }
        // Soft keys are set after the layout. The base class may then read them, and
        // scheduleTimeout last starts the countdown.
        setSoftKeys();
        scheduleTimeout();
    }

    /**
     * Only kind 1 (60000 ms), kinds 16 and 18 (10000 ms) and kind 2 (2000 ms) time out. A delay of
     * 0 leaves timer null.
     */
    public void scheduleTimeout() {
        int delay = 0;
        switch (kind) {
            case 1:
                delay = 60000;
                break;
            case 18:
            case 16:
                delay = 10000;
                break;
            case 2:
                delay = 2000;
                break;
        }
        if (delay != 0) {
            // A new Timer is created on every call because a cancelled java.util.Timer cannot
            // schedule again. The task receives this screen and reads it later through the static
            // accessors.
            timer = new Timer();
            timer.schedule(new TimeoutTask(this, null), delay);
        }
    }

    /**
     * Safe to call when no timeout was scheduled, because timer may be null.
     */
    public void cancelTimeout() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * Cancelling first stops the old countdown, and scheduling again restarts the full delay for
     * the kind. For kind 2, a call at any moment gives another 2000 ms.
     */
    public void resetTimeout() {
        cancelTimeout();
        scheduleTimeout();
    }

    public void paint(Graphics graphics) {
    }

    public boolean handleKey(int keyCode, int action) {
        return false;
    }

    /**
     * Only kind 31 reacts, because only that kind installs commands in setSoftKeys. Id 1 ("Restart
     * test") refreshes the screen only when the controller has a service connection. Id 2 opens
     * the web site.
     */
    public void onCommand(Command2 command) {
        int i = command.id;
        if (kind == 31) {
            switch (i) {
                case 1:
                    if (controller != null) {
                        ChatManager chatmanager = controller.getServiceConnection();
                        if (chatmanager != null)
                            controller.refreshScreen();
                    }
                    break;
                case 2:
                    if (controller != null)
                        controller.openWebSite();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches the left soft key by kind. Kinds 8, 9 and 10 map to progress codes 13, 11 and 12,
     * although their left label reads "Help". Kinds without their own branch, apart from the
     * service notices, fall through to the listener.
     */
    public void onLeftKey() {
        if (kind == 4)
            controller.getChatController().callContact(contact, false);
        else if (kind == 5) {
            controller.showChatScreen(contact);
        } else if (kind == 6)
            controller.showDelayedScreen(1);
        else if (kind == 9)
            controller.showProgress(11, null, null, null);
        else if (kind == 10)
            controller.showProgress(12, null, null, null);
        else if (kind == 8)
            controller.showProgress(13, null, null, null);
        else if (kind == 18) {
            // The timer and title animation are stopped first, so the 10-second timeout of kind 18
            // cannot also fire after the user picked the alternative.
            if (timer != null)
                timer.cancel();
            if (alert != null && alert.getTitle() != null)
                alert.getTitle().stopAnimation();
            controller.showProgress(8, null, null, null);
        } else if (kind == 32) {
            // Marks the community prompt as shown and saves it before opening info screen 20, so
            // the prompt is recorded even if the next screen fails.
            Settings settings = controller.getSettings();
            settings.communityPromptShown = true;
            LocalStore.saveSettings(settings);
            controller.showInfoScreen(20);
        } else if (kind == 28)
            controller.refreshScreen();
        else if (kind == 30)
            controller.showInitialScreen();
        else if (kind == 36 || kind == 37 || kind == 55 || kind == 54) {
            // The check-box state is saved before the listener runs, so the listener already sees
            // the updated directDial setting.
            saveDontShowSetting();
            if (listener != null)
                listener.onLeftSelected(kind);
        } else if (kind == 39) {
            // Also records the version from Quabedor, so the profile prompt is tied to the version
            // that showed it. Then profile loading starts with mode 7.
            Settings settings = controller.getSettings();
            settings.profilePromptShown = true;
            settings.promptedVersion = Quabedor.getVersion();
            LocalStore.saveSettings(settings);
            controller.loadProfile((String) null, 7);
        } else if (kind == 20 || kind == 21 || kind == 22 || kind == 23 ||
                   kind == 24 || kind == 34 || kind == 25 || kind == 26) {
            /* service notices have no left action */
        } else if (listener != null)
            listener.onLeftSelected(kind);
    }

    /**
     * Dispatches the right soft key by kind. Kinds 8, 9, 10 and 18 reach the final else branch,
     * which cancels the timer, stops the animation and notifies the listener, and the check at the
     * end then exits the app.
     */
    public void onRightKey() {
        if (kind == 11)
            controller.showProgress(9, null, null, null);
        else if (kind == 12)
            controller.showProgress(10, null, null, null);
        else if (kind == 13)
            controller.showProgress(8, null, null, null);
        else if (kind == 4 || kind == 5 || kind == 6)
            controller.returnToMainScreen();
        else if (kind == 32) {
            // Both answers to kind 32 record that the community prompt was shown, so it is not
            // asked again.
            Settings settings = controller.getSettings();
            settings.communityPromptShown = true;
            LocalStore.saveSettings(settings);
            // Kind 32 turns this same dialog into kind 39, the profile prompt, and reloads its
            // text and soft keys instead of closing. Because kind is now 39, the exit check at the end does
            // not apply.
            kind = 39;
            setSoftKeys();
            // the profile prompt's own text replaces the communities question
            rebuild();
        } else if (kind == 31 || kind == 30 || kind == 29 || kind == 28)
            Quabedor.exitApp();
        else if (kind == 35) {
            if (listener != null)
                listener.onRightSelected(kind);
        } else if (kind == 36 || kind == 37 || kind == 55 || kind == 54) {
            saveDontShowSetting();
            if (listener != null)
                listener.onRightSelected(kind);
        } else if (kind == 3 || kind == 40 || kind == 45) {
            /* plain notices have no right action */
        } else if (kind == 39) {
            Settings settings = controller.getSettings();
            settings.profilePromptShown = true;
            settings.promptedVersion = Quabedor.getVersion();
            LocalStore.saveSettings(settings);
            // Declining the profile prompt also saves the version stamp, just as accepting does in
            // onLeftKey, and then hands control back through handleAwaitingReply.
            controller.handleAwaitingReply();
        } else if (kind == 44 || kind == 43 || kind == 46 || kind == 47
                   || kind == 48) {
            if (listener != null)
                listener.onRightSelected(kind);
        } else {
            // Default path for the remaining kinds, such as 1, 2, 7, 14, 15, 16, 17 and 52.
            // Stopping the timer and animation before notifying keeps a pending timeout from
            // acting on a dialog that was already answered.
            if (timer != null)
                timer.cancel();
            if (alert != null && alert.getTitle() != null)
                alert.getTitle().stopAnimation();
            if (listener != null)
                listener.onRightSelected(kind);
        }
        // Runs after the branch above, so for these four kinds the listener is notified first and
        // the app exits afterwards.
        if (kind == 18 || kind == 9 || kind == 10 || kind == 8)
            Quabedor.exitApp();
    }

    /**
     * Writes the box state to directDial only when it differs, so onSettingsChanged fires only on
     * a real change. Both call kinds' soft keys call it before notifying the listener.
     */
    private void saveDontShowSetting() {
        if (controller.getSettings().directDial != dontShowAgain.isChecked()) {
            controller.getSettings().directDial = dontShowAgain.isChecked();
            controller.onSettingsChanged();
        }
    }

    /**
     * Acts only for the connection-choice kinds 8 to 10. The remember box decides what is stored,
     * and the focused row decides what happens next.
     */
    public void onFire() {
        if (kind == 9 || kind == 10 || kind == 8) {
            Settings settings = controller.getSettings();
            // Checked means 1 when the socket row has focus, 2 for the HTTP row, and 3 for any
            // other focused item. Unchecked always stores 0. For example, checked with the HTTP
            // row focused stores 2.
            if (rememberChoice.isChecked()) {
                if (getFocusedItem() == socketOption)
                    settings.connectionType = 1;
                else if (getFocusedItem() == httpOption)
                    settings.connectionType = 2;
                else
                    settings.connectionType = 3;
            } else
                settings.connectionType = 0;
            // Settings are saved before acting, so the choice survives even if the connection
            // attempt fails. If focus is on the message or the remember box, only this save
            // happens.
            LocalStore.saveSettings(settings);
            if (getFocusedItem() == socketOption) {
                // Sets the connection state to 1 for socket or 2 for HTTP before connect, the same
                // numbers used for connectionType.
                controller.getServiceConnection().setState(1);
                controller.connect(controller, true);
            } else if (getFocusedItem() == httpOption) {
                controller.getServiceConnection().setState(2);
                controller.connect(controller, true);
            } else if (getFocusedItem() == webOption)
                controller.openWebSite();
        }
    }

    /**
     * Labels per kind. Kinds 11 to 13 get only a right label, kind 16 sets none, and kind 31
     * installs two commands instead of labels. The default leaves only "Cancel" on the right,
     * which is used for example by kinds 1, 19 to 26, 29, 34 and 51.
     */
    public void setSoftKeys() {
        switch (kind) {
            case 40:
            case 3:
            case 2:
            case 49:
            case 45:
                setRightLabel(null);
                setLeftLabel("OK");
                break;
            case 7:
            case 14:
            case 17:
            case 32:
            case 39:
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
            case 52:
            case 53:
                setRightLabel("No");
                setLeftLabel("Yes");
                break;
            case 15:
                setRightLabel("Reject");
                setLeftLabel("Accept");
                break;
            case 9:
            case 10:
            case 8:
                setRightLabel("Exit");
                setLeftLabel("Help");
                break;
            case 6:
            case 5:
            case 4:
                setRightLabel("Ignore");
                setLeftLabel("Accept");
                break;
            case 18:
                setRightLabel("Exit");
                setLeftLabel("Other");
                break;
            case 11:
            case 12:
            case 13:
                setRightLabel("Back");
                break;
            case 16:
                break;
            case 28:
                setRightLabel("Exit");
                setLeftLabel("Start test");
                break;
            case 33:
                setRightLabel("Exit");
                setLeftLabel(null);
                break;
            case 30:
                setRightLabel("Exit");
                setLeftLabel("Continue");
                break;
            case 31: {
                Command2[] commands = new Command2[2];
                Command2 command = new Command2(1, "Restart test");
                commands[0] = command;
                command = new Command2(2, "Talkwave Web Client");
                commands[1] = command;
                setCommands(commands);
                break;
            }
            case 54:
            case 55:
            case 37:
            case 36:
                setRightLabel("Cancel");
                setLeftLabel("Call");
                break;
            default:
                setLeftLabel(null);
                setRightLabel("Cancel");
        }
    }

    /**
     * When the box has a title and does not scroll by itself, the track is a plain line from 3
     * pixels below the title down to bottomY minus margin. Otherwise the base scroll bar is drawn.
     */
    protected void paintScrollbar(Graphics graphics, int x) {
        if (alert != null && alert.getTitle() != null && !alert.isAutoScroll())
            graphics.drawLine(x, scrollY + alert.getTitle().getHeight() + 3,
                              x, bottomY - margin);
        else
            super.paintScrollbar(graphics, x);
    }

    protected int getThumbY() {
        if (alert != null && alert.getTitle() != null && !alert.isAutoScroll()) {
            // The track height is the screen height minus the title height and 2 pixels.
            int height = this.height - alert.getTitle().getHeight() - 2;
            // The box's scroll offset is scaled to track pixels by height over scroll total, and
            // the result is subtracted from the position 3 pixels below the title.
            int thumbY = (scrollY + alert.getTitle().getHeight() + 3
                     - getScrollOffset() * height / getScrollTotal());
            // If the thumb would extend past the track end at bottomY minus margin minus 1, it is
            // moved up one pixel.
            if (thumbY + thumbHeight > bottomY - margin - 1)
                thumbY--;
            return thumbY;
        }
        return super.getThumbY();
    }

    public int getThumbSize() {
        if (alert != null && alert.getTitle() != null && !alert.isAutoScroll()) {
            int height = this.height - alert.getTitle().getHeight() - 2;
            // No thumb is drawn when the content fits the track. With a 200-pixel screen and a
            // 20-pixel title, height is 178, so totals up to 178 give 0.
            if (getScrollTotal() == 0 || getScrollTotal() <= height)
                return 0;
            // The thumb is proportional to the visible share of the content. For example, height
            // 178 and total 356 give 178*178/356 = 89 pixels. At least 1 pixel is always shown.
            int thumbSize = height * height / getScrollTotal();
            if (thumbSize < 1)
                thumbSize = 1;
            return thumbSize;
        }
        return super.getThumbSize();
    }

    /**
     * Uses the box's own offset whenever a box exists and is not auto-scrolling. Kinds without a
     * box use the screen's offset.
     */
    protected int getScrollOffset() {
        if (alert != null && !alert.isAutoScroll())
            return alert.getScrollOffset();
        return super.getScrollOffset();
    }

    protected int getScrollTotal() {
        if (alert != null && !alert.isAutoScroll())
            return alert.getScrollTotal();
        return super.getScrollTotal();
    }

    /**
     * True only for kind 8, the neutral connection choice, and not for the failure kinds 9 and 10.
     */
    public boolean isConnectionFailed() {
        return kind == 8;
    }

    /**
     * Before build, the stored title takes effect during build, and a non-default title keeps the
     * wait kinds from replacing it. After build, it also retitles the box.
     */
    public void setTitle(String title) {
        this.title = title;
        if (alert != null)
            alert.setTitle(title);
    }

    /**
     * Only kind 51 has a progress footer, so other kinds ignore the value.
     */
    public void setProgress(int i) {
        if (kind == 51 && alert != null)
            alert.setFooterValue(i);
    }

    public void stopProgress() {
        if (kind == 51 && alert != null)
            alert.activateFooter();
    }

    /**
     * Reads the bar directly rather than through the box, and returns 0 for every other kind.
     */
    public int getProgress() {
        if (kind == 51 && progressBar != null)
            return progressBar.getValue();
        return 0;
    }

    /**
     * Static accessors that let helper classes such as TimeoutTask read private state.
     */
    static int accessKind(NotificationScreen notificationscreen) {
        return notificationscreen.kind;
    }

    /**
     * Returns null for kinds whose build creates no box, such as 8 to 10 and the call kinds, and
     * also before build.
     */
    static ScrollableTextBox accessAlert(NotificationScreen notificationscreen)
    {
        return notificationscreen.alert;
    }

    static QuabedorController accessController(NotificationScreen notificationscreen)
    {
        return notificationscreen.controller;
    }

    static ScreenListener accessListener(NotificationScreen notificationscreen)
    {
        return notificationscreen.listener;
    }
}
