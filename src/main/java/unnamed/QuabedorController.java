/*
 * Central controller of a MIDP chat client. The constructor builds the service connection, the
 * chat controller, the contact map and the canvas. start() then drives the connection test, login,
 * roster loading and the first screens. Screens are built, initialized, recorded as currentScreen
 * and handed to setPreviousScreen(), which picks the screen the canvas paints and sends keys to.
 * Server events come back through listener callbacks (onConnected, onStanza, onPresence,
 * onRosterResult, onRosterPush, onConnectionLost) that update the static contact map, the
 * index-ordered contactGroups vector and the stored messages, and then switch screens. Most state
 * is static and shared by one controller, whose constructor must run before getInstance(), start()
 * or the static helpers are used.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Implements the listener interfaces so that the service connection, the notification screens, the
 * connection tester and the settings screen can all call back into this one object. That is why
 * `this` or `instance` is passed as the listener in so many calls below.
 */
public class QuabedorController implements TestResultListener, ContactCallback, StatusListener,
	StanzaListener, ScreenListener, ErrorListener, SettingsListener {
    
    /**
     * Set by the constructor. getInstance() and handleOutOfMemory() rely on it, so a controller must
     * be constructed before either is called.
     */
    private static QuabedorController instance;
    
    /**
     * Used only in the constructor to look up the Display; elsewhere the midlet is reached through
     * Quabedor.getInstance().
     */
    private Quabedor midlet;
    /**
     * The single canvas on which every BaseScreen is painted; start() and showContactList() make
     * it the current Displayable again after a text box.
     */
    private DisplayCanvas canvas;
    private Display display;
    
    /**
     * Set through setResuming() before start(); when true, start() skips the whole start-up path
     * and only sends a heartbeat.
     */
    boolean resuming;
    
    boolean quitting;
    /**
     * Static, like most state here, so static helpers such as getServerDomain() can reach it; it
     * is null until the constructor has run.
     */
    private static ChatManager serviceConnection;
    private static ChatController chatController;
    /**
     * Account data: title and subtitle are passed to sendLogin, extra is the third argument of
     * sendRegistration, title is the nickname in room joins and the user part of getLocalJid(),
     * and count goes out with the first presence.
     */
    private static TextItem loginCredentials;
    
    /**
     * When true, onConnected() sends a registration instead of a login; it is cleared once the
     * login succeeds or the registration result arrives.
     */
    private static boolean loginRequested;
    
    /**
     * The screen to come back to after a notification overlay. showProgress() and startProgress()
     * leave it alone, and closeCurrentScreen() copies it into previousScreen.
     */
    private static BaseScreen currentScreen;
    /**
     * The screen that is actually painted and receives key events; every show method ends by
     * passing its screen to setPreviousScreen().
     */
    private static BaseScreen previousScreen;
    /**
     * Kept so that a registration result can reset the new-account flag of the loading screen that
     * started it.
     */
    private static RegistrationScreen connectingScreen;
    /**
     * At most one notification screen exists, because showProgress() and startProgress() close the
     * old one before creating a new one.
     */
    protected static NotificationScreen progressScreen;
    
    /**
     * Built lazily by createMainScreen(); clearMainMenu() sets it to null so that the next
     * createMainScreen() builds a fresh instance.
     */
    private static MainMenuScreen contactListScreen;
    private static ResultScreen resultScreen;
    private static MessageTextBox textBox;
    private static ChatScreen chatHistory;
    /**
     * Shared by every contact-screen show method; showInviteScreen() and the language-list
     * response reuse whichever instance was built last.
     */
    private static ContactScreen inviteScreen;
    private static ChatRoomScreen roomScreen;
    /**
     * The file dialog built by the showDetail/showVector methods; handleAlertEvent() forwards
     * stanzas to it.
     */
    private static FileScreen dialogScreen;
    
    /**
     * Upper bound for pendingQueue: queueItem() refuses an item once 15 are waiting.
     */
    private static int queueLimit = 15;
    /**
     * Contact-sync state: startContactSync() fills these fields and stopContactSync() resets them
     * (count 0, jid "0", contact null, queue dropped). The sync thread reads them through the
     * static accessors at the end of the class.
     */
    private ContactSyncThread contactSyncThread;
    private Vector pendingQueue;
    private Contact2 pendingContact;
    private int pendingCount;
    private String pendingJid;
    private boolean pendingFlag = false;
    
    /**
     * connectingVisible decides whether connect and roster-loading progress is shown on a
     * notification screen; connected becomes true in loadContactsAfterLogin() and false on
     * connect() and on a lost connection.
     */
    private static boolean connectingVisible, connected;
    
    /**
     * Roster map keyed by the lower-case bare jid, for example "bob@host" for "Bob@host/phone";
     * addContact() and findContact() both normalise that way.
     */
    private static Hashtable contacts;
    /**
     * Subscription requests waiting for an answer, in arrival order. Element 0 is the one on
     * screen, and every access that changes the vector locks on it.
     */
    private static Vector pendingContacts;
    
    /**
     * Loaded lazily by getSettings(); start() calls that first, and most code reads this field
     * directly afterwards, so start() must have run.
     */
    private static Settings settings;
    private static Stats stats;
    /**
     * Snapshot taken by showProfileScreen(); onSettingsChanged() compares against it and then sets
     * it back to null.
     */
    private static Settings oldSettings;
    /**
     * Holds whether a phone number is registered, the number itself and the credit count from the
     * server.
     */
    private static Account accountInfo;
    
    private static FileUtils fileUtils;
    
    private boolean closing = false;
    
    public boolean busy;
    
    /**
     * Repeating timer for an incoming call; handleSessionEvent(4) replaces it and stopRing()
     * cancels it.
     */
    private Timer ringTimer;
    /**
     * Decremented by PollTask through decrementRingCounter(). It starts at 10 when case 4 of
     * handleSessionEvent schedules the timer.
     */
    private short ringCounter;
    
    private static boolean utf8Supported;
    
    /**
     * When true, loadContactsAfterLogin() fetches the roster again even though contacts are
     * already in memory; applyContacts() clears it.
     */
    private static boolean suppressConnecting = false;
    /**
     * Forces the next connect() to show its progress dialog once, whatever its isDialogVisible
     * argument says.
     */
    private static boolean reconnectPending = false;
    
    /**
     * Groups in the fixed order built by resetContactGroups(): optional chat rooms, optional phone
     * book, user groups, then "All" last. The index-based methods depend on that order.
     */
    private static Vector contactGroups;
    /** The visited chat rooms (also while the group is hidden). */
    private static RecentHistory chatRoomsGroup;
    /**
     * Starts as ChatManager.midpFeatures; the voice protocol token is appended once a phone number
     * is known, and its presence triggers the credits request.
     */
    public static String statusText;
    
    /**
     * Download link from the last update response; key 14 in onLeftSelected() opens it.
     */
    private String updateUrl;
    
    /**
     * Name prefixes of subscribed roster entries without "@" whose jid ends in "." plus the server
     * domain; for "sms.host" with domain "host" the entry is "sms".
     */
    private static Vector registeredNetworks;
    
    /**
     * Makes the phone-number response show the first-login prompt; it is reset there, so the
     * prompt appears once per run.
     */
    private static boolean firstLogin = false;
    /**
     * Set from setConnected()'s newState while connected; when true, onConnectionLost() exits the
     * app instead of reconnecting.
     */
    private static boolean errorShown;
    /**
     * Lets onConnectionLost() reconnect even when its flag argument is true; connect() sets it and
     * setConnected() overwrites it with sendDisconnect.
     */
    private static boolean forceUpdate;
    
    /**
     * Holds the roster version from the roster-version response; applyContacts() copies it into
     * settings.rosterVersion after the roster was saved.
     */
    private static String pendingUsername;
    
    /**
     * Set by startProgress() once cached content was shown for a key. After that, roster progress
     * retitles the existing notification screen instead of replacing it.
     */
    private boolean profileLoaded = false;
    
    private CustomContent[] gameAccessList;
    
    /**
     * Replaced by each block-list response; isCommunityEnabled() tests membership in it.
     */
    private Vector enabledCommunities;
    
    /**
     * Lower-case names of the rooms joined or being joined; resetContactGroups() replaces it with
     * an empty vector on every roster load.
     */
    private Vector typingQueue;
    
    /**
     * The room being joined or used; the room-info response, the join presence and several room
     * error messages all read it.
     */
    private static Contact currentRoom;
    /**
     * Set by setRoomNameFromInput(), passed as the last argument of the next sendJoin and then
     * cleared, so it serves a single join.
     */
    private static String pendingRoomName;
    /**
     * Name of a room the user is creating; onPresence() uses it to tell a name clash from a
     * successful creation.
     */
    private static String newRoomName;
    /**
     * Member list from the last room-info response, printed when the own join presence arrives.
     */
    private static String[] roomMembers;
    
    /**
     * profileScreen is the profile form shown last, profileReturnScreen the screen that
     * showNoPublicProfile() and showSavedContact() go back to, and savedScreen the chat screen
     * restored by showSavedChat().
     */
    private ContactScreen2 profileScreen;
    private Contact2 profileContact;
    private ContactScreen2 profileReturnScreen;
    private ChatScreen savedScreen;
    
    public static int sessionCount = 0;
    
    /**
     * True while a first-login or new-version prompt is open. It keeps showChatScreen(),
     * showPendingChat() and addPendingContact() from switching screens until handleAwaitingReply()
     * or a return to the main menu clears it.
     */
    private boolean awaitingReply = false;
    
    /**
     * True after a chat was opened in the background by ensureChatOpen(); the methods that bring
     * the chat screen to the front reset it to false.
     */
    private static boolean chatScreenOpen = false;
    
    /**
     * Obtained lazily through getContentCache().
     */
    private ContentCache contentCache;
    
    /**
     * Kept so that refreshScreen() can refuse to start a second test while one is still running.
     */
    private ConnectionTester connectionTester;
    
    /**
     * Repeating TickTask timer from startPolling(); stopPollingIfIdle() cancels it once all seven
     * pollCounters add up to less than 1.
     */
    private Timer pollTimer;
    public static int[] pollCounters =
		new int[] { 0, 0, 0, 0, 0, 0, 0 };
    public static int lastPollIndex = -1;
    
    /**
     * Link opened by openUrl() for notification keys 52 and 53.
     */
    public String fallbackUrl;
    public long lastActivity = 0;
    
    public int unreadCount = 0;
    
    /**
     * When set, onDirectoryListed() uses this contact as the file target instead of the main menu
     * selection.
     */
    private Contact2 pendingGroup;
    
    /**
     * Screen saved before a subscription request took over the display; onAction() restores it
     * once no requests are left.
     */
    private BaseScreen deferredScreen;
    
    public boolean cameraSupported = false;
    
    /**
     * Builds the long-lived collaborators but loads no settings; start() does that.
     */
    public QuabedorController(Quabedor midlet) {
        
        // Assigned before anything else, so getInstance() already returns this object while the
        // collaborators below are being built.
        instance = this;
        
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        
        // initialize service connection
        serviceConnection = new ChatManager(this, this);
        chatController = new ChatController();
        
        contacts = new Hashtable();
        
        accountInfo = new Account();
        fileUtils = new FileUtils();
        
        canvas = new DisplayCanvas(this);
        
        // Computed once at construction.
        cameraSupported = FileUtils.supportsVideoCapture();
    }
    
    /**
     * Entry point each time the midlet starts. A fresh start runs the full start-up, while a
     * resume (setResuming(true)) only sends a heartbeat. Either way the canvas becomes the current
     * Displayable at the end.
     */
    public void start() {
        
        if (!resuming) {
            
            // determine if UTF-8 encoding is supported by the device
            checkUtf8();
            
            // load settings from RMS
            getSettings();
            // Settings and stats must be loaded before applyStartupAction() and
            // showInitialScreen() read them, and before traffic callbacks add to the byte
            // counters.
            getStats();
            
            // set default status
            resetStatusText();
            
            // Applies the stored connection type to the service connection before any connect
            // happens.
            applyStartupAction();
            
            // false clears loginRequested, so a stored account logs in instead of registering
            // again; showInitialScreen() branches on the credentials set here.
            setLoginCredentials(LocalStore.loadAccount(), false);
            
            showInitialScreen();
            
        } else {
            
            // Cleared here so that the next start() call without setResuming(true) runs the full
            // start-up path.
            resuming = false;
            
            // A resumed app keeps its session; the heartbeat lets the server see that the client
            // is still there.
            serviceConnection.sendHeartbeat();
            
        }
        
        display.setCurrent(canvas);
        
    }
    
    /**
     * Decoding through the "UTF-8" charset throws UnsupportedEncodingException on devices without
     * it; the result is kept in the static flag that isUtf8Supported() returns.
     */
    private void checkUtf8() {
        try {
            // test UTF-8 support
            new String("test".getBytes(), "UTF-8");
            utf8Supported = true;
        } catch (UnsupportedEncodingException ex) {
            utf8Supported = false;
        }
    }
    
    /**
     * connectionType 1 or 2 selects connection state 1 or 2 on the service connection. Any other value
     * leaves the state unchanged. Value 3 is handled separately in launchLogin().
     */
    private void applyStartupAction() {
        // applyStartupAction() is also called after an HTTP-only connection test sets
        // connectionType to 2, so that change takes effect without a restart.
        if (settings.connectionType > 0) {
            if (settings.connectionType == 1) {
                serviceConnection.setState(1);
            } else if (settings.connectionType == 2) {
                serviceConnection.setState(2);
            }
        }
    }
    
    /**
     * Chooses the first screen: the connection test, a loading screen for a new or flagged
     * account, or an immediate login with stored credentials.
     */
    public void showInitialScreen() {
        // Until the connection test has succeeded, connectionTested stays false and screen 28 is
        // shown. handleConnectionTestResult() sets the flag on success.
        if (settings == null || !settings.connectionTested) {
            showScreenFor(28, this);
        } else {
            // No stored account: firstLogin makes the phone-number response show the first-login
            // prompt after the account is created.
            if (loginCredentials == null) {
                firstLogin = true;
                showLoadingScreen(1);
            } else {
                // Flagged credentials get loading screen 3 instead of logging in straight away.
                if (loginCredentials.flag) {
                    showLoadingScreen(3);
                } else {
                    // A first login is assumed whenever communityPromptShown is false.
                    firstLogin = !settings.communityPromptShown;
                    launchLogin();
                }
            }
        }
    }
    
    /**
     * Called for stored credentials at start-up.
     */
    public void launchLogin() {
        // connectionType 3 shows the web launch notification (screen 18) instead of connecting.
        if (settings.connectionType == 3) {
            startProgress(18, null, null, "Launching Chatterly Web", null, null);
        } else {
            // Connects with the progress dialog visible and the controller as the notification
            // listener.
            connect(this, true);
        }
    }
    
    public void setResuming(boolean resuming) {
        this.resuming = resuming;
    }
    
    public boolean isResuming() {
        return resuming;
    }
    
    /**
     * When the session is connected, statistics are saved and the connection is shut down through
     * setConnected(true, ...). When it is not connected, the app exits directly. In both cases
     * quitting is then set.
     */
    public void quit() {
        
        if (connected) {
            
            // Byte counts are saved while the session is still up, before the connection is torn
            // down.
            LocalStore.saveByteCount(stats);
            
            // Sets forceUpdate false and errorShown true before shutting down, so a following
            // onConnectionLost() exits the app instead of reconnecting.
            setConnected(true, false);
            
        } else {
            Quabedor.exitApp();
        }
        
        quitting = true;
        
    }
    
    public void sendPing() {
        serviceConnection.ping();
    }
    
    public static QuabedorController getInstance() {
        return instance;
    }
    
    /**
     * Number of contacts in the roster.
     */
    public static int getContactCount() {
        // Safe to call before the constructor has created the map.
        return contacts == null ? 0 : contacts.size();
    }
    
    /**
     * Buzzes the contact (a headline message with the buzz element; kind "chat": accepting it opens
     * a chat with the sender) and confirms it.
     */
    public void openContact(Contact2 contact) {
        // A null contact does nothing. The confirmation is notification screen 3 with the
        // controller as listener, which key 3 in onLeftSelected() closes.
        if (contact != null) {
            serviceConnection.sendBuzz(contact.jid, "Please chat with me!", "chat");
            showProgress(3, null, "Your buzz has been sent.", this);
        }
    }
    
    public boolean isChatScreenOpen() {
        return chatScreenOpen;
    }
    
    public void openWebSite() {
        String url = "http://web." + getServerDomain();
        try {
            Quabedor.getInstance().platformRequest(url);
        } catch (ConnectionNotFoundException cnfe) {
            // ignored
        }
        new WebLauncher(this).start();
    }
    
    public int getCanvasWidth() {
        return canvas.getScreenWidth();
    }
    
    public int getCanvasHeight() {
        return canvas.getScreenHeight();
    }
    
    public DisplayCanvas getDisplayCanvas() {
        return canvas;
    }
    
    public Display getDisplay() {
        return display;
    }
    
    /**
     * Restores the base status string, which drops any token such as the voice protocol added
     * after login.
     */
    public void resetStatusText() {
        statusText = ChatManager.midpFeatures;
    }
    
    /**
     * Returns null until the constructor has created the service connection.
     */
    public static String getServerDomain() {
        if (serviceConnection != null) {
            return serviceConnection.getDomain();
        }
        return null;
    }
    
    public MainMenuScreen getMainMenu() {
        return contactListScreen;
    }
    
    /**
     * The next createMainScreen() builds and initializes a new main menu.
     */
    public void clearMainMenu() {
        contactListScreen = null;
    }
    
    /**
     * Lookup is case-insensitive and ignores any "/resource" suffix. For example, "Bob@host/phone"
     * is looked up under the key "bob@host"; contacts are stored under the lower-case jid.
     */
    public Contact2 findContact(String jid) {
        if (jid != null) {
            String id = jid.toLowerCase();
            int index = id.indexOf("/");
            if (index != -1) {
                id = id.substring(0, index);
            }
            Object object = contacts.get(id);
            if (object != null) {
                return (Contact2) object;
            }
        }
        return null;
    }
    
    public Vector getContactGroups() {
        return contactGroups;
    }

    /**
     * Compares the exact, case-sensitive name of each user group and of "All", and returns the
     * first match. It returns null when nothing matches or when no groups exist yet.
     */
    public ChatGroup findGroupByName(String groupName) {
        
        if (contactGroups != null && contactGroups.size() != 0) {
            
            ChatGroup result = null;
            
            // The search starts after the chat-room and phone-book groups at the front, so only
            // user groups and "All" are compared.
            for (int i = getContactGroupStart(); i < contactGroups.size(); i++) {
                
                ChatGroup contactGroup = (ChatGroup)
                        contactGroups.elementAt(i);
                
                if (contactGroup.name.equals(groupName)) {
                    result = contactGroup;
                    break;
                }
            }
            
            return result;
            
        }
        
        return null;
    }
    
    /**
     * The visited chat rooms. The group is kept even while it is hidden from the contact list
     * (hideChatRooms), so it is not looked up by its position in contactGroups.
     */
    public RecentHistory getFirstGroup() {
        // Built on demand when resetContactGroups() left it out because chat rooms are hidden;
        // addChatRoomsGroup() sets it otherwise.
        if (chatRoomsGroup == null) {
            chatRoomsGroup = new RecentHistory("Chat rooms");
            Contact[] chatRooms = LocalStore.loadChatRooms();
            if (chatRooms != null) {
                chatRoomsGroup.replaceAll(chatRooms);
            }
        }
        return chatRoomsGroup;
    }
    
    public Contact getCurrentRoom() {
        return currentRoom;
    }
    
    public void setCurrentRoom(Contact room) {
        currentRoom = room;
    }
    
    /**
     * The value becomes the last argument of the next sendJoin in the room-info response.
     */
    public void setRoomNameFromInput(String roomName) {
        pendingRoomName = roomName;
    }
    
    /**
     * Set while a room is being created, so that onPresence() can report a clash with an existing
     * room of that name.
     */
    public void setNewRoomName(String roomName) {
        newRoomName = roomName;
    }

    /**
     * Returns the phone-book group, or null when it is hidden. It sits at index 0 when chat rooms
     * are hidden and at 1 behind them otherwise, the same positions addPhoneBookGroup() uses.
     */
    public SortedItemList getActiveGroupScreen() {
        
        if (settings.hidePhoneBook) {
            return null;
        }
        
        if (settings.hideChatRooms) {
            return (SortedItemList)
                    QuabedorController.contactGroups.elementAt(0);
        } else {
            return (SortedItemList)
                    QuabedorController.contactGroups.elementAt(1);
        }
        
    }
    
    public Vector getRegisteredNetworks() {
        return registeredNetworks;
    }
    
    public ChatManager getServiceConnection() {
        return serviceConnection;
    }

    public ChatController getChatController() {
        return chatController;
    }
    
    public Account getAccount() {
        return accountInfo;
    }
    
    /**
     * On the first call the stored settings are loaded, and defaults are used when nothing is
     * stored. Later calls return the same object, which saveSettings persists after each change.
     */
    public Settings getSettings() {
        // settings will be null on first run
        if (settings == null) {
            settings = LocalStore.loadSettings();
            if (settings == null) {
                settings = new Settings();
            }
        }
        return settings;
    }
    
    /**
     * Lazily loaded like the settings; onBytesSent and onBytesReceived add to this object, and
     * quit() saves it.
     */
    public Stats getStats() {
        // load settings from RMS
        if (stats == null) {
            stats = LocalStore.loadByteCount();
            if (stats == null) {
                stats = new Stats();
            }
        }
        return stats;
    }
    
    public static boolean isUtf8Supported() {
        return utf8Supported;
    }
    
    /**
     * Produces user@domain/Quabedor_MIDP. This requires loginCredentials to be set, otherwise it
     * throws a NullPointerException.
     */
    public String getLocalJid() {
        return loginCredentials.title + "@" + serviceConnection.getDomain()
                + "/" + "Quabedor_MIDP";
    }
    
    /**
     * When set, the next successful login fetches the roster again even though contacts are in
     * memory.
     */
    public void setSuppressConnecting(boolean suppressConnecting) {
        QuabedorController.suppressConnecting = suppressConnecting;
    }
    
    /**
     * Consumed and reset by the next connect(), which then shows its progress dialog.
     */
    public void setReconnectPending(boolean reconnectPending) {
        QuabedorController.reconnectPending = reconnectPending;
    }
    
    public FileUtils getFileUtils() {
        return fileUtils;
    }
    
    public ChatScreen getChatHistory() {
        return chatHistory;
    }
    
    /**
     * loginActive true means the next onConnected() registers the account. The counter is reset to
     * 0 on every set, and that value goes out with the first presence after login.
     */
    public void setLoginCredentials(TextItem item, boolean loginActive) {
        loginCredentials = item;
        loginRequested = loginActive;
        if (loginCredentials != null) {
            loginCredentials.count = 0;
        }
    }
    
    public TextItem getLoginCredentials() {
        return loginCredentials;
    }
    
    /**
     * Copies the map values into a new array in Hashtable enumeration order, without sorting;
     * later changes to the map do not change the array.
     */
    public Contact2[] getAllContacts() {
        Contact2[] result = new Contact2[contacts.size()];
        Enumeration elements = contacts.elements();
        int count = contacts.size();
        for (int i = 0; i < count; i++) {
            result[i] = (Contact2) elements.nextElement();
        }
        return result;
    }
    
    /**
     * Builds a list sorted by lower-case name with an insertion sort, keeping all contacts or only
     * online ones. It returns null, not an empty vector, when the roster is empty.
     */
    public Vector getOnlineContacts(boolean onlineOnly) {
        
        Vector result = null;
        
        int contactCount = contacts.size();
        if (contacts != null && contactCount > 0) {
            
            result = new Vector(contactCount);
            
            Enumeration elements = contacts.elements();
            for (int i = 0; i < contactCount; i++) {
                
                Contact2 contact = (Contact2) elements.nextElement();
                
                if (!onlineOnly || contact.isOnline()) {
                    
                    if (result.size() != 0) {
                        
                        boolean placed = false;
                        
                        // the current contact will be added after a comparison
                        Contact2 element;
                        
                        int groupSize = result.size();
                        for (int j = 0; j < groupSize; j++) {
                            
                            element = (Contact2) result.elementAt(j);
                            
                            String tmpCons = contact.name;
                            String tmpCn = element.name;
                            
                            // compareTo <= 0 inserts before the first entry that is not smaller.
                            // For "Carl" into [alice, bob, dave], "carl" beats "alice" and "bob"
                            // and meets "dave", so it lands at index 2. Equal names go in front of
                            // the existing entry.
                            if (tmpCons.toLowerCase().compareTo
                                    (tmpCn.toLowerCase()) <= 0) {
                                
                                // add contact to list at right position
                                result.insertElementAt(contact, j);
                                placed = true;
                                break;
                            }
                            
                        }
                        
                        // when name is biggest, add contact to the end of list
                        if (!placed) {
                            result.addElement(contact);
                        }
                        
                    } else {
                        result.addElement(contact);
                    }
                    
                }
                
            }
        }
        
        return result;
        
    }
    
    /**
     * Removes the contact from the map (keyed by the lower-case jid) and from every user group.
     */
    public void removeContact(Contact2 item) {
        
        // Only a contact found in the map under its lower-case jid is removed; a null or unknown
        // contact is ignored.
        if (item != null && contacts.get(item.jid.toLowerCase()) != null) {
            
            // remove from map
            if (contacts != null) {
                contacts.remove(item.jid.toLowerCase());
            }
            
            // remove from all groups
            int contactGroupsSize = contactGroups.size();
            // Visits the user groups and "All"; the chat-room and phone-book groups at the front
            // never hold roster contacts.
            for (int i = getContactGroupStart();
                    i < contactGroupsSize; i++) {

                ChatGroup contactGroup = (ChatGroup)
                        contactGroups.elementAt(i);

                contactGroup.removeContact(item);
            }
            
            item = null;
            
        }
        
    }
    
    /**
     * Resets the session flags, optionally shows the connecting dialog and starts the connection.
     * The login itself follows in onConnected().
     */
    public void connect(ScreenListener screen, boolean isDialogVisible) {
        
        // A pending reconnect forces the dialog once, whatever isDialogVisible says.
        if (reconnectPending) {
            connectingVisible = true;
            reconnectPending = false;
        } else {
            connectingVisible = isDialogVisible;
        }
        
        connected = false;
        errorShown = false;
        // forceUpdate true makes onConnectionLost() retry the connection even when the failure
        // flag is set.
        forceUpdate = true;
        
        // Other flows, such as room creation, point the message listener at a ChatRoomScreen;
        // every new connection routes stanzas back here.
        serviceConnection.setMessageListener(instance);
        
        // determine listener for notification screen
        ScreenListener notificationListener = screen;
        // Without a listener the main menu receives the dialog's key events.
        if (notificationListener == null) {
            notificationListener = contactListScreen;
        }
        
        // show progress dialog if necessary
        if (connectingVisible) {
            // The last argument is a content-cache key: cached content stored under
            // "COMMUNICATION" replaces the default text inside startProgress().
            startProgress(1, null, "Connecting...",
                    "Connecting to the Chatterly server...",
                    notificationListener, "COMMUNICATION");
            notificationListener = null;
        }
        
        // connect to server
        serviceConnection.connect();
        
    }
    
    /**
     * newState true ends the session (shutdown, or quitting the app when not connected), and false
     * only disconnects. sendDisconnect is stored as forceUpdate, which decides whether
     * onConnectionLost() reconnects.
     */
    public void setConnected(boolean newState, boolean sendDisconnect) {
        
        forceUpdate = sendDisconnect;
        
        if (serviceConnection != null && serviceConnection.isConnected()) {
            
            // Records whether this was a deliberate shutdown. onTimeout(1) calls
            // setConnected(false, true): errorShown false and forceUpdate true, so a following
            // lost-connection callback reconnects instead of exiting.
            errorShown = newState;
            
            if (newState) {
                serviceConnection.shutdown();
            } else {
                serviceConnection.disconnect();
            }
            
        } else {
            // When not connected, only newState true has an effect: the app quits, and false does
            // nothing.
            if (newState) {
                Quabedor.quitApp();
            }
        }
        
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Displays the canvas with the current screen.
     */
    public void showContactList() {
        
        display.setCurrent(canvas);
        repaintCanvas();
    }
    
    /**
     * Records the return target without changing what is displayed.
     */
    public void setCurrentScreen(BaseScreen screen) {
        currentScreen = screen;
    }
    
    /**
     * Sets the screen that is displayed and receives keyboard input.
     *
     * @param screen        The screen.
     */
    public void setPreviousScreen(BaseScreen screen) {
        previousScreen = screen;
        // Repaints at once so the new screen appears without waiting for the next event.
        repaintCanvas();
    }
    
    public BaseScreen getPreviousScreen() {
        return previousScreen;
    }
    
    /**
     * Makes the main menu both the return target and the displayed screen, refreshes it, and
     * forgets the profile and chat screens that were kept for going back.
     */
    public void returnToMainScreen() {
        if (awaitingReply) {
            awaitingReply = false;
        }
        createMainScreen();
        setPreviousScreen(contactListScreen);
        contactListScreen.refreshAll();
        contactListScreen.onShow(); // the menu follows the open chats and the unread counts
        profileReturnScreen = null;
        savedScreen = null;
    }

    /**
     * The first call builds and initializes the main menu. Later calls only set its notification
     * count to -1, which never matches a recount, so the next paint relayouts and updates the
     * indicator.
     */
    public void createMainScreen() {

        if (contactListScreen == null) {
            contactListScreen = new MainMenuScreen();
            contactListScreen.updateNotifications();
            contactListScreen.initialize();
        } else {
            contactListScreen.setNotificationCount(-1);
        }
        // Only the return target is set; callers call setPreviousScreen() or closeCurrentScreen()
        // to display it.
        currentScreen = contactListScreen;
    }
    
    /**
     * Every show method below follows this pattern: build, initialize, record as currentScreen and
     * display through setPreviousScreen(). A later closeCurrentScreen() therefore returns to this
     * screen.
     */
    public void showSplashScreen(int type) {
        SplashScreen screen = new SplashScreen(type);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }

    public void showContactUpdateScreen(Option[] contactUpdates) {
        ContactSyncScreen screen = new ContactSyncScreen(contactUpdates);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }

    public void showPhoneBookScreen(int type, ContactRecord[] contactRecords) {
        ContactSyncScreen screen = new ContactSyncScreen(type, contactRecords);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }
    
    /**
     * Keeps the loading screen in connectingScreen so the registration result can reach it.
     */
    public void showLoadingScreen(int type) {
        
        connectingScreen = new RegistrationScreen(type);
        connectingScreen.initialize();
        
        currentScreen = connectingScreen;
        setPreviousScreen(connectingScreen);
    }
    
    /**
     * Snapshots all settings before the settings screen opens. onSettingsChanged() compares against
     * this copy, so every field that onSettingsChanged() inspects must be passed here.
     */
    public void showProfileScreen(int type) {
        // keep a copy of the current settings to detect changes later
        oldSettings = new Settings(settings.hideOffline,
                settings.sortByCommunity,
                settings.callVolume, settings.callVibration,
                settings.chatVolume, settings.chatVibration, settings.messageVolume,
                settings.messageVibration, settings.userName, settings.password,
                settings.autoCollapse, settings.locationEnabled,
                settings.serverHost, settings.secureConnection, settings.storeContactList,
                settings.rosterVersion, settings.connectionType,
                settings.appFontSize, settings.menuFontSize,
                settings.connectionTested, settings.communityPromptShown,
                settings.promptedVersion, settings.profilePromptShown,
                settings.hideChatRooms, settings.hidePhoneBook,
                settings.cameraResolution, settings.cameraNoticeShown);
        // The controller is passed as the screen's listener.
        SettingsScreen screen = new SettingsScreen(type, this);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }
    
    public void showInfoScreen(int type) {
        AccountSettingsScreen screen = new AccountSettingsScreen(type);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }
    
    public void showObjectScreen(int type, Object object) {
        AccountSettingsScreen screen = new AccountSettingsScreen(type, object);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }
    
    /**
     * Opens the message list with the delayed argument set to false.
     */
    public void showDelayedScreen(int type) {
        showBooleanScreen(type, false);
    }
    
    public void showBooleanScreen(int type, boolean delayed) {
        MessageListScreen screen = new MessageListScreen(type, delayed);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }
    
    public void showAccountScreen(int type, ListItem account, boolean delayed) {
        MessageDetailScreen screen = new MessageDetailScreen(type, account,
                delayed);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }
    
    public void showAccountIndexScreen(int type, ListItem account, int index) {
        MessageDetailScreen screen = new MessageDetailScreen(type, account,
                index);
        screen.initialize();
        currentScreen = screen;
        setPreviousScreen(screen);
    }
    
    /**
     * The result screen is kept in resultScreen and reports to the given listener.
     */
    public void showDialogScreen(int type, ResultListener listener) {
        
        resultScreen = new ResultScreen(type, listener);
        resultScreen.initialize();
        
        currentScreen = resultScreen;
        setPreviousScreen(resultScreen);
        
    }
    
    /**
     * Displays a contact screen.
     *
     * @param type      The screen type.
     * @param item      The contact to associate with the screen.
     */
    public void showContactScreen(int type, Contact2 item) {
        // directBack is false for this variant.
        showContactFlagScreen(type, item, false);
    }
    
    /**
     * Each call replaces the shared inviteScreen, which the language-list response and
     * showInviteScreen() reuse.
     */
    public void showContactFlagScreen(int type, Contact2 item, boolean directBack) {
        
        inviteScreen = new ContactScreen(type, item, this, directBack);
        inviteScreen.initialize();
        
        currentScreen = inviteScreen;
        setPreviousScreen(inviteScreen);
        
    }
    
    public void showContactIndexScreen(int type, Contact2 item, int value) {
        
        inviteScreen = new ContactScreen(type, item, this, value);
        inviteScreen.initialize();
        
        currentScreen = inviteScreen;
        setPreviousScreen(inviteScreen);
        
    }
    
    public void showObjectAlert(int type, Object object) {
        
        // A contact screen built from an arbitrary object, with no contact and no listener.
        inviteScreen = new ContactScreen(type, object);
        inviteScreen.initialize();
        
        currentScreen = inviteScreen;
        setPreviousScreen(inviteScreen);
        
    }
    
    /**
     * Queues a subscription request, skipping duplicates (isSameContact) under the vector's lock.
     * A new request is shown at once in mode 1, unless a prompt is awaiting its reply or a mode-1
     * contact screen is already on display. Otherwise it waits until onAction() or
     * handleAwaitingReply() shows it.
     */
    private void addPendingContact(Contact2 item) {
        
        if (pendingContacts == null) {
            pendingContacts = new Vector();
        }
        
        Contact2 pendingListener = null;
        
        boolean found = false;
        
        synchronized (pendingContacts) {
            
            int size = pendingContacts.size();
            for (int i = 0; i < size; i++) {
                pendingListener = (Contact2) pendingContacts.elementAt(i);
                if (pendingListener.isSameContact(item)) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                pendingContacts.addElement(item);
            }
        }
        
        // While a first-login prompt is open the request only waits; handleAwaitingReply() shows
        // it afterwards.
        if (!found && !isAwaitingReply()) {
            if (item != null) {
                // display authentication request
                boolean redirect = true;
                // A request screen already on display (mode 1) keeps the new one queued;
                // onAction() shows it after the current one is answered.
                if (previousScreen instanceof ContactScreen) {
                    redirect = ((ContactScreen) previousScreen).getMode()
                            != 1;
                }
                if (redirect) {
                    // remember the current screen to return to it later
                    setDeferredScreen(currentScreen);
                    showContactFlagScreen(1, item, false);
                }
            }
        }
    }
    
    /**
     * Contact screen variant that also receives an array of contacts.
     */
    public void showContactsScreen(int type, Contact2 item, Contact2[] groups) {
        inviteScreen = new ContactScreen(type, item, groups, this);
        inviteScreen.initialize();
        currentScreen = inviteScreen;
        setPreviousScreen(inviteScreen);
    }
    
    /**
     * Kept in roomScreen so that showTextInput() can reuse it for a password prompt.
     */
    public void showTextScreen(int type) {
        
        roomScreen = new ChatRoomScreen(type);
        roomScreen.initialize();
        
        currentScreen = roomScreen;
        setPreviousScreen(roomScreen);
    }
    
    /**
     * Asks for a room password. The existing room screen is reused unless there is none or the
     * main menu is the return target, in which case a type-8 room screen is built.
     * closeCurrentScreen() clears the error dialog before the room screen is displayed.
     */
    public void showTextInput(String value) {
        
        if (roomScreen == null || currentScreen == contactListScreen) {
            roomScreen = new ChatRoomScreen(8);
        }
        roomScreen.promptPassword(value);
        closeCurrentScreen();
        
        currentScreen = roomScreen;
        setPreviousScreen(roomScreen);
    }
    
    /**
     * Adds the chat and shows the chat screen unless a prompt is awaiting its reply.
     * contactListScreen must already exist, since its notifications are updated in both cases.
     */
    public void showChatScreen(Object chatGroup) {
        
        addChatObject(chatGroup);
        
        if (!awaitingReply) {
            currentScreen = chatHistory;
            setPreviousScreen(chatHistory);
            chatScreenOpen = false;
        }
        contactListScreen.updateNotifications();
    }
    
    /**
     * Opens a chat for the given object in the chat screen.
     *
     * @param chatObject    The contact or room to chat with.
     */
    public void addChatObject(Object chatObject) {
        
        // The chat screen is built once and then kept; every later chat is added to the same
        // instance.
        if (chatHistory == null) {
            chatHistory = new ChatScreen();
            chatHistory.initialize();
        }
        chatHistory.addItem(chatObject);
    }
    
    /**
     * Brings the existing chat screen to the front without adding a chat. It does nothing while a
     * prompt awaits its reply or before any chat exists.
     */
    public void showPendingChat() {
        if (!awaitingReply && chatHistory != null) {
            currentScreen = chatHistory;
            setPreviousScreen(chatHistory);
            chatScreenOpen = false;
            contactListScreen.updateNotifications();
        }
    }
    
    /**
     * Shows a notification screen over the current one. currentScreen is left unchanged, so
     * closeCurrentScreen() goes back to the screen underneath. Any previous notification screen is
     * closed first, so only one exists.
     */
    public void showProgress(int event, Contact2 group,
            String subject, ScreenListener listener) {
        
        // clear any previous progress screen
        if (progressScreen != null) {
            progressScreen.close();
            progressScreen = null;
        }
        
        progressScreen = new NotificationScreen(event, group,
                subject, listener);
        progressScreen.initialize();
        
        setPreviousScreen(progressScreen);
    }
    
    /**
     * Shows a file screen built from one file item.
     */
    public void showDetailScreen(int screenId, FileItem resultData) {
        // release current dialog screen
        dialogScreen = null;
        dialogScreen = new FileScreen(screenId, resultData);
        showCurrentDialog();
    }
    
    public void showDetailIndexScreen(int screenId, FileItem resultData,
            int value) {
        // release current dialog screen
        dialogScreen = null;
        dialogScreen = new FileScreen(screenId, resultData, value);
        showCurrentDialog();
    }
    
    /**
     * Builds the file screen. For screen ids 8 and 10, the first time only, the camera notice
     * (screen 7) is shown instead. Key 7 then either displays the prepared dialog (right) or opens
     * the camera settings (left).
     */
    public void showVectorScreen(int screenId, Vector vector,
            boolean notify, Contact2 contact) {
        // release current dialog screen
        dialogScreen = null;
        dialogScreen = new FileScreen(screenId, vector, notify, contact);
        
        // if the camera notice was not yet shown, display it
        if (!settings.cameraNoticeShown && (screenId == 8 || screenId
                == 10)) {
            // The flag is saved before the notice is shown, so the notice appears only once for
            // the stored settings.
            settings.cameraNoticeShown = true;

            // save application settings
            LocalStore.saveSettings(settings);

            // show notification that camera settings are default ones
            showProgress(7, null, "Your camera's resolution is now set to the default"
                    + " values. Do you want to change this? You can change it also"
                    + " later by going to the camera settings screen.", this);

            return;
        }
        
        showCurrentDialog();
        
    }
    
    /**
     * currentScreen is set before initialize(), so the dialog is already the return target while
     * it initializes.
     */
    private void showCurrentDialog() {
        currentScreen = dialogScreen;
        
        dialogScreen.initialize();
        setPreviousScreen(dialogScreen);
        
    }
    
    /**
     * Notification screen without contact or text.
     */
    public void showScreenFor(int screenId, ScreenListener listener) {
        showProgress(screenId, null, null, listener);
    }
    
    /**
     * true picks screen 40 and false screen 3; both report to the controller and close through
     * onLeftSelected().
     */
    public void showErrorMessage(String message, boolean closeCurrentScreen) {
        
        int screenId = 3;
        if (closeCurrentScreen) {
            screenId = 40;
        }
        
        showProgress(screenId, null, message, instance);
    }
    
    /**
     * Closes the notification overlay and displays currentScreen again. When there is no current
     * screen, loading screen 2 is shown instead. The notification count is reset to -1 so the next
     * paint recounts and relayouts.
     */
    public void closeCurrentScreen() {
        
        // close the progress screen
        if (progressScreen != null) {
            progressScreen.close();
        }
        
        // determine the screen to show again
        if (currentScreen != null) {
            // Assigned directly instead of through setPreviousScreen(); the single repaint at the
            // end covers it.
            previousScreen = currentScreen;
        } else {
            // showLoadingScreen() sets both currentScreen and previousScreen, so the code below
            // finds a screen to update.
            showLoadingScreen(2);
        }
        
        progressScreen = null;
        
        if (previousScreen != null) {
            
            previousScreen.setNotificationCount(-1);
            if (previousScreen == contactListScreen) {
                // Coming back to the main menu ends any pending prompt.
                if (awaitingReply) {
                    awaitingReply = false;
                }
                contactListScreen.updateNotifications();
            }
            
        }
        
        repaintCanvas();
        
    }
    
    /**
     * Shows the text-input box (MessageTextBox); the text entered goes to the callback.
     */
    public void showTextBox(LabeledTextField textField, InputCallback
		callback, String title, String text, int maxSize,
		int constraints, boolean allowTemplate, String okLabel,
		String cancelLabel, boolean allowEmoticons) {
        
        textBox = new MessageTextBox(
            title, text, maxSize, constraints, this,
		textField, callback, allowTemplate,
		okLabel, cancelLabel, allowEmoticons
        );
        
        // The text box replaces the canvas as the current Displayable; showContactList() or
        // redisplayTextBox() switch between them.
        display.setCurrent(textBox);
    }
    
    public void redisplayTextBox() {
        if (textBox != null) {
            display.setCurrent(textBox);
        }
    }
    
    /**
     * Drops the reference and asks for garbage collection; handleSessionEvent() looks at this
     * field before taking the display away from the text box.
     */
    public void clearTextBox() {
        if (textBox != null) {
            textBox = null;
            System.gc();
        }
    }
    
    /**
     * Shows one chat group on its own screen.
     */
    public void showGroupScreen(int groupId, ChatGroup contactGroup) {
        
        ContactGroupScreen screen = new ContactGroupScreen(groupId, contactGroup);
        screen.initialize();
        
        currentScreen = screen;
        setPreviousScreen(screen);
    }
    
    /**
     * Draws the current screen.
     *
     * @param g    The graphics object.
     */
    public void paintCurrentScreen(Graphics g) {
        
        if (previousScreen != null) {
            
            // update notification status in statusline
            int contactReloadCount = previousScreen.getNotificationCount();
            previousScreen.setNotificationCount(previousScreen.countNotifications());
            
            if (previousScreen.getNotificationCount() != contactReloadCount) {
                if (previousScreen.getNotificationCount() > 0) {
                    BaseScreen.setIndicator(5);
                } else {
                    BaseScreen.setIndicator(0);
                }
                
                previousScreen.relayout();
            }
            
            // draw the screen
            previousScreen.paintScreen(g);
            
        }
    }
    
    /**
     * Handles the key pressed event.
     *
     * @param keyCode   The code of the pressed key.
     */
    public void keyPressed(int keyCode) {
        if (previousScreen != null) {
            int jflName = 0;
            // Codes -6 and -7 skip the game-action lookup and are passed with action 0;
            // getGameAction throws IllegalArgumentException for codes the canvas does not
            // recognise, which also leaves 0.
            if (keyCode != -6 && keyCode != -7) {
                try {
                    jflName = canvas.getGameAction(keyCode);
                } catch (IllegalArgumentException iae) {
                    // key cant be mapped
                }
            }
            previousScreen.keyPressed(keyCode, jflName);
        }
    }
    
    public void keyReleased(int keyCode) {
        if (previousScreen != null) {
            // Unlike keyPressed and keyRepeated, every code, -6 and -7 included, goes through
            // getGameAction here.
            int keyImportance = 0;
            try {
                keyImportance = canvas.getGameAction(keyCode);
            } catch (IllegalArgumentException iae) {
                // key cant be mapped
            }
            previousScreen.keyReleased(keyCode, keyImportance);
        }
    }
    
    public void keyRepeated(int keyCode) {
        if (previousScreen != null) {
            int jflName = 0;
            if (keyCode != -6 && keyCode != -7) {
                try {
                    jflName = canvas.getGameAction(keyCode);
                } catch (IllegalArgumentException iae) {
                    // key cant be mapped
                }
            }
            previousScreen.keyRepeated(keyCode, jflName);
        }
    }
    
    /**
     * Repaints the canvas.
     */
    public void repaintCanvas() {
        canvas.repaint();
    }
    
    /**
     * Runs when the login succeeds. It marks the session connected, saves the account and asks for
     * call responses. With an empty roster, or when suppressConnecting is set, the roster is
     * loaded again. A reconnect that kept the contacts only resets their presence and announces
     * the client's own presence.
     */
    private void loadContactsAfterLogin() {
        
        if (connectingVisible && progressScreen != null) {
            // The connecting dialog's timeout stops here; the roster branches below restart it
            // when they reuse the dialog.
            progressScreen.cancelTimeout();
        }
        
        connected = true;
        loginRequested = false;
        
        // save login credentials
        LocalStore.saveAccount(loginCredentials);
        // Default message templates are stored on the first login that finds none.
        if (LocalStore.loadTemplates() == null) {
            LocalStore.saveDefaultTemplates();
        }
        
        requestCallResponses();
        
        // Roster path: with storeContactList the version is checked first so the stored roster can
        // be reused; otherwise the whole roster is requested.
        if (contacts.size() == 0 || suppressConnecting) {
            
            if (settings.storeContactList) {
                
                if (connectingVisible) {
                    
                    if (!profileLoaded) {
                        startProgress(1, null,
                                "Checking contact list...",
                                "Loading local contact list...",
                                QuabedorController.instance, null);
                    } else if (progressScreen != null) {
                        progressScreen.setTitle("Checking contact list...");
                        progressScreen.resetTimeout();
                    }
                    
                }
                
                // The answer reaches onStanza(): a matching version loads the stored roster,
                // anything else falls back to sendRoster().
                serviceConnection.sendRosterVersionRequest();
                
            } else {
                
                if (connectingVisible) {
                    
                    if (!profileLoaded) {
                        startProgress(1, null,
                                "Syncing contact list...",
                                "Synchronizing local contact list...",
                                QuabedorController.instance, null);
                    } else if (progressScreen != null) {
                        progressScreen.setTitle("Syncing contact list...");
                        progressScreen.resetTimeout();
                    }
                    
                }
                
                // The result arrives through onRosterResult().
                serviceConnection.sendRoster();
                
            }
            
        } else {

            Contact2[] allContacts = getAllContacts();
            for (int i = 0; i < allContacts.length; i++) {
                // all contacts are offline first
                if (allContacts[i].status != 3) {
                    allContacts[i].status = 3;
                }
            }
            
            // restore application status
            if (accountInfo.phoneRegistered) {
                // The token is added again because phoneRegistered survives from the earlier
                // session in this run.
                statusText = TextUtil.addToken(" ", statusText,
                        ChatManager.voiceProtocol);
            }

            // A full login sends the same presence from the phone-number response instead.
            serviceConnection.sendPresenceCode(2, null, "10",
                    loginCredentials.count);

            // A visible reconnect (the retry dialog's choice) ends here: the progress dialog
            // closes on the screen it covered.
            if (connectingVisible) {
                closeCurrentScreen();
            }

        }
        
    }
    
    /**
     * Public entry point for notices; the work is done by addChatNoticeInternal().
     */
    public void addChatNotice(Contact2 owner, String message,
            String keyword, int eventId) {
        addChatNoticeInternal(owner, message, keyword, eventId);
    }
    
    /**
     * eventId -1 means no typing-state change. A non-empty message also opens the chat in the
     * background and appends it under the owner's name, so owner must be non-null then.
     */
    private void addChatNoticeInternal(Contact2 owner, String message,
            String keyword, int eventId) {
        
        if (eventId != -1 && chatHistory != null) {
            chatHistory.onTypingState(owner, eventId);
        }
        
        if (message != null && message.length() > 0) {
            
            ensureChatOpen(owner);
            chatHistory.addMessage(owner, owner.name, message, keyword);
            
        }
        
    }
    
    /**
     * object is the chat the message belongs to (a contact or a room), and owner is the sender
     * whose name is shown; empty or null messages are dropped.
     */
    public void addChatMessage(Object object, Contact2 owner,
            String message, String keyword) {
        
        if (message != null && message.length() > 0) {
            
            ensureChatOpen(object);
            chatHistory.addMessage(object, owner.name,
                    message, keyword);
            
        }
        
    }
    
    private void ensureChatOpen(Object object) {
        // open the chat in the background if the chat screen is not shown
        if (previousScreen != chatHistory && currentScreen != chatHistory) {
            
            // The old flag is remembered so the main menu is updated only for the first chat
            // opened in the background.
            boolean open = chatScreenOpen;
            chatScreenOpen = true;
            
            addChatObject(object);
            
            if (!open && contactListScreen != null) {
                contactListScreen.updateNotifications();
            }
        }
    }
    
    /**
     * Reacts to session events. 1 and 2 bring the canvas back unless a text box is shown, and 2
     * also plays the chat tone. 3 only plays the message tone and vibrates. 4 starts a repeating
     * ring, and 5 plays the ready-to-call tone. Volumes and vibration lengths of 0 or less are
     * skipped.
     */
    public void handleSessionEvent(int event) {
        switch (event) {
            case 1:
                // The text box keeps the display while the user types.
                if (textBox != null && textBox.isShown()) {
                    break;
                }
                showContactList();
                break;
                
            case 2:
                // Unlike case 1, the tone and vibration still play when a text box is shown.
                if (textBox == null || !textBox.isShown()) {
                    showContactList();
                }
                setFullscreen(true);
                if (settings.chatVolume > 0) {
                    fileUtils.playTone("chat", settings.chatVolume);
                }
                if (settings.chatVibration > 0) {
                    vibrate(settings.chatVibration);
                }
                break;
                
            case 3:
                // play sound
                if (settings.messageVolume > 0) {
                    fileUtils.playTone("chat", settings.messageVolume);
                }
                if (settings.messageVibration > 0) {
                    vibrate(settings.messageVibration);
                }
                break;
                
            case 4:
                showContactList();
                setFullscreen(true);
                if (settings.callVolume > 0) {
                    // The call sound is loaded and played here; stopRing() stops and closes it.
                    fileUtils.loadSound("call");
                    fileUtils.play(settings.callVolume);
                }
                // A ring that is still repeating is replaced, not doubled.
                if (ringTimer != null) {
                    ringTimer.cancel();
                }
                ringTimer = new Timer();
                // The counter is reset before scheduling; the task repeats every 4000 ms from the
                // start and counts down through decrementRingCounter().
                ringCounter = 10;
                ringTimer.schedule(new PollTask(this, null), 0L, 4000L);
                break;
                
            case 5:
                if (settings.callVolume > 0) {
                    fileUtils.playTone("readytocall", settings.callVolume);
                }
                if (settings.callVibration > 0) {
                    vibrate(settings.callVibration);
                }
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Only acts while a ring timer exists. It stops the sound, and closes the notification only if
     * that notification is what is displayed.
     */
    public void stopRing() {
        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer = null;
            fileUtils.stop();
            fileUtils.close();
            if (previousScreen == progressScreen) {
                closeCurrentScreen();
            }
        }
    }
    
    /**
     * Duration in milliseconds, passed to Display.vibrate.
     */
    public void vibrate(int durationMiliseconds) {
        getDisplay().vibrate(durationMiliseconds);
    }
    
    public void setFullscreen(boolean on) {
    }
    
    /**
     * Copies sender, type, status and show from the presence into the contact, then lets every
     * group re-sort or refresh it.
     */
    private void updateContactFromPacket(Contact2
            contactObject, PresenceStanza iqPresenceStanza) {
        
        contactObject.updatePresence(
                iqPresenceStanza.getFrom(),
                iqPresenceStanza.getType(),
                iqPresenceStanza.getStatus(),
                iqPresenceStanza.getShow());
        
        updateGroupsForContact(contactObject);
        
    }

    /**
     * contactGroups must exist; the chat-room and phone-book groups are skipped through
     * getContactGroupStart().
     */
    public void updateGroupsForContact(Contact2 contactObject) {

        // update group
        int contactGroupsSize = contactGroups.size();
        for (int i = getContactGroupStart();
                i < contactGroupsSize; i++) {

            ChatGroup contactGroup = (ChatGroup)
                    contactGroups.elementAt(i);

            contactGroup.updateContact(contactObject);
        }
        
    }
    
    /**
     * Dispatches IQ responses by kind through the CallErrorCodes predicates. key 4 marks an error
     * response, and any other key takes the result branch. Responses that are not IqStanza are
     * ignored.
     */
    public void onStanza(Response response, int key) {
        
        if (response instanceof IqStanza) {
            
            IqStanza iqPacket = (IqStanza) response;
            if (key == 4) {
                
                String errorMessage = null;
                
                // The code is read once but compared only for login (7) and registration (8).
                int errorCode = CallErrorCodes.getErrorCode((Response) iqPacket);
                
                if (CallErrorCodes.isLogin(iqPacket)
                        && errorCode == 7) {
                    
                    errorMessage = "Hmm, looks like an unknown username," +
                            " wrong password or both were entered.";
                    
                } else if (CallErrorCodes.isRegistration(iqPacket)
                        && errorCode == 8) {
                    
                    errorMessage = "This username is already registered," +
                            " please choose a different one.";
                    
                } else if (CallErrorCodes.isRosterVersion(iqPacket)) {
                    
                    // A failed version check falls back to fetching the whole roster, the same way
                    // a version mismatch does.
                    if (connectingVisible) {
                        
                        if (!profileLoaded) {
                            startProgress(1, null,
                                    "Syncing contact list...",
                                    "Synchronizing local contact list...",
                                    QuabedorController.instance, null);
                        } else {
                            if (progressScreen != null) {
                                progressScreen.setTitle("Syncing contact list...");
                                progressScreen.resetTimeout();
                            }
                        }
                        
                    }
                    // synchronize local contact list
                    QuabedorController.serviceConnection.sendRoster();
                    
                } else if (CallErrorCodes.isProfileGet(iqPacket)) {
                    
                    handleProfileGet(iqPacket, 4);
                    
                } else if (CallErrorCodes.isProfileSave(iqPacket)) {
                    
                    handleProfileSave(iqPacket, 4);
                    
                } else if (CallErrorCodes.isOtherProfile(iqPacket)) {
                    
                    handleOtherProfile(iqPacket, 4);
                    
                } else if (CallErrorCodes.isServerMessages(iqPacket)
                        || CallErrorCodes.isCallResponses(iqPacket)) {
                    // nothing to do here
                    return;
                    
                } else if (CallErrorCodes.isSmsInvite(iqPacket)) {
                    
                    // Every SMS-invite error shows a message, using a default text when the server
                    // sends none.
                    errorMessage = CallErrorCodes.getErrorText(iqPacket);
                    if (errorMessage == null) {
                        errorMessage = "Oops, an unknown error occurred.";
                    }
                    
                } else {
                    // For other requests the server text may be null, and then nothing is shown.
                    errorMessage = CallErrorCodes.getErrorText(iqPacket);
                }
                
                if (errorMessage != null) {
                    // Screen 40 is closed again by onLeftSelected().
                    showErrorMessage(errorMessage, true);
                }
                
            } else if (CallErrorCodes.isLogin(iqPacket)) {
                
                loadContactsAfterLogin();
                
            } else if (CallErrorCodes.isRegistration(iqPacket)) {
                
                // The new account is created, so the next connection logs in instead of
                // registering.
                loginRequested = false;
                
                if (connectingScreen != null) {
                    RegistrationScreen.setNewAccount(false);
                }
                
                // Calls the connection directly instead of connect(), so the flags are not reset
                // and no new dialog appears; onConnected() then sends the login.
                QuabedorController.serviceConnection.connect();
                
            } else if (CallErrorCodes.isRosterVersion(iqPacket)) {
                
                // Stays true when the server sends no version, the version differs, or nothing is
                // stored locally.
                boolean retry = true;
                
                pendingUsername = CallErrorCodes.getRosterVersion(iqPacket);
                // The stored contacts are reused only when the server's roster version matches the
                // one saved in settings.rosterVersion. Otherwise the roster is synchronised.
                if (pendingUsername != null && pendingUsername.equals(
                        settings.rosterVersion)) {
                    
                    if (connectingVisible && progressScreen != null) {
                        // indicate contact list access
                        progressScreen.setTitle("Loading contact list...");
                        progressScreen.cancelTimeout();
                    }
                    
                    Contact2[] contactList = LocalStore.loadRoster();
                    
                    if (contactList != null) {
                        // use the locally stored contact list
                        retry = false;
                        // loaded true keeps applyContacts() from writing the stored roster back.
                        applyContacts(contactList, true);
                    }
                    
                }
                
                if (retry) {
                    
                    if (connectingVisible) {
                        
                        if (!profileLoaded) {
                            startProgress(1, null,
                                    "Syncing contact list...",
                                    "Synchronizing local contact list...",
                                    QuabedorController.instance, null);
                        } else {
                            if (progressScreen != null) {
                                progressScreen.setTitle("Syncing contact list...");
                                progressScreen.resetTimeout();
                            }
                        }
                        
                    }
                    
                    // synchronize local contact list
                    QuabedorController.serviceConnection.sendRoster();
                    
                }
                
            } else if (CallErrorCodes.isPhoneNumber(iqPacket)) {
                
                // Reached after applyContacts() asked for the phone number; an empty or missing
                // number counts as not registered.
                String status = CallErrorCodes.getPhoneNumber(iqPacket);
                accountInfo.phoneRegistered = status != null
                        && status.length() > 0;
                accountInfo.registeredPhone = status;
                
                // restore application status
                if (accountInfo.phoneRegistered) {
                    statusText = TextUtil.addToken(" ",
                            statusText, ChatManager.voiceProtocol);
                }
                
                // The first presence after a full login goes out here.
                QuabedorController.serviceConnection.sendPresenceCode(2, null, "10",
                        loginCredentials.count);
                
                // Prompt order: on the first login screen 44 asks for a number when none is
                // registered and screen 32 appears otherwise; a newer version than
                // settings.promptedVersion also gets screen 32; anything else goes straight to the
                // main menu. awaitingReply stays set while the prompt is open.
                if (firstLogin) {
                    
                    awaitingReply = true;
                    // asked once: a reconnect in the same run does not ask again
                    firstLogin = false;
                    
                    if (!accountInfo.phoneRegistered) {
                        // indicate that a phone number is required
                        startProgress(44, null, null,
                                "In order to use the Call or Buzz feature," +
                                " please enter your phone number now.",
                                this, null);
                    } else {
                        showScreenFor(32, this);
                    }
                    
                } else if (TextUtil.isNewVersion(Quabedor.getVersion(),
                        settings.promptedVersion)) {
                    
                    awaitingReply = true;
                    
                    showScreenFor(32, this);
                    
                } else {
                    returnToMainScreen();
                }
                
                // Credits are requested only when the voice token is part of the status text.
                if (statusText.indexOf(ChatManager.voiceProtocol) != -1) {
                    requestNotifications();
                }
                
            } else if (CallErrorCodes.isCredits(iqPacket)) {
                
                int count = CallErrorCodes.getCredits(iqPacket);
                // -1 keeps the last known credit count.
                if (count != -1) {
                    accountInfo.count = count;
                }
                
            } else if (CallErrorCodes.isUpdate(iqPacket)) {
                
                String version = CallErrorCodes.getVersion(iqPacket);
                if (version != null) {
                    handleUpdateAvailable(iqPacket, version);
                }
                
            } else if (CallErrorCodes.isCallRequests(iqPacket)) {
                
                // get previously stored call requests
                ListItem[] existingAccounts = null;
                // Requests already stored under kind 3 are compared by their extra id, so repeated
                // requests are neither stored nor shown again.
                Vector vector = LocalStore.loadMessages(3);
                if (vector != null && vector.size() > 0) {
                    existingAccounts = new ListItem[vector.size()];
                    vector.copyInto(existingAccounts);
                }
                
                ListItem[] callRequests =
                        CallErrorCodes.getCallRequests(iqPacket);
                if (callRequests != null) {
                    for (int i = 0; i < callRequests.length; i++) {
                        Contact2 contact = findContact(callRequests[i].jid);
                        // Requests from senders not in the roster are skipped.
                        if (contact != null) {
                            
                            callRequests[i].title =
                                    contact.name;
                            String tmpAnswer = CallErrorCodes.getCallMessage(
                                    iqPacket, i);

                            if (tmpAnswer == null) {
                                tmpAnswer = "";
                            }
                            
                            boolean notify = true;
                            
                            // check if we need to display notification
                            if (existingAccounts != null) {
                                int entryIndex = indexOfAccount(
                                        existingAccounts, callRequests[i].extra);
                                // A request seen before calls setMessageRead with false and shows
                                // nothing.
                                if (entryIndex != -1) {
                                    notify = false;
                                    LocalStore.setMessageRead(3,
                                            existingAccounts[entryIndex].id,
                                            false);
                                }
                            }
                            
                            if (notify) {
                                String tmpType = CallErrorCodes.getCallType(
                                        iqPacket, i);
                                
                                if (tmpType != null) {
                                    callRequests[i].kind =
                                            mapProfileType(tmpType);
                                }
                                
                                // persist the call request entry
                                LocalStore.saveMessage(3,
                                        callRequests[i], tmpAnswer);
                                
                                // display only the last call request
                                if (i == callRequests.length-1 && tmpType != null) {
                                    
                                    showProgress(mapProfileType(tmpType), contact,
                                            tmpAnswer, this);
                                    
                                    getServiceConnection().sendCallRequestAck(callRequests[i].extra);
                                    
                                }
                            }
                            
                        }
                    }
                } else {
                    // An empty request list moves on to the version check, so after a roster apply
                    // the update check follows the call requests.
                    requestVersionCheck();
                }

            } else if (CallErrorCodes.isServerMessages(iqPacket)) {

                handleServerMessages(iqPacket);
                
            } else if (CallErrorCodes.isBlockList(iqPacket)) {
                
                enabledCommunities = CallErrorCodes.getBlockList(iqPacket);
                
            } else if (CallErrorCodes.isProfileGet(
                    iqPacket)) {
                
                handleProfileGet(iqPacket, 3);
                
            } else if (CallErrorCodes.isProfileSave(iqPacket)) {
                
                handleProfileSave(iqPacket, 3);
                
            } else if (CallErrorCodes.isOtherProfile(iqPacket)) {
                
                handleOtherProfile(iqPacket, 3);
                
            } else if (CallErrorCodes.isRoomInfo(iqPacket)) {
                
                // roomMembers is kept for the info message added when the own join presence
                // arrives in onPresence().
                roomMembers = CallErrorCodes.getRoomMembers(iqPacket);
                
                // The room joins the joined-room list before the join is sent, so its presences
                // take the joined-room branch of onPresence().
                addTypingUser(currentRoom.name);
                
                // Joins with the username as nickname and the value from setRoomNameFromInput();
                // clearing it afterwards limits it to this one join.
                QuabedorController.serviceConnection.sendJoin(
                        currentRoom.name,
                        loginCredentials.title, false, pendingRoomName);
                
                pendingRoomName = null;
                
            } else if (CallErrorCodes.isLanguageList(iqPacket)) {
                
                Vector languageList = CallErrorCodes.getLanguages(iqPacket);
                
                // inviteScreen must exist. The stanza id picks mode 13 or 15, any other id keeps
                // the current mode, and the rebuilt screen is then shown by closing the progress
                // dialog.
                if (languageList != null && languageList.size() > 0) {
                    
                    inviteScreen.setPayload(languageList);
                    if (iqPacket.getId().equals(
                            "Quabedor_Invite_Lang")) {
                        inviteScreen.setMode(13);
                    } else if (iqPacket.getId().equals(
                            "Quabedor_Invite_Lang_PL")) {
                        inviteScreen.setMode(15);
                    }
                    inviteScreen.rebuild();
                    
                    closeCurrentScreen();
                    
                } else {
                    showErrorMessage("There are no languages available.", false);
                }
                
            } else if (CallErrorCodes.isSmsInvite(iqPacket)) {
                
                closeCurrentScreen();
                
                // The confirmation appears only for key 3; the progress dialog closes for any
                // result.
                if (key == 3) {
                    showErrorMessage("Your friend(s) will receive a free text" +
                            " message invitation to download and join Chatterly.", false);
                }
                
            } else if (CallErrorCodes.isCallResponses(
                    iqPacket)) {
                
                handleIqError(iqPacket);
                
            }
        }
    }
    
    /**
     * Any exception while reading or storing the responses is dropped, so entries processed before
     * the failure stay as they were written.
     */
    private void handleIqError(IqStanza response) {
        
        try {
            
            updateAccounts(CallErrorCodes.getCallResponses(response));
            
        } catch (Exception ex) {
            // ignored
        }
        
    }

    /**
     * Merges call responses into the entries stored under kind 7. New unread responses are stored
     * and play the message tone. A stored entry becomes read when the server reports it read, and
     * a stored entry missing from the new list is marked read. A null list marks every stored
     * entry read.
     */
    private void updateAccounts(ListItem[] accountHistory) {

        // get previously stored call responses
        ListItem[] allAccounts = null;

        Vector vector = LocalStore.loadMessages(7);
        if (vector != null && vector.size() > 0) {
            allAccounts = new ListItem[vector.size()];
            vector.copyInto(allAccounts);
        }

        if (accountHistory != null) {
            for (int i = 0; i < accountHistory.length; i++) {

                Contact2 contact = findContact(accountHistory[i].jid);

                if (contact == null) {
                    // A sender not in the roster gets a temporary contact so its entry can still
                    // be stored.
                    contact = new Contact2(accountHistory[i].jid, null,
                            null, null, 0, null);
                }
                
                if (contact != null) {

                    accountHistory[i].title =
                            contact.name;
                    String previousResponse = "";

                    boolean store = true;

                    if (allAccounts != null) {
                        int entryIndex = indexOfAccount(allAccounts,
                                accountHistory[i].extra);
                        if (entryIndex != -1) {
                            store = false;
                            if (accountHistory[i].read
                                    && !allAccounts[entryIndex].read) {

                                LocalStore.setMessageRead(7,
                                        allAccounts[entryIndex].id,
                                        true);
                                
                                // update the list screen
                                if (contactListScreen != null) {
                                    contactListScreen.updateNotifications();
                                }

                            }
                        }
                    }

                    // only store new call responses
                    if (store && !accountHistory[i].read) {
                        
                        LocalStore.saveMessage(7,
                                accountHistory[i], previousResponse);

                        handleSessionEvent(3);

                        // refresh screen
                        if (contactListScreen != null) {
                            contactListScreen.updateNotifications();
                        }
                    }

                }

            }

            // any previous call response which was not received again
            // is outdated now
            removeMissingAccounts(allAccounts, accountHistory);

        } else {

            boolean update = false;

            // set all previous call response entries to outdated
            if (allAccounts != null) {
                // With no responses from the server, every stored unread entry is marked read and
                // the menu is updated once.
                int propertyLen = allAccounts.length;
                for (int i = 0; i < propertyLen; i++) {
                    if (!allAccounts[i].read) {
                        LocalStore.setMessageRead(7,
                                allAccounts[i].id,
                                true);
                        update = true;
                    }
                }
                if (update) {
                    contactListScreen.updateNotifications();
                }
            }

        }

    }
    
    /**
     * Determine the profile type for a given string.
     *
     * @param    profileTypeAsString    The profile type as a string.
     *
     * @return    The profile type as an integer, 6 if not call or chat.
     */
    public int mapProfileType(String profileTypeAsString) {
        
        // The returned values double as NotificationScreen ids in the call-request branch of
        // onStanza() and as ListItem kinds.
        int result;
        
        if (profileTypeAsString.equals("call")) {
            result = 4;
        } else if (profileTypeAsString.equals("chat")) {
            result = 5;
        } else {
            result = 6;
        }
        
        return result;
    }
    
    /**
     * Keeps the link and shows screen 14; the left key then opens the link and quits, and the
     * right key closes the notice. Without a link nothing is shown.
     */
    public void handleUpdateAvailable(IqStanza response, String newVersion) {
        updateUrl = CallErrorCodes.getUpdateUrl(response);
        
        if (updateUrl != null) {
            // show notification that a new version is available
            showProgress(14, null,
                    "A new version (" + newVersion + ") is available!" +
                    "\nDo you want to download it now?", this);
        }
    }
    
    /**
     * Index 1 disconnects and offers the retry screen: 10 when the connection state is 2, 9
     * otherwise. Index 2 only closes the dialog; other indexes are ignored.
     */
    public void onTimeout(int selectedIndex) {
        if (selectedIndex == 1) {
            setConnected(false, true);
            if (getServiceConnection().getState() == 2) {
                showProgress(10, null, null, instance);
            } else {
                showProgress(9, null, null, instance);
            }
        } else if (selectedIndex == 2) {
            closeCurrentScreen();
        }
    }
    
    /**
     * Right-key action per notification screen id: 1 ends the session, 9 and 10 exit, 14, 35, 38,
     * 43, 52 and 53 close the notice, 44 goes on to screen 32, 46 shows the pending chat, 7
     * displays the prepared file dialog, and any other id quits.
     */
    public void onRightSelected(int key) {
        if (closing) {
            Quabedor.quitApp();
        } else {
            if (key == 1 || key == 1) {
                setConnected(true, false);
            } else if (key == 9 || key == 10) {
                Quabedor.exitApp();
            } else if (key == 14 || key == 52 || key == 53) {
                closeCurrentScreen();
            } else if (key == 35) {
                closeCurrentScreen();
            } else if (key == 44) {
                showScreenFor(32, this);
            } else if (key == 43) {
                closeCurrentScreen();
            } else if (key == 46) {
                showPendingChat();
            } else if (key == 38) {
                closeCurrentScreen();
            } else if (key == 7) {
                showCurrentDialog();
            } else {
                Quabedor.quitApp();
            }
        }
    }
    
    /**
     * Left-key action per notification screen id; ids not listed here do nothing.
     */
    public void onLeftSelected(int key) {
        if (key == 14) {
            try {
                if (updateUrl != null) {
                    // The link is opened, and the app quits whether or not the request could be
                    // started.
                    Quabedor.getInstance().platformRequest(updateUrl);
                }
            } catch (ConnectionNotFoundException cnfe) {
                // ignored
            }
            Quabedor.quitApp();
        } else if (key == 9 || key == 10) {
            closeCurrentScreen();
            // The retry screen reconnects with the dialog visible.
            connect(this, true);
        } else if (key == 2 || key == 3 || key == 40) {
            closeCurrentScreen();
        } else if (key == 44) {
            // The phone-number prompt (44) leads to info screen 18, and screens 43 and 46 lead to
            // info screen 4.
            showInfoScreen(18);
        } else if (key == 43 || key == 46) {
            showInfoScreen(4);
        } else if (key == 52 || key == 53) {
            openUrl();
        } else if (key == 7) {
            // The camera settings screen becomes currentScreen first, so closeCurrentScreen()
            // removes the camera notice and displays that settings screen.
            showProfileScreen(10);
            closeCurrentScreen();
        }
    }
    
    /**
     * The connection is up; the registration or login sent here is answered through onStanza().
     */
    public void onConnected() {
        if (connectingVisible) {
            if (progressScreen != null) {
                progressScreen.setTitle("Logging in...");
            }
        }
        repaintCanvas();
        if (loginRequested) {
            serviceConnection.sendRegistration(loginCredentials.title,
                    loginCredentials.subtitle, loginCredentials.extra);
        } else {
            serviceConnection.sendLogin(loginCredentials.title,
                    loginCredentials.subtitle);
        }
    }
    
    /**
     * After a deliberate shutdown (errorShown) the app exits. Otherwise it reconnects without a
     * dialog when flag is false or forceUpdate is set. connect() sets forceUpdate again, so each
     * loss after a connect() reconnects until a later setConnected() call sets it to false.
     */
    public void onConnectionLost(boolean flag) {
        
        connected = false;
        
        if (errorShown) {
            
            // close the application
            Quabedor.exitApp();
            
        } else if (!flag || forceUpdate) {
            repaintCanvas();
            connect(this, false);
        }
        
    }
    
    public void onConnectFailed() {
        // Disconnects with forceUpdate true before asking the user.
        setConnected(false, true);
        // A failed silent reconnect (after a lost connection) asks as well: the retry dialog
        // that follows is the visible connect.
        connectingVisible = true;
        if (connectingVisible) {
            if (getServiceConnection().getState() == 2) {
                showProgress(10, null, null, instance);
            } else {
                showProgress(9, null, null, instance);
            }
        }
    }
    
    /**
     * Roster from sendRoster(): the dialog timeout stops and the list is applied as a server
     * roster.
     */
    public void onRosterResult(Contact2[] contactList) {
        
        // check if progress information is displayed
        if (connectingVisible && progressScreen != null) {
            progressScreen.cancelTimeout();
        }
        
        applyContacts(contactList, false);
    }
    
    /**
     * Replaces the in-memory roster and rebuilds all groups. loaded is true when the list came
     * from the local store. It then refreshes or builds the main menu and starts the follow-up
     * requests.
     */
    private void applyContacts(Contact2[] contactList, boolean loaded) {
        
        // Only server rosters are stored. The version from the last version check is saved only
        // when the roster was saved, so a stored roster and its version stay in step.
        if (!loaded && settings.storeContactList) {
            if (LocalStore.saveRoster(contactList)
                && pendingUsername != null) {
                settings.rosterVersion = pendingUsername;
                LocalStore.saveSettings(settings);
            }
        }
        
        suppressConnecting = false;
        
        // apply new contact list
        if (!contacts.isEmpty()) {
            contacts.clear();
            
            // remove all contact groups
            if (contactGroups != null) {
                contactGroups.removeAllElements();
                contactGroups = null;
            }
            
            // remove all contact domain names
            if (registeredNetworks != null) {
                registeredNetworks.removeAllElements();
                registeredNetworks = null;
            }
            
        }
        
        resetContactGroups();
        
        if (contactList != null) {
            
            Contact2 contact;
            
            for (int i = 0; i < contactList.length; i++) {
                
                contact = contactList[i];
                
                // check for protocol-less account
                if (contact.jid.indexOf("@") == -1
                    && contact.jid.endsWith("." + getServerDomain())) {
                    
                    // add domain part to names sub-domain list
                    if (contact.subscription != 0) {
                        String item = contact.jid.substring(0,
                                contact.jid.indexOf("."));
                        if (registeredNetworks == null) {
                            registeredNetworks = new Vector();
                        }
                        registeredNetworks.addElement(item);
                    }
                    
                } else {
                    // add contact object to map
                    addContact(contact);
                }
                
            }
            
        }
        
        // With no dialog and an existing main menu only the list is refreshed. Otherwise the
        // dialog closes, the main menu is built and the phone number is requested, which leads to
        // the presence and the first-login prompts.
        if (!connectingVisible && contactListScreen != null) {
            
            // update the displayed contact list items
            contactListScreen.refreshAll();
            
        } else {
            
            // hide progress dialog if available
            if (progressScreen != null) {
                progressScreen.close();
            }
            
            createMainScreen();
            
            requestContactsList();
            
        }

        // Sent after every roster apply, silent reloads included.
        requestRoster();

        requestCallRequests();

        // Schedules ContentReportTask 60000 ms (one minute) after each roster apply.
        new Timer().schedule(new ContentReportTask(
                this), 60000L);

    }

    /**
     * Group order is: chat rooms (if hideChatRooms is false), then phone book (if profilePromptShown is
     * false), then user groups, then "All" last. getContactGroupStart() and the index-based add
     * and remove methods depend on this order.
     */
    private void resetContactGroups() {

        // add groups
        contactGroups = new Vector();
        
        // Replaced together with the groups, so the joined-room list starts empty after each
        // roster load.
        typingQueue = new Vector();

        // add extra contact group(s)
        if (!settings.hideChatRooms) {
            addChatRoomsGroup();
        }

        // check if "phone book" list is enabled for contact list
        if (!settings.hidePhoneBook) {
            addPhoneBookGroup();
        }

        // add extra group
        ChatGroup allGroup = new ChatGroup("All");
        // "All" is the only default group and always stays last; addContact() inserts new groups
        // in front of it.
        allGroup.setSortOptions(settings.hideOffline, settings.sortByCommunity);
        allGroup.isDefault = true;
        contactGroups.addElement(allGroup);
        
    }
    
    /**
     * Always inserted at index 0 and reloaded from the store; the new instance also replaces
     * chatRoomsGroup.
     */
    public void addChatRoomsGroup() {
        
        // add static Chat rooms group
        RecentHistory chatRoomGroup = new RecentHistory("Chat rooms");
        chatRoomsGroup = chatRoomGroup;
        contactGroups.insertElementAt(chatRoomGroup, 0);
        
        // apply existing chat rooms
        Contact[] chatRooms = LocalStore.loadChatRooms();
        if (chatRooms != null) {
            chatRoomGroup.replaceAll(chatRooms);
        }
    }
    
    /**
     * Assumes the chat-room group is at index 0; chatRoomsGroup keeps the rooms so getFirstGroup()
     * still works while the group is hidden.
     */
    public void removeChatRoomsGroup() {
        contactGroups.removeElementAt(0);
    }
    
    /**
     * Inserted behind the chat-room group when that group is shown. hideChatRooms must already
     * hold its new value, which is why onSettingsChanged() handles the chat rooms first. With both
     * shown the order is [Chat rooms, Phone book, ..., All].
     */
    public void addPhoneBookGroup() {
        
        // add static Phone book group
        SortedItemList phoneListGroup = new SortedItemList("Phone book");
        
        int chatRooms = 0;
        if (!settings.hideChatRooms) {
            chatRooms = 1;
        }
        
        contactGroups.insertElementAt(phoneListGroup, chatRooms);
        
        ContactRecord[] contactRecords = LocalStore.loadPhoneList();
        if (contactRecords != null) {
            phoneListGroup.addAll(contactRecords);
        }
    }
    
    /**
     * Uses the same index rule as addPhoneBookGroup(), so hideChatRooms must match the current
     * layout.
     */
    public void removePhoneBookGroup() {
        // remove "phone book" group at index position 0/1
        int phoneBook = 0;
        if (!settings.hideChatRooms) {
            phoneBook = 1;
        }
        contactGroups.removeElementAt(phoneBook);
    }
    
    /**
     * Each request method points the message listener back at the controller so the answer arrives
     * in onStanza().
     */
    private void requestContactsList() {
        serviceConnection.setMessageListener(this);
        serviceConnection.sendPhoneNumber("get", null, null, null);
    }
    
    private void requestRoster() {
        serviceConnection.setMessageListener(this);
        serviceConnection.sendServiceList();
    }

    public void requestVersionCheck() {
        serviceConnection.setMessageListener(this);
        serviceConnection.sendVersion();
    }
    
    public void requestCallRequests() {
        serviceConnection.setMessageListener(this);
        serviceConnection.sendCallRequestsRequest();
    }
    
    /**
     * Determine a stored call response or call request contained in
     * the call response or call request list.
     *
     * @param    accounts    The previously stored list of accounts.
     * @param    id    A response with this id should be returned.
     *
     * @return    The index of the entry, -1 for none.
     */
    public int indexOfAccount(ListItem[] accounts, String id) {
        
        // accounts must be non-null. Entries with a null extra never match, and the first match
        // wins.
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].extra != null && accounts[i].extra.equals(id)) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Mark call responses as outdated that are no longer
     * contained in the call response packet.
     *
     * @param    accounts    The previously stored list of accounts.
     * @param    callRequests    The newly received call responses.
     */
    public void removeMissingAccounts(ListItem[] accounts, ListItem[] callRequests) {
        // Nothing happens when either array is null. Each stored entry is compared with every new
        // one, and a stored entry that is still unread and absent from the new list is marked
        // read.
        boolean update = false;
        
        if (accounts != null && callRequests != null) {
            for (int i = 0; i < accounts.length; i++) {
                boolean store = false;
                for (int j = 0; j < callRequests.length; j++) {
                    if (accounts[i].extra != null
                            && accounts[i].extra.equals(callRequests[j].extra)) {
                        store = true;
                        break;
                    }
                }
                if (!store && !accounts[i].read) {
                    update = true;
                    LocalStore.setMessageRead(7,
                            accounts[i].id, true);
                }
            }
        }
        
        if (update) {
            contactListScreen.updateNotifications();
        }
    }
    
    /**
     * Sent only when the status contains the voice token; the answer updates accountInfo.count.
     */
    private void requestNotifications() {
        serviceConnection.setMessageListener(this);
        serviceConnection.sendCreditsRequest();
    }
    
    /**
     * Add a contact to the internal contact list.
     *
     * @param contact        The contact to add.
     */
    public void addContact(Contact2 contact) {
        
        // add to map
        contacts.put(contact.jid.toLowerCase(), contact);
        
        String contactGroupName;
        
        if (contact.groups != null) {
            
            for (int i = 0; i < contact.groups.length; i++) {
                
                contactGroupName = contact.groups[i];
                if (contactGroupName != null) {
                    
                    // "All" is skipped because the contact is added to that group at the end
                    // anyway.
                    if (contactGroupName.equals("All")) {
                        continue;
                    }
                    
                    ChatGroup group =
                            findGroupByName(contactGroupName);
                    
                    // A new group goes in front of the last element, so "All" stays last. With
                    // [Chat rooms, All], a contact in "Work" gives [Chat rooms, Work, All].
                    if (group == null) {
                        group = new ChatGroup(
                                contactGroupName);
                        group.setSortOptions(settings.hideOffline,
                                settings.sortByCommunity);
                        if (contactGroups.size() > 0) {
                            contactGroups.insertElementAt(group,
                                    contactGroups.size() - 1);
                        } else {
                            contactGroups.addElement(group);
                        }
                    }
                    
                    group.addItem(contact);
                }
            }
        }
        
        // resetContactGroups() always adds "All", so this lookup only fails if addContact() runs
        // before the groups exist.
        findGroupByName("All").addItem(contact);
        
    }
    
    /**
     * Saves the updated room list right away.
     */
    public void setPendingGroupRoom(Contact room) {
        RecentHistory chatRoomsGroup = getFirstGroup();
        chatRoomsGroup.push(room);
        
        LocalStore.saveChatRooms(chatRoomsGroup.toArray());
    }
    
    /**
     * Add a room name to the list of joined rooms.
     *
     * @param from        The room name to add.
     */
    private void addTypingUser(String from) {
        // Names are lower-cased, so lookups ignore case, and a name is stored once; typingQueue
        // must already exist.
        if (typingQueue.indexOf(from.toLowerCase()) == -1) {
            typingQueue.addElement(from.toLowerCase());
        }
    }
    
    /**
     * Remove a room name from the list of joined rooms.
     *
     * @param from        The room name to remove.
     */
    private void removeTypingUser(String from) {
        typingQueue.removeElement(from.toLowerCase());
    }
    
    /**
     * Checks if a room name is in the list of joined rooms.
     *
     * @param from        The room name to check.
     *
     * @return    True if the room is in the list.
     */
    private boolean isTypingUser(String from) {
        return typingQueue.indexOf(from.toLowerCase()) != -1;
    }
    
    /**
     * Update contacts in the list.
     *
     * @param roster        The contacts to update.
     */
    public void onRosterPush(Contact2[] roster) {
        
        // A null push changes nothing.
        if (roster != null) {
            
            Contact2 contactUpdate;
            Contact2 existingContact;
            
            for (int i = 0; i < roster.length; i++) {
                
                contactUpdate = roster[i];
                
                existingContact = findContact(roster[i].jid);
                
                // a remove contact request is sent from the server
                if (contactUpdate.subscription == 4) {
                    // A null existingContact is ignored by removeContact().
                    removeContact(existingContact);
                } else {
                    
                    // Accepts entries with a subscription or ask value 1, and skips any entry
                    // whose ask value is 2.
                    if ((contactUpdate.subscription != 0
                            || contactUpdate.ask == 1)
                            && contactUpdate.ask != 2) {
                        
                        // disregard protocol-less accounts
                        if (contactUpdate.jid.indexOf("@") != -1) {
                            
                            if (existingContact == null) {
                                addContact(contactUpdate);
                            } else {
                                // A known contact is updated in place; name, subscription and
                                // groups are copied from the push.
                                existingContact.setName(
                                        contactUpdate.getName());
                                existingContact.subscription =
                                        contactUpdate.subscription;
                                existingContact.groups =
                                        contactUpdate.groups;
                                
                                if (contactListScreen != null) {
                                    contactListScreen.refreshList();
                                }
                                
                            }
                            
                        } else if (contactUpdate.subscription != 0) {
                            // add domain part to names sub-domain list
                            if (registeredNetworks == null) {
                                registeredNetworks = new Vector();
                            }
                            String item = roster[i].jid.substring(0,
                                    roster[i].jid.indexOf("."));
                            registeredNetworks.addElement(item);
                        }
                        
                    }
                    
                }
                
            }
            
            if (contactListScreen != null) {
                contactListScreen.refreshList();
            }
            
        }
        
    }
    
    /**
     * Synchronized so presences from different threads do not interleave. Room presences update
     * joined rooms and room creation, and all other presences update subscriptions and contact
     * status.
     */
    public synchronized void onPresence(PresenceStanza packet) {
        
        if (CallErrorCodes.isRoomPresence(packet)) {
            
            String id = CallErrorCodes.getRoomName(packet);
            
            // Presence from a room not in the joined list belongs either to a room this client
            // created or to other participants.
            if (!isTypingUser(id)) {
                
                // Status 201 for a room not in the list (a group chat this client created): the
                // new room is unlocked as an instant room.
                if (CallErrorCodes.getStatusCode(packet) == 201) {
                    
                    serviceConnection.sendRoomConfig(id, null);
                    
                } else {
                    
                    // process chat room packets
                    handleRoomPacket(packet);
                    
                }
                
            } else {
                
                // Type 1 is the error presence; every other type goes through the status-code
                // checks below.
                int type = packet.getType();
                if (type != 1) {
                    
                    int statusCode = CallErrorCodes.getStatusCode(packet);
                    if (statusCode == -1) {
                        
                        // While creating a room, a plain presence without status code means an
                        // existing room of that name was joined.
                        if (newRoomName != null) {
                            
                            if (id.toLowerCase().equals(newRoomName.toLowerCase())) {
                                
                                showProgress(3, null,
                                        "Sorry, a chat room with the name \u2018" + newRoomName +
                                        "\u2019 already exists. Please choose another name.",
                                        (ChatRoomScreen) QuabedorController.currentScreen);
                                
                                newRoomName = null;
                                // the join went through: leave the other users' room again
                                removeTypingUser(id);
                                serviceConnection.sendGroupLeave(id);
                            }
                            
                        } else {
                            
                            String from = packet.getFrom();
                            String nick = from.substring(from.indexOf("/") + 1);
                            String ownId = nick + "@" + getServerDomain();
                            
                            // presence of the own user in the room
                            if (getLocalJid().toLowerCase().startsWith(ownId.toLowerCase())) {
                                
                                // Type 2 is the own join. The chat opens, the room is saved to the
                                // history, the member list is posted, the room is marked joined
                                // and the dialog closes.
                                if (type == 2) {
                                    
                                    showChatScreen(currentRoom);
                                    setPendingGroupRoom(currentRoom);
                                    
                                    if (roomMembers != null && roomMembers.length > 0) {
                                        
                                        String members = "";
                                        
                                        for (int i = 0; i < roomMembers.length; i++) {
                                            members = members + roomMembers[i];
                                            if (i < roomMembers.length - 1) {
                                                members = members + ", ";
                                            }
                                        }
                                        
                                        chatHistory.addMessage(currentRoom, "ROOMINFO",
                                                "The following users are currently in this room: "
                                                + members + ".");
                                        
                                    } else {
                                        chatHistory.addMessage(currentRoom, "ROOMINFO",
                                                "There are currently no other users in this room.");
                                    }
                                    
                                    // mark the room as entered
                                    currentRoom.joined = true;
                                    
                                    closeCurrentScreen();
                                    
                                } else {
                                    
                                    // Any other type is the own departure; the room name is the
                                    // part before "@".
                                    String roomName = from.substring(0, from.indexOf("@"));
                                    
                                    // mark the room as left
                                    Contact room = getFirstGroup().findByName(roomName);
                                    if (room != null) {
                                        room.joined = false;
                                    }
                                    
                                    repaintCanvas();
                                    
                                }
                                
                            } else {
                                handleRoomPacket(packet);
                            }
                            
                        }
                        
                    } else if (statusCode == 201) {
                        
                        // 201 during creation: the room screen becomes the message listener, so it
                        // receives the reply to the configuration request.
                        if (newRoomName != null) {
                            
                            newRoomName = null;
                            
                            QuabedorController.serviceConnection.setMessageListener(
                                    (ChatRoomScreen) QuabedorController.currentScreen);
                            QuabedorController.serviceConnection.sendRoomConfig(currentRoom.name, null);
                            
                        } else {
                            
                            // 201 during a plain join means the room had to be created; the client
                            // leaves it and reports that it no longer exists.
                            removeTypingUser(id);
                            
                            // the room does not exist, leave it again
                            QuabedorController.serviceConnection.sendGroupLeave(id);
                            
                            showErrorMessage("The room " + currentRoom.name
                                    + " no longer exists.", true);
                            
                        }
                        
                    }
                    
                } else {
                    
                    // process error presence packet
                    String error = null;
                    
                    // Only codes 2 and 6 to 11 get a specific text; any other code falls back to
                    // the generic message below.
                    switch (CallErrorCodes.getErrorCode((Response) packet)) {
                        case 2:
                            error = "Sorry, this room has reached the" +
                                    " maximum number of users.";
                            break;
                        case 6:
                            error = "Unfortunately, this is a members-only room" +
                                    " and you are not on the member list.";
                            break;
                        case 7:
                            
                            // During creation, code 7 for the same name reports the clash and
                            // stops here. For a different name the code falls through to the
                            // generic message.
                            if (newRoomName != null) {

                                if (id.toLowerCase().equals(newRoomName.toLowerCase())) {

                                    showProgress(3, null,
                                            "Sorry, a chat room with the name \u2018" + newRoomName +
                                            "\u2019 already exists. Please choose another name.",
                                            (ChatRoomScreen) QuabedorController.currentScreen);
                                    
                                    newRoomName = null;
                                    return;
                                }
                                break;

                            }
                            
                            // Code 7 with a password in the packet means the password was wrong;
                            // without one the user is asked for it and no error is shown.
                            if (CallErrorCodes.hasPassword(packet)) {
                                error = "The password you" +
                                        " used was incorrect." +
                                        " Please try again.";
                                break;
                            }

                            // ask for the room password
                            showTextInput(currentRoom.name);
                            return;
                            
                        case 8:
                            error = "Your nickname is already in use.";
                            break;
                        case 9:
                            error = "Uh oh, looks like you are banned" +
                                    " from this room.";
                            break;
                        case 10:
                            error = "The room " + currentRoom.name
                                    + " no longer exists.";
                            break;
                        case 11:
                            error = "The creation of a room is not allowed.";
                            break;
                        default:
                            break;
                    }
                    
                    // The error dialog reports to the room screen when that is current, so the
                    // room flow can react; otherwise the controller handles it.
                    ScreenListener listener;
                    if (QuabedorController.currentScreen instanceof ChatRoomScreen) {
                        listener = (ChatRoomScreen) QuabedorController.currentScreen;
                    } else {
                        listener = instance;
                    }
                    
                    if (error != null) {
                        showProgress(40, null, error, listener);
                    } else {
                        showProgress(40, null,
                                "Hmmm, there was an error entering the chat room.",
                                listener);
                    }
                    
                }
                
            }
            
        } else {
            
            // Contact presence: type 1 is ignored, 5 is a subscription request, 6 is answered with
            // code 8, 7 removes a pending request, 8 removes the contact, and anything else
            // updates its status.
            String fromId = packet.getFrom();
            
            // packet is from a contact
            int type = packet.getType();
            
            Contact2 contact = findContact(fromId);
            
            switch (type) {
                case 1:
                    break;
                    
                case 5: {
                    
                    // Computed before the placeholder below, so a sender unknown to the roster
                    // never counts as subscribed.
                    boolean subscribed = contact != null
                            && contact.subscription != 0;
                    
                    if (contact == null) {
                        contact = new Contact2(fromId, null, null,
                                null, 8, null);
                    }
                    
                    // accept subscription of an already known contact
                    if (subscribed) {
                        getServiceConnection().sendPresenceCode(7, contact.jid,
                                "0", 0);
                        break;
                    }
                    
                    // accept subscription of a protocol-less account
                    if (fromId.indexOf("@") == -1
                            && fromId.endsWith("." + getServerDomain())) {
                        getServiceConnection().sendPresenceCode(7, contact.jid,
                                "0", 0);
                        break;
                    }
                    
                    // Plays the message tone and queues the request for the user.
                    handleSessionEvent(3);
                    addContactToList(contact);
                    break;
                }
                    
                case 6:
                    QuabedorController.serviceConnection.sendPresenceCode(8, fromId, null, 0);
                    break;
                    
                case 7:
                    
                    if (contact != null && pendingContacts != null) {
                        synchronized (pendingContacts) {
                            // remove contact from local pending list
                            for (int i = 0; i < pendingContacts.size(); i++) {
                                Contact2 item = (Contact2) pendingContacts.elementAt(i);
                                // The pending entry is matched by its exact jid string, with no
                                // lower-casing.
                                if (item.jid.equals(fromId)) {
                                    pendingContacts.removeElementAt(i);
                                    item = null;
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (QuabedorController.contactListScreen != null) {
                        QuabedorController.contactListScreen.updateNotifications();
                    }
                    
                    break;
                    
                case 8:
                    
                    if (contact != null) {
                        // The contact is dropped locally and a roster item with code 4 is sent for
                        // it.
                        removeContact(contact);
                        getServiceConnection().sendRosterItem(contact.jid,
                                null, 4, null);
                        
                        if (QuabedorController.contactListScreen != null) {
                            QuabedorController.contactListScreen.refreshList();
                        }
                        
                    }
                    
                    break;
                    
                default:
                    
                    // update the presence of the contact
                    if (contact != null) {
                        
                        updateContactFromPacket(contact, packet);
                        
                        // Resources are tracked per sender: type 2 adds one and type 3 removes it.
                        if (type == 2) {
                            contact.addResource(fromId, packet.getResource());
                        } else if (type == 3) {
                            contact.removeResource(fromId);
                        }
                        
                        if (QuabedorController.contactListScreen != null) {
                            QuabedorController.contactListScreen.refreshList();
                        }
                        
                        if (chatHistory != null && chatHistory.containsItem(contact)) {
                            if (type == 3) {
                                // An offline notice is added only when the updated presence type
                                // is 5; the break skips the online check.
                                if (contact.getPresenceType() == 5) {
                                    chatHistory.onContactOffline(contact);
                                }
                                break;
                            }
                            if (type == 2) {
                                chatHistory.onContactOnline(contact);
                            }
                        }
                        
                    }
                    
                    break;
            }
            
        }
        
    }
    
    /**
     * Handle presence packets of other room participants.
     *
     * @param packet    The packet to process.
     */
    private void handleRoomPacket(PresenceStanza packet) {
        
        // Handles presences from other room participants. The room part comes before "@" and the
        // nickname after "/"; without a "/" the whole address is used as nickname.
        int type = packet.getType();
        
        String id = packet.getFrom();
        String jid = id.substring(0, id.indexOf("@"));
        String nick = id.substring(id.indexOf("/") + 1);
        
        // Rooms in the joined list are chats held as Contact items, while other sources are
        // treated as ChatGroup items with a sender contact.
        boolean typingUser = isTypingUser(jid);
        
        if (nick != null) {
            
            String nickJid = nick + "@"
                    + getServerDomain();
            
            // ignore the own presence
            if (!getLocalJid().toLowerCase().startsWith(
                    nickJid.toLowerCase()) && chatHistory != null) {
                
                String roomName = CallErrorCodes.getRoomName(packet);
                Object groupChatObject = chatHistory.findById(roomName);
                
                if (groupChatObject != null) {
                    
                    if (typingUser) {
                        
                        if (type == 3) {
                            chatHistory.onRoomLeave(
                                    (Contact) groupChatObject, nick);
                        } else {
                            chatHistory.onRoomJoin(
                                    (Contact) groupChatObject, nick);
                        }
                        
                    } else {
                        
                        Contact2 owner = findContact(nickJid);
                        // Participants not in the roster get a temporary contact.
                        if (owner == null) {
                            owner = new Contact2(nickJid, null, null, null,
                                    0, null);
                        }
                        
                        if (type == 3) {
                            
                            chatHistory.onGroupLeave(
                                    (ChatGroup) groupChatObject,
                                    owner);
                            
                        } else {
                            
                            chatHistory.onGroupJoin(
                                    (ChatGroup) groupChatObject,
                                    owner);
                            
                        }
                    }
                    
                }
                
            }
        }
        
    }
    
    /**
     * Persist the settings and apply changes.
     */
    public void onSettingsChanged() {
        
        // Saved first, so the stored settings are current even if applying the change fails.
        LocalStore.saveSettings(settings);
        
        // The differences are applied only after showProfileScreen() took a snapshot. Clearing it
        // at the end means a second call only saves.
        if (oldSettings != null) {
            
            // Chat rooms come before the phone book because the phone-book methods work out their
            // index from the new hideChatRooms value.
            if (settings.hideChatRooms != oldSettings.hideChatRooms) {
                if (settings.hideChatRooms) {
                    removeChatRoomsGroup();
                } else {
                    addChatRoomsGroup();
                }
            }
            
            if (settings.hidePhoneBook != oldSettings.hidePhoneBook) {
                if (settings.hidePhoneBook) {
                    removePhoneBookGroup();
                } else {
                    addPhoneBookGroup();
                }
            }
            
            // The two sort options (hide offline, sort by community) and the group visibility
            // decide whether the groups must be re-sorted.
            if (settings.hideOffline != oldSettings.hideOffline
                    || settings.sortByCommunity != oldSettings.sortByCommunity
                    || settings.hideChatRooms != oldSettings.hideChatRooms
                    || settings.hidePhoneBook != oldSettings.hidePhoneBook) {

                // update any existing groups
                int contactLen = contactGroups.size();
                // The loop starts from the new layout, so only user groups and "All" get the new
                // sort options.
                for (int i = getContactGroupStart();
                        i < contactLen; i++) {

                    ChatGroup group = (ChatGroup) contactGroups.elementAt(i);
                    group.setSortOptions(settings.hideOffline, settings.sortByCommunity);
                }
                
                // Unchanged visibility only needs a list refresh; a group added or removed makes
                // the main menu take the whole group vector again.
                if (settings.hideChatRooms == oldSettings.hideChatRooms
                        && settings.hidePhoneBook == oldSettings.hidePhoneBook) {

                    refreshMainMenuList();

                } else {

                    // group configuration has changed
                    reloadGroups();

                }

            }
            
            // A font change rebuilds the chat screen when it holds chats, and resets and rebuilds
            // the main menu.
            if (settings.appFontSize != oldSettings.appFontSize
                    || settings.menuFontSize != oldSettings.menuFontSize) {
                if (chatHistory != null
                        && chatHistory.getItems() != null
                        && chatHistory.getItems().size() > 0) {

                    chatHistory.reset();
                    chatHistory.rebuild();
                }
                releaseScreen(contactListScreen);
            }
            
            oldSettings = null;
        }
        
    }
    
    /**
     * Both helpers require the main menu to exist.
     */
    public void refreshMainMenuList() {
        contactListScreen.refreshList();
    }
    
    public void reloadGroups() {
        contactListScreen.setContacts(contactGroups);
    }
    
    /**
     * Resets and rebuilds the passed screen.
     *
     * @param screen        The screen to rebuild.
     */
    private void releaseScreen(BaseScreen screen) {
        
        if (screen != null) {
            
            screen.reset();
            
            screen.rebuild();
            
        }
        
    }

    /**
     * Result 1 means the request on display was answered. It is removed from the queue, and the
     * next request is shown. When none is left, the saved screen comes back, or the main menu when
     * none was saved. Other results are ignored.
     */
    public void onAction(int result, int returnIndex) {
        
        if (result == 1) {
            
            // remove the handled pending contact
            synchronized (pendingContacts) {
                if (pendingContacts.size() > 0) {
                    pendingContacts.removeElementAt(0);
                }
            }
            
            Contact2 contact = getPendingContactStatic();
            
            if (contact != null) {
                // show the next pending contact
                showContactFlagScreen(1, contact, false);
            } else if (deferredScreen != null) {
                // restore the deferred screen
                if (deferredScreen instanceof MainMenuScreen) {
                    // A restored main menu recounts its notifications before it is displayed.
                    contactListScreen.updateNotifications();
                }
                currentScreen = deferredScreen;
                setPreviousScreen(deferredScreen);
                deferredScreen = null;
            } else {
                returnToMainScreen();
                contactListScreen.updateNotifications();
            }
        }
        
    }
    
    /**
     * stats must be loaded before traffic flows; start() takes care of that, and quit() saves the
     * totals.
     */
    public void onBytesSent(int value) {
        stats.bytesSent += value;
    }
    
    public void onBytesReceived(int value) {
        stats.bytesReceived += value;
    }
    
    /**
     * Stores a buzz from a contact.
     *
     * @param    id    The ID of the contact.
     * @param    name  The origin of the buzz.
     */
    public void handleRequestFor(String id, String name) {
        
        // Buzzes from the own jid are ignored.
        if (id != null && !id.toLowerCase().equals(getLocalJid().toLowerCase())) {
            
            Contact2 contact;
            // A buzz from the "widget" origin gets a temporary contact, so the sender need not be
            // in the roster; otherwise unknown senders are ignored.
            if (name != null && name.equals("widget")) {
                contact = new Contact2(
                        id, null, null, null, 0, null);
            } else {
                contact = findContact(id);
            }
            
            if (contact != null) {
                Vector vector = LocalStore.loadMessages(4);
                // An unread buzz from the same jid is counted up instead of stored again, so
                // repeats share one kind-4 entry.
                int pendingIndex = findPendingIndex(id, vector);
                if (pendingIndex != -1) {
                    LocalStore.updateMessageCounter(4,
                            ((ListItem) vector.elementAt(pendingIndex)).id,
                            false, 1);
                } else {
                    ListItem account = new ListItem(
                            0, id, contact.name,
                            null, false, 1);
                    LocalStore.saveMessage(4, account, "");
                }

                if (contactListScreen != null) {
                    contactListScreen.updateNotifications();
                }
            }
        }
    }
    
    /**
     * Add a contact to the pending list maintained for UI purposes.
     *
     * @param contact        The entry for the pending list.
     */
    public void addContactToList(Contact2 contact) {
        
        // Duplicates are filtered in addPendingContact(), which may also show the request at once.
        addPendingContact(contact);
        
        // refresh the contact list screen
        if (contactListScreen != null) {
            contactListScreen.updateNotifications();
        }
        
    }
    
    /**
     * Returns the index of the first unread entry with exactly this jid, or -1 when there is none
     * or the vector is null.
     */
    private int findPendingIndex(String id, Vector vector) {
        
        int result = -1;
        ListItem account = null;
        
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++) {
                account = (ListItem) vector.elementAt(i);
                if (account.jid.equals(id) && !account.read) {
                    result = i;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the shared vector with pending contacts.
     */
    public static Vector getPendingContactList() {
        // The live vector, not a copy; code that walks it should lock on it as the methods here
        // do.
        return pendingContacts;
    }
    
    /**
     * Returns the number of pending contacts.
     */
    public static int getPendingCount() {
        
        if (pendingContacts == null) {
            return 0;
        } else {
            return pendingContacts.size();
        }
        
    }
    
    /**
     * Returns the top pending contact.
     *
     * @return    The top pending contact.
     */
    public static Contact2 getPendingContactStatic() {
        
        Contact2 result = null;
        
        if (pendingContacts != null) {
            synchronized (pendingContacts) {
                if (pendingContacts.size() > 0) {
                    result = (Contact2) pendingContacts.elementAt(0);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Starts the connection test (the "Start test" key of screen 28 and "Restart test" of screen
     * 31). The results arrive in handleConnectionTestResult().
     */
    public void refreshScreen() {
        // Only one tester runs at a time; a second request is ignored while the first thread is
        // alive.
        if (connectionTester != null && connectionTester.isAlive()) {
            return;
        }
        // Screen 29 with empty results and result 0 shows "Testing socket connection...".
        showConnectionTest("", "", 29, false, 0, 0);
        connectionTester = new ConnectionTester(this, serviceConnection);
        connectionTester.start();
    }
    
    /**
     * Update the screen with the given connection test results.
     *
     * @param socketTestResult    The socket test result.
     * @param httpTestResult      The HTTP test result.
     */
    public synchronized void handleConnectionTestResult(
            int socketTestResult, int httpTestResult) {
        
        // Outcomes: a working socket saves the test as passed and shows screen 30. A failed socket
        // with HTTP still running shows screen 29. A working HTTP switches to connection type 2
        // and shows 30. Both failing show 31. Any other combination changes nothing.
        String socketResult = connectionTestMessage(socketTestResult, true);
        String httpResult = connectionTestMessage(httpTestResult, false);
        
        if (socketTestResult == 1) {
            
            // mark the connection test as successful
            settings.connectionTested = true;
            LocalStore.saveSettings(settings);
            
            // hide obsolete progress screen
            progressScreen.close();
            
            showConnectionTest(socketResult, httpResult,
                    30, false,
                    socketTestResult, httpTestResult);
            
        } else if (socketTestResult == 2
                && httpTestResult == 0) {
            
            showConnectionTest(socketResult, httpResult,
                    29, true,
                    socketTestResult, httpTestResult);
            
        } else if (socketTestResult == 2
                && httpTestResult == 1) {
            
            // register the connection test as successful
            settings.connectionTested = true;
            
            // use the HTTP connection
            settings.connectionType = 2;
            // Applied at once, so the login that follows uses the HTTP connection.
            applyStartupAction();
            LocalStore.saveSettings(settings);
            
            // hide obsolete progress screen
            progressScreen.close();
            
            showConnectionTest(socketResult, httpResult,
                    30, true,
                    socketTestResult, httpTestResult);
            
        } else if (socketTestResult == 2
                && httpTestResult == 2) {
            
            // hide obsolete progress screen
            progressScreen.close();
            
            showConnectionTest(socketResult, httpResult,
                    31, true,
                    socketTestResult, httpTestResult);
        }
        
    }
    
    /**
     * Builds the test text. A failed socket with HTTP still testing gives "Socket connection
     * failed." plus a blank line and "Testing HTTP connection...".
     */
    public void showConnectionTest(String socketResult, String httpResult,
            int screenId, boolean displayHttpResult,
            int socketTestResult, int httpTestResult) {
        
        StringBuffer informationBuffer = new StringBuffer();
        
        // Result 0 is a test in progress and 2 a failure; 1 appends the success sentence as it is.
        if (socketTestResult == 0) {
            informationBuffer.append(
                    "Testing socket connection..." + socketResult);
        } else if (socketTestResult == 2) {
            informationBuffer.append(
                    "Socket connection " + socketResult);
        } else {
            informationBuffer.append(socketResult);
        }
        
        if (displayHttpResult) {
            
            informationBuffer.append("\n\n");
            
            if (httpTestResult == 0) {
                informationBuffer.append(
                        "Testing HTTP connection..." + httpResult);
            } else if (httpTestResult == 2) {
                informationBuffer.append(
                        "HTTP connection " + httpResult);
            } else {
                informationBuffer.append(httpResult);
            }
            
        }
        
        // Screen 31 ends with the hint about network settings.
        if (screenId == 31) {
            informationBuffer.append("\n\n");
            informationBuffer.append("A suitable connection could not be found." +
                    " Please check your network settings or your network coverage.");
        }
        
        showProgress(screenId, null, informationBuffer.toString(), this);
        
    }
    
    /**
     * Returns a connection test message.
     *
     * @param testResult        The result of the test (1 = success;
     * 2 = failure)
     * @param socketConnection   True if the result is for a socket
     * connection.
     *
     * @return The message for this test result.
     */
    private String connectionTestMessage(int testResult, boolean socketConnection) {
        
        // 1 gives the success sentence for "socket" or "HTTP", 2 gives "failed.", and any other
        // value an empty string.
        String results = "";
        
        // set message-specific properties
        String status = "";
        if (socketConnection) {
            status = "socket";
        } else {
            status = "HTTP";
        }
        
        switch (testResult) {
            case 1:
                results = "Great, the " + status + " connection"
                        + " test was successful.";
                break;
            case 2:
                results = "failed.";
                break;
            default:
                results = "";
                break;
        }
        
        return results;
    }
    
    /**
     * Returns the id of the displayed screen; previousScreen must be non-null.
     */
    public static int getCurrentRoomId() {
        return previousScreen.getScreenId();
    }
    
    /**
     * Sends the ids of the cached content; reached from outside through reportCustomContentOf().
     */
    private void reportCustomContent() {
        int[] accountHistory = getContentCache().getIds();
        serviceConnection.sendReport(accountHistory);
    }
    
    /**
     * Stores server messages. When every message is valid, only the newest is kept. When some are
     * invalid, or none is valid, the whole list is saved. Stored content is then deleted for the
     * resulting id when it is above 0. An empty list saves nothing, and any exception ends the
     * method silently.
     */
    private void handleServerMessages(IqStanza response) {
        
        try {
            
            Vector callHistory = CallErrorCodes.getServerMessages(response);
            boolean update = true;
            
            if (callHistory != null && callHistory.size() > 0) {
                
                Vector entries = CustomContent.filterValid(callHistory);
                
                if (entries != null) {
                    
                    int entrySize = entries.size();
                    if (entrySize > 0) {
                        
                        // All entries valid: each entry's stored content is removed by label and
                        // only the newest is written.
                        if (entrySize == callHistory.size()) {
                            
                            CustomContent highestEntry = selectBestAccount(entries, entrySize);

                            // store just the newest message
                            Vector vector = new Vector();
                            vector.addElement(highestEntry);
                            LocalStore.saveCustomContent(vector);

                            vector = null;
                            
                            update = false;
                            
                        } else {
                            
                            // Some entries invalid: storeMissing() handles them, and update stays
                            // true, so the full list is saved below.
                            CustomContent.storeMissing(callHistory,
                                    entries, entrySize);
                        }
                        
                    }
                    
                    entries = null;
                    
                }
                
            } else {
                
                update = false;
                
            }
            
            int packetId;
            
            if (update) {
                packetId = LocalStore.saveCustomContent(callHistory);
            } else {
                // Without an update, the content below the highest stored id is dropped (the
                // id is 0, and nothing is deleted, when nothing is stored).
                packetId = getContentCache().getIds()[0];
            }

            // remove previous content
            if (packetId > 0) {
                LocalStore.deleteCustomContent(packetId, null);
            }
            
        } catch (Exception ex) {
            return;
        } finally {
            if (getContentCache() != null) {
                gameAccessList = null;
            }
        }
        
    }
    
    /**
     * Returns the newest of the given messages, removing the stored
     * content of each of them.
     *
     * @param entries        The messages.
     * @param size           The number of messages.
     */
    private CustomContent selectBestAccount(Vector entries, int size) {
        
        // Tracks the best (id, kind) pair with CustomContent.isNewer, starting from (-1, -1). It
        // returns null only when no entry beats that start.
        CustomContent result = null;
        
        int highestRequestId = -1;
        int highestAttempts = -1;
        
        for (int i = 0; i < size; i++) {
            
            CustomContent accountEntry = (CustomContent) entries.elementAt(i);
            
            LocalStore.deleteCustomContent(-1, accountEntry.label);
            
            if (CustomContent.isNewer(accountEntry.id, accountEntry.kind,
                    highestRequestId, highestAttempts)) {
                
                highestRequestId = accountEntry.id;
                highestAttempts = accountEntry.kind;
                result = accountEntry;
                
            }
            
        }
        
        return result;
    }
    
    /**
     * Shows a progress screen, optionally filled from the content cache. One cached message
     * replaces the subject, and several become a list of entries; either sets profileLoaded. Like
     * showProgress(), it closes any older dialog and leaves currentScreen unchanged.
     */
    public synchronized void startProgress(int infoRequest, Contact2 contact,
            String headline, String subject, ScreenListener listener, String initCredentials) {
        
        String[] entries = null;
        
        if (initCredentials != null) {
            
            Vector vector = getContentCache().getMessages(initCredentials);
            
            CustomContent[] accounts = null;
            if (vector != null && vector.size() > 0) {
                accounts = new CustomContent[vector.size()];
                vector.copyInto(accounts);
            }
            
            if (accounts != null && accounts.length == 1) {
                
                subject = accounts[0].text;
                
                profileLoaded = true;
                
            } else if (accounts != null
                    && accounts.length > 1) {
                
                profileLoaded = true;
                
                entries = new String[accounts.length];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = accounts[i].text;
                }
                
            }
            
        }
        
        // free resources
        gameAccessList = null;
        
        // close any previous progress notification screen
        if (progressScreen != null) {
            progressScreen.close();
            progressScreen = null;
        }
        
        if (entries != null) {
            progressScreen = new NotificationScreen(infoRequest,
                    headline, entries, listener);
        } else {
            progressScreen = new NotificationScreen(infoRequest, contact,
                    headline, subject, listener);
        }
        
        progressScreen.initialize();
        
        // display progress screen
        setPreviousScreen(progressScreen);
        
    }
    
    /**
     * The answer is merged into the stored responses by updateAccounts().
     */
    public void requestCallResponses() {
        serviceConnection.setMessageListener(this);
        serviceConnection.sendCallResponsesRequest();
    }
    
    public boolean isCommunityEnabled(String id) {
        boolean result = false;
        if (enabledCommunities != null) {
            // Community jids are stored as id plus "." plus the domain.
            return enabledCommunities.contains(id + "." + getServerDomain());
        }
        return result;
    }
    
    /**
     * Shortcut that passes 0 for the contact, group and index arguments.
     */
    public void showProfileWizard(int screenId,
            Object profileResponse, boolean updateProfile,
            boolean result) {
        showProfileWizardFull(screenId, profileResponse, updateProfile, result,
            0, 0, 0);
    }
    
    /**
     * Each call builds a new profile screen and makes it both current and displayed.
     */
    public void showProfileWizardFull(int screenId,
            Object profileResponse, boolean updateProfile,
            boolean finished, int fromContact, int group, int index) {
        
        if (profileScreen != null) {
            profileScreen = null;
        }
        
        profileScreen = new ContactScreen2(screenId,
                profileResponse, finished, fromContact, group, index);
        profileScreen.initialize();
        
        currentScreen = profileScreen;
        setPreviousScreen(profileScreen);
        
    }
    
    /**
     * Does nothing unless setProfileScreen() stored a screen to return to.
     */
    public void showSavedContact() {
        if (profileReturnScreen != null) {

            currentScreen = profileReturnScreen;
            setPreviousScreen(profileReturnScreen);
        }
        
    }
    
    public void showInviteScreen() {
        
        if (inviteScreen != null) {
            currentScreen = inviteScreen;
            setPreviousScreen(currentScreen);
        }
        
    }
    
    /**
     * Restores the chat screen saved by setSavedScreen() once, then forgets it.
     */
    public void showSavedChat() {
        if (savedScreen != null) {
            
            chatScreenOpen = false;
            
            currentScreen = savedScreen;
            setPreviousScreen(savedScreen);
            savedScreen = null;
        }
    }
    
    /**
     * Requests a profile. A known jid uses its roster contact and an unknown one a temporary
     * contact, while a null jid keeps the previous contact. A type-2 profile screen is built when
     * none exists, so the progress dialog has a listener. The answer arrives in handleProfileGet()
     * or handleOtherProfile().
     */
    public void loadProfile(String jid, int type) {
        
        if (jid != null) {
            
            profileContact = findContact(jid);
            if (profileContact == null) {
                profileContact = new Contact2(jid,
                        null, null, "none",
                        8, null);
            }
            
        }
        
        if (profileScreen == null) {
            
            profileScreen = new ContactScreen2(2,
                    new ProfileData(), false);
        }
        
        startProgress(1, null, null,
                "Retrieving profile from the server...", profileScreen,
                null);
        serviceConnection.setMessageListener(this);
        
        serviceConnection.sendProfileRequest(jid, type);
        
    }
    
    /**
     * Error code 10 opens an empty profile form instead of an error. Other errors end any pending
     * prompt and show the server text. A result shows the received profile, with the screen type
     * taken from the stanza id.
     */
    public void handleProfileGet(IqStanza iqPacket, int responseStatus) {
        
        if (responseStatus == 4) {
            
            if (CallErrorCodes.getErrorCode((Response) iqPacket)
                    == 10) {
                
                showProfileWizard(profileTypeFor(iqPacket), new
                        ProfileData(), iqPacket.getId().equals(
                        "Quabedor_ProfileWizard_Get"), false);
                closeCurrentScreen();
                
            } else {
                
                String errorMessage = CallErrorCodes.getErrorText(iqPacket);
                
                if (errorMessage == null) {
                    errorMessage = "Oops, an unknown error occurred.";
                }
                
                if (awaitingReply) {
                    handleAwaitingReply();
                }
                
                // show error message
                showErrorMessage(errorMessage, true);
                
                errorMessage = null;
                
            }
            
        } else if (responseStatus == 3) {
            
            ProfileData data = CallErrorCodes.getProfile(iqPacket);
            
            // show retrieved profile
            showProfileWizard(profileTypeFor(iqPacket),
                    data, iqPacket.getId().equals(
                    "Quabedor_ProfileWizard_Get"), false);
            closeCurrentScreen();
            
        }
        
    }
    
    /**
     * "Quabedor_ProfileSettings_Get" maps to 10, "Quabedor_ProfileWizard_Get" to 9, and any other
     * or missing id to 2.
     */
    private int profileTypeFor(IqStanza iqPacket) {
        
        int type = 2;
        
        String id = iqPacket.getId();
        if (id != null) {
            if (id.equals("Quabedor_ProfileSettings_Get")) {
                type = 10;
            } else if (id.equals("Quabedor_ProfileWizard_Get")) {
                type = 9;
            }
        }
        
        return type;
    }
    
    /**
     * The answer arrives in handleProfileSave(); the progress dialog reports to the profile
     * screen.
     */
    public void saveProfile(ProfileData profile, int type) {
        
        startProgress(1, null, null,
                "Sending profile to the server...", profileScreen, null);
        serviceConnection.setMessageListener(this);
        
        serviceConnection.sendProfile(profile, type);
        
    }
    
    /**
     * Both outcomes first leave the profile flow through handleProfileFinish() and then show
     * either the server error or the saved message.
     */
    public void handleProfileSave(IqStanza iqPacket, int responseStatus) {
        
        if (responseStatus == 4) {
            
            String errorMessage = CallErrorCodes.getErrorText(iqPacket);
            
            if (errorMessage == null) {
                errorMessage = "Oops, an unknown error occurred.";
            }
            
            handleProfileFinish(iqPacket);
            
            // show error message
            showErrorMessage(errorMessage, true);
            
            errorMessage = null;
            
        } else if (responseStatus == 3) {
            handleProfileFinish(iqPacket);
            showErrorMessage("Your profile has been saved.", false);
            
        }
        
    }
    
    /**
     * With a prompt awaiting its reply, the first-login flow continues; otherwise a non-null
     * packet returns to the main menu.
     */
    private void handleProfileFinish(IqStanza iqPacket) {
        
        if (awaitingReply) {
            
            handleAwaitingReply();
            
        } else {
            
            if (iqPacket != null) {
                
                // bring back the main screen
                if (iqPacket.getId() != null) {
                    returnToMainScreen();
                } else {
                    returnToMainScreen();
                }
                
            }
        }
        
    }
    
    /**
     * The progress dialog closes first. Error code 10 or an empty profile means there is no public
     * profile. Otherwise the stanza id picks screen type 6 (search), 7 (request) or 8 (chat room),
     * and 5 for any other id.
     */
    private void handleOtherProfile(IqStanza iqPacket, int responseStatus) {
        
        closeCurrentScreen();
        
        if (responseStatus == 4) {
            
            if (CallErrorCodes.getErrorCode((Response) iqPacket)
                    == 10) {
                
                showNoPublicProfile(iqPacket);
                
            } else {
                
                String errorMessage = CallErrorCodes.getErrorText(iqPacket);
                
                if (errorMessage == null) {
                    errorMessage = "Oops, an unknown error occurred.";
                }
                
                // show error message
                showErrorMessage(errorMessage, true);
                
            }
            
        } else if (responseStatus == 3) {
            
            ProfileData data = CallErrorCodes.getProfile(iqPacket);
            
            boolean result = data.isEmpty();
            if (!result) {
                
                // show retrieved profile
                data.contact = profileContact;
                
                int contactNr = 5;
                
                if (iqPacket.getId().equals(
                        "Quabedor_OtherProfileFromSearch")) {
                    contactNr = 6;
                } else if (iqPacket.getId().equals(
                        "Quabedor_OtherProfileFromRequest")) {
                    contactNr = 7;
                } else if (iqPacket.getId().equals(
                        "Quabedor_OtherProfileFromChatRoom")) {
                    contactNr = 8;
                }
                
                showProfileWizard(contactNr, data, false, false);
                
            } else {
                // no public profile is available
                showNoPublicProfile(iqPacket);
                
            }
            
        }
        
    }
    
    /**
     * From search, screen 49 offers a way back to profileReturnScreen; from anywhere else a plain
     * message appears.
     */
    private void showNoPublicProfile(IqStanza iq) {
        if (iq.getId().equals(
                "Quabedor_OtherProfileFromSearch")) {
            showProgress(49,
                    profileContact, "This user has no public profile. ",
                    profileReturnScreen);
        } else {
            showErrorMessage("This user has no public profile. ", false);
        }
    }
    
    public void setProfileContact(Contact2 contact) {
        
        this.profileContact = contact;
        
    }
    
    public void setProfileScreen(ContactScreen2 profileScreen) {
        
        this.profileReturnScreen = profileScreen;
        
    }
    
    public void setSavedScreen(ChatScreen chatScreen) {
        
        this.savedScreen = chatScreen;
        
    }
    
    /**
     * An ID already matched by a roster contact is refused with a message naming that contact.
     * Otherwise presence code 5 is sent to it and a confirmation shown.
     */
    public void inviteContact(String from) {
        
        Contact2[] allContacts = getAllContacts();
        
        for (int i = 0; i < allContacts.length; i++) {
            if (allContacts[i].matchesId(from)) {
                
                String text = allContacts[i].name;
                
                showProgress(3, null,
                        "Someone else in your contact list already" +
                        " has the ID '" + text + "'.", this);
                
                return;
            }
        }
        
        getServiceConnection().sendPresenceCode(5,
                from, null, 0);
        showErrorMessage("The request has been sent.", false);
        
    }
    
    public boolean isAwaitingReply() {
        return awaitingReply;
    }
    
    /**
     * Ends a first-login or version prompt. Open chats come to the front, otherwise the main menu.
     * A waiting subscription request is then shown, with the screen just displayed saved to return
     * to.
     */
    public void handleAwaitingReply() {
        
        awaitingReply = false;
        
        if (chatHistory != null && chatHistory.getItems() != null
            && chatHistory.getItems().size() > 0) {
            showPendingChat();
        } else {
            returnToMainScreen();
        }
        
        // show the next pending contact
        Contact2 group = getPendingContactStatic();
        if (group != null) {
            setDeferredScreen(currentScreen);
            showContactFlagScreen(1, group, false);
        }
        
    }
    
    public static MessageTextBox getTextBox() {
        return textBox;
    }
    
    /**
     * Fetched from ContentCache.getInstance() on first use.
     */
    public ContentCache getContentCache() {
        if (contentCache == null) {
            contentCache = ContentCache.getInstance();
        }
        return contentCache;
    }
    
    /**
     * Starts the poll timer.
     *
     * @param interval        The interval for the polls.
     */
    public void startPolling(long interval) {
        // A running timer is kept, so a new interval has no effect until stopPolling() or
        // stopPollingIfIdle() has cancelled it.
        if (pollTimer == null) {
            pollTimer = new Timer();
            TickTask task = new TickTask(this);
            pollTimer.schedule(task, 0L, interval);
        }
    }
    
    /**
     * Stops the poll timer when no requests are pending.
     */
    public void stopPollingIfIdle() {
        // Cancels only when the seven counters add up to less than 1, that is when nothing is
        // pending.
        if (pollTimer != null && totalPollCount() < 1) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }
    
    /**
     * Stops the poll timer.
     */
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }
    
    /**
     * Returns the total number of request counts.
     *
     * @return        The total number of request counts.
     */
    public static int totalPollCount() {
        return pollCounters[0] + pollCounters[1]
                + pollCounters[2] + pollCounters[3] + pollCounters[4]
                + pollCounters[5] + pollCounters[6];
    }
    
    /**
     * Returns the number of request counts without the fifth counter.
     *
     * @return        The number of request counts.
     */
    public static int activePollCount() {
        return pollCounters[0] + pollCounters[1]
                + pollCounters[2] + pollCounters[3] + pollCounters[5]
                + pollCounters[6];
    }
    
    /**
     * Sets the chat screen open status.
     *
     * @param chatScreenOpen The status of the chat screen.
     */
    public static void setChatScreenOpen(boolean chatScreenOpen) {
        QuabedorController.chatScreenOpen = chatScreenOpen;
    }
    
    /**
     * Counts the fixed groups in front of the user groups: 0 with both hidden, 1 with one shown, 2
     * with both. Every loop over user groups starts here.
     */
    private int getContactGroupStart() {
        
        if (settings.hideChatRooms && settings.hidePhoneBook) {
            // there is neither a phone book nor a chat room group
            return 0;
        } else if ((!settings.hideChatRooms && settings.hidePhoneBook)
                || (settings.hideChatRooms && !settings.hidePhoneBook)) {
            // there is either a phone book or a chat room group
            return 1;
        } else {
            // there are both a phone book and a chat room group
            return 2;
        }
        
    }
    
    /**
     * Only a SecurityException gets a message; other exceptions are ignored.
     */
    public void handleException(Exception ex) {
        
        if (ex instanceof SecurityException) {
            showErrorMessage("Chatterly didn't get permission to read the file" +
                    " system of your phone in order to select a file.", false);
            return;
        }
        
    }
    
    public void onContactsRead(Option[] entries) {}
    
    public void noOp() {
        
    }
    
    /**
     * Event 3 opens the file screen with notify true, any other event with false. Screen 0 uses
     * the contact selected in the main menu, and screen 1 the contact from setPendingGroup().
     */
    public void onDirectoryListed(int eventId, Vector vector) {
        
        closeCurrentScreen();
        
        boolean internal = eventId == 3;
        if (internal) {
            if (pendingGroup == null) {
                showVectorScreen(0, vector,
                        true, (Contact2) contactListScreen.getSelection());
            } else {
                showVectorScreen(1, vector,
                        true, pendingGroup);
            }
        } else {
            if (pendingGroup == null) {
                showVectorScreen(0, vector,
                        false, (Contact2) contactListScreen.getSelection());
            } else {
                showVectorScreen(1, vector,
                        false, pendingGroup);
            }
        }
        
    }
    
    public void onFileChosen(int eventId, FileItem resultData) {}
    
    public void startAsyncTask() {
        // the file browser lists the file system roots and answers through onDirectoryListed(3, ...)
        ContactFactory task = new ContactFactory(this);
        task.listRoots();
    }
    
    public void setPendingGroup(Contact2 contact) {
        pendingGroup = contact;
    }
    
    public void onTaskFinished() {
        
    }
    
    /**
     * Field 0 is the file name, 1 the size as a decimal string (0 when missing or not a number), 2
     * the text stored with the entry and 3 the sender jid used for a temporary contact. The entry
     * is stored under kind 6, and the message tone plays.
     */
    public void handleFileResult(Message message) {
        
        String[] fileSetting = CallErrorCodes.getFileInfo(message);
        
        Contact2 contact = findContact(message.getFrom());
        if (contact == null) {
            // create a temporary contact
            contact = new Contact2(fileSetting[3],
                    null, null, "none",
                    8, null);
        }
        
        ListItem entityEntry = new ListItem(
                0, contact.jid, contact.name, null, false);
        entityEntry.fileName = fileSetting[0];
        
        long entryTimeString = 0L;
        try {
            if (fileSetting[1] != null) {
                entryTimeString = Long.parseLong(fileSetting[1]);
            }
        } catch (NumberFormatException ex) {
            // ignored
        }
        entityEntry.fileSize = entryTimeString;
        
        // store the file entry
        LocalStore.saveMessage(6,
                entityEntry, fileSetting[2]);
        
        handleSessionEvent(3);
        
        if (contactListScreen != null) {
            contactListScreen.updateNotifications();
        }
        
        if (previousScreen == contactListScreen) {
            contactListScreen.updateNotifications();
        }
        
    }
    
    /**
     * Nothing happens without a fallback link. platformRequest returning true means, under MIDP,
     * that the midlet must exit before the request is handled, so the app quits. Any exception
     * shows an error instead.
     */
    public void openUrl() {
        
        if (fallbackUrl != null) {
            
            try {
                boolean success = Quabedor.getInstance().platformRequest(fallbackUrl);
                closeCurrentScreen();
                if (success) {
                    Quabedor.quitApp();
                }
            } catch (Exception ex) {
                showErrorMessage("Hmm, looks like your phone can\u2019t handle" +
                        " the requested URL.", true);
            }
            
        }
        
    }
    
    public void onPhotoTaken(byte[] bytes) {
    }
    
    /**
     * Stops the thread and clears the queue under its lock, checking the field again inside
     * because another thread may already have cleared it.
     */
    public void stopContactSync() {
        if (contactSyncThread != null) {
            contactSyncThread.stopSync();
        }
        if (pendingQueue != null) {
            synchronized (pendingQueue) {
                if (pendingQueue != null) {
                    pendingQueue.removeAllElements();
                    pendingQueue = null;
                }
            }
        }
        pendingCount = 0;
        pendingJid = "0";
        pendingContact = null;
    }
    
    /**
     * Returns false only when the queue already holds queueLimit items; with no queue active the
     * item is not stored and true is returned.
     */
    public boolean queueItem(String item) {
        if (pendingQueue != null) {
            synchronized (pendingQueue) {
                if (pendingQueue != null && pendingQueue.size() < queueLimit) {
                    pendingQueue.addElement(item);
                    return true;
                }
                return false;
            }
        }
        return true;
    }
    
    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }
    
    /**
     * Stops any earlier sync before starting the thread, so at most one sync thread is started by
     * this method at a time.
     */
    public void startContactSync(String jid, Contact2 contact) {
        stopContactSync();
        pendingFlag = false;
        this.pendingJid = jid;
        this.pendingContact = contact;
        pendingQueue = new Vector();
        contactSyncThread = new ContactSyncThread(this);
        contactSyncThread.start();
    }
    
    /**
     * Wakes a thread waiting on the queue's monitor; notify() must be called while holding that
     * lock.
     */
    public void notifySyncThread() {
        if (pendingQueue != null) {
            synchronized (pendingQueue) {
                pendingQueue.notify();
            }
        }
    }
    
    /**
     * A saved file triggers a fresh call-request query.
     */
    public void handleFileSaved(Message message) {
        
        requestCallRequests();
        
    }
    
    /**
     * Collects the stored entries of kinds 1, 3, 4, 6 and 7 plus the pending subscription requests
     * into one list sorted by time.
     */
    public Vector collectStoredItems() {
        
        Vector contacts = LocalStore.loadMessages(1);
        
        Vector received = LocalStore.loadMessages(3);
        
        Vector pendings = LocalStore.loadMessages(4);
        
        Vector requests = LocalStore.loadMessages(6);
        
        Vector responses = LocalStore.loadMessages(7);
        
        // pending contacts
        Vector defaults = ListItem.toItems(getPendingContactList());
        
        // create a new vector
        Vector items = new Vector();
        
        ListItem.addAllTo(contacts, items);
        ListItem.addAllTo(received, items);
        ListItem.addAllTo(pendings, items);
        ListItem.addAllTo(requests, items);
        ListItem.addAllTo(responses, items);
        ListItem.addAllTo(defaults, items);
        
        return ListItem.sortChronologically(items);
        
    }
    
    public void setDeferredScreen(BaseScreen deferredScreen) {
        this.deferredScreen = deferredScreen;
    }
    
    public static BaseScreen getCurrentScreen() {
        return currentScreen;
    }
    
    /**
     * Stanzas for the open file dialog go to it; without one they are dropped.
     */
    public void handleAlertEvent(IqStanza iqPacket, int eventId) {
        if (dialogScreen != null) {
            dialogScreen.onStanza(iqPacket, eventId);
        }
    }
    
    /**
     * Collects garbage, pings the server and shows the memory warning on screen 33; a controller
     * must already have been constructed.
     */
    public static void handleOutOfMemory() {
        
        System.gc();
        
        instance.sendPing();
        
        // notify the user of the memory issue
        instance.startProgress(33, null,
                "Error", "Your phone doesn't have enough free memory to complete" +
                " the operation. Try to start Chatterly again or please contact us" +
                " at support@chatterly.example if this is a recurring problem.",
                QuabedorController.getInstance(), null);
        
    }
    
    static short getRingCounter(QuabedorController controller) {
        return controller.ringCounter;
    }
    
    static Settings getSettingsStatic() {
        return settings;
    }
    
    static ChatManager getServiceConnectionStatic() {
        return serviceConnection;
    }
    
    /**
     * Post-decrement: with the counter at 10 the call returns 10 and leaves 9.
     */
    static short decrementRingCounter(QuabedorController controller) {
        return controller.ringCounter--;
    }
    
    static void reportCustomContentOf(QuabedorController controller) {
        controller.reportCustomContent();
    }
    
    static Vector getPendingQueue(QuabedorController controller) {
        return controller.pendingQueue;
    }
    
    /**
     * Returns the same vector it stores, so the caller can assign and use it in one expression.
     */
    static Vector setPendingQueue(QuabedorController controller, Vector pendingQueue) {
        controller.pendingQueue = pendingQueue;
        return pendingQueue;
    }
    
    static FileScreen getDialogScreen() {
        return dialogScreen;
    }
    
    static boolean isConnectedStatic() {
        return connected;
    }
    
    static Contact2 getPendingContact(QuabedorController controller) {
        return controller.pendingContact;
    }
    
    static int getSyncCount(QuabedorController controller) {
        return controller.pendingCount;
    }
    
    static String getPendingJid(QuabedorController controller) {
        return controller.pendingJid;
    }
    
    /**
     * Post-increment: returns the count before it is raised by one.
     */
    static int incrementSyncCount(QuabedorController controller) {
        return controller.pendingCount++;
    }
    
    static boolean isPendingFlag(QuabedorController controller) {
        return controller.pendingFlag;
    }
}
