/*
 * Runs the main contact-list screen. It builds the soft-key menu and the popup menus for contacts,
 * groups, chat rooms, the phone book and messages, and onCommand's switch turns each chosen
 * Command2 into a screen, a server request or a dialog. Answers to dialogs and text boxes come
 * back through onLeftSelected, onRightSelected and onTextEntered, which read alertState to learn
 * which question was asked, so a command must set alertState before it opens its dialog.
 * Pending-notification counts live in QuabedorController.pollCounters: updateNotifications refills
 * them, paint draws the matching header icon, and the right soft key opens them. Replies to
 * settings, file-store and update requests reach onStanza once a command has set this screen as
 * the message listener.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends BaseScreen implements ConnectionListener, InputCallback, StanzaListener, ErrorListener, ScreenListener {
	/**
	 * The Vector that build gets from getContactGroups and hands to listView.setItems.
	 * onTextEntered inserts new groups into it and then refreshes the view.
	 */
	private Vector groups;
	private ContactListView listView;
	/**
	 * Header notification images. They are static, so every instance shares them, and
	 * drawNotificationIcon loads each one on first use; clearNotificationIcons drops some of them
	 * so they are fetched again on the next paint.
	 */
	private static Image messageIcon;
	private static Image callIcon;
	private static Image buzzIcon;
	private static Image authIcon;
	private static Image chatIcon;
	private static Image fileIcon;
	private static Image voicemailIcon;
	/**
	 * Contact chosen by the "Other actions" command (16). Commands 18, 19 and 20 and the
	 * delete-contact answer act on it, and clearSelection sets it to null.
	 */
	private Contact2 selectedContact;
	/**
	 * Group chosen by command 17. Edit, rename and delete (21 to 23) use it, and so do the rename
	 * and delete-group answers that come back later.
	 */
	private ChatGroup selectedGroup;
	/**
	 * Current list selection as set through setSelection. Commands 15, 16, 17 and 87 cast it to
	 * Contact2 or ChatGroup, so it must hold the matching type when those commands run.
	 * clearSelection does not touch it.
	 */
	private Object selection;
	/** the popup listing the pending notification kinds, and whether it is open */
	private PopupMenu notificationPopup;
	private boolean notificationPopupOpen;
	/** the question or input the next dialog answer belongs to (ALERT_*), -1 for none */
	private int alertState = -1;
	
	/**
	 * Registers this screen with the service connection's setNotifier from construction on; onShow
	 * and showNotificationMenu register it again.
	 */
	public MainMenuScreen() {
		controller.getServiceConnection().setNotifier(this);
	}
	
	/**
	 * Registers as notifier again, refreshes the notification counts only while the screen is
	 * active, rebuilds the soft-key menu and scrolls the list back to the top. listView is
	 * dereferenced without a check, so build must run before the first onShow.
	 */
	public void onShow() {
		controller.getServiceConnection().setNotifier(this);
		if (isActive()) {
			updateNotifications();
		}
		showMainMenu();
		listView.resetScroll();
	}

	/**
	 * Refills the seven pollCounters slots from the unread counts in the local store, the
	 * pending-invitation count, and a 1 or 0 for whether a chat screen is open. Example: two
	 * unread kind-1 items and one unread kind-4 item with nothing else pending give
	 * {2,0,1,0,0,0,0}.
	 */
	public void updateNotifications() {
		// store kinds: 1 messages, 3 buzz, 4 missed calls, 6 files, 7 voice messages
		QuabedorController.pollCounters[NOTIFICATION_MESSAGE] = LocalStore.countUnread(1);
		QuabedorController.pollCounters[NOTIFICATION_BUZZ] = LocalStore.countUnread(3);
		QuabedorController.pollCounters[NOTIFICATION_CALL] = LocalStore.countUnread(4);
		QuabedorController.pollCounters[NOTIFICATION_AUTH] = QuabedorController.getPendingCount();
		QuabedorController.pollCounters[NOTIFICATION_CHAT] = controller.isChatScreenOpen() ? 1 : 0;
		QuabedorController.pollCounters[NOTIFICATION_FILE] = LocalStore.countUnread(6);
		QuabedorController.pollCounters[NOTIFICATION_VOICEMAIL] = LocalStore.countUnread(7);
		
		instance.stopPollingIfIdle();
		
		// With nothing pending, the cached icons are dropped and lastPollIndex is set to -1, which
		// makes both paintNotificationArea and onRightKey do nothing. Otherwise polling restarts
		// at a 1000 ms period and the canvas goes fullscreen.
		if (QuabedorController.totalPollCount() == 0) {
			clearNotificationIcons();
			QuabedorController.lastPollIndex = -1;
			setIndicator(0);
		} else {
			instance.startPolling(1000L);
			instance.setFullscreen(true);
		}
		
		// Rebuilds the soft-key menu so the Messages count follows the new counters, but only when
		// the previous screen is a MainMenuScreen.
		if (instance.getPreviousScreen() instanceof MainMenuScreen) {
			showMainMenu();
		}
	}

	/**
	 * Creates the list view at full screen size, fills it with the contact groups and builds the
	 * soft-key menu. It sets listView and groups, which most other methods use without a null
	 * check.
	 */
	public void build() {
		setTitle(controller.getLoginCredentials().title);
		updateStatusIcon();
		listView = new ContactListView(width, height, 1, 1, font, this);
		addItem(listView);
		groups = instance.getContactGroups();
		listView.setItems(groups);
		showMainMenu();
	}
		
	/**
	 * While a popup is shown, the menu is not replaced. menuPending is set instead, and closeMenu
	 * performs the rebuild once the popup closes.
	 */
	public void showMainMenu() {
		if (!popupShown) {
			int cmdIndex = 0;
			Command2[] cmds = null;
			
			// A "Chat screen" entry goes first only when the chat history holds items, so the
			// array has 14 slots instead of 13. The 13 fixed entries below, separators included,
			// must keep matching these sizes, or the writes overrun the array or leave a slot
			// empty.
			ChatScreen chatScreen = instance.getChatHistory();
			if (chatScreen != null && chatScreen.getItems() != null && chatScreen.getItems().size() > 0) {
				cmds = new Command2[14];
				cmds[cmdIndex++] = new Command2(5, "Chat screen");
			} else {
				cmds = new Command2[13];
			}
			
			// chatEnabled is true only when the phone book isn't hidden. That is the same
			// condition under which command 6 opens its source submenu instead of the "All" group
			// menu.
			boolean chatEnabled = false;
			if (!controller.getSettings().hidePhoneBook) {
				chatEnabled = true;
			}

			// Example: an activePollCount() of 3 labels the entry "Messages (3)"; zero leaves the
			// label plain.
			String suffix = "";
			if (QuabedorController.activePollCount() > 0) {
				suffix += " (" + QuabedorController.activePollCount() + ")";
			}
			
			cmds[cmdIndex++] = new Command2(100, "Messages" + suffix, null, true, true);
			cmds[cmdIndex++] = new Command2();
			cmds[cmdIndex++] = new Command2(8, "Set status", false, true);
			cmds[cmdIndex++] = new Command2();
			cmds[cmdIndex++] = new Command2(6, "Start conference", false, chatEnabled);
			cmds[cmdIndex++] = new Command2(77, "Online file store", null, true, false);
			cmds[cmdIndex++] = new Command2();
			cmds[cmdIndex++] = new Command2(1, "Add contact", false, true);
			cmds[cmdIndex++] = new Command2(9, "Invite friends", false, true);
			cmds[cmdIndex++] = new Command2();
			cmds[cmdIndex++] = new Command2(3, "Settings", false, true);
			cmds[cmdIndex++] = new Command2();
			cmds[cmdIndex++] = new Command2(4, "Exit Talkwave", false, false);
			
			setCommands(cmds);
		} else {
			menuPending = true;
		}
	}
	
	/**
	 * Draws nothing but the header notification icon; paintNotificationArea decides whether it
	 * appears.
	 */
	public void paint(Graphics g) {
		paintNotificationArea(g);
	}
	
	public boolean handlePointerRelease(int x, int y) {
		return false;
	}
	
	public boolean handleKey(int keyCode, int gameAction) {
		// The right soft key carries no label here: it opens the pending notifications shown by
		// the header icon (onRightKey does nothing when none is pending).
		if (keyCode == -7) {
			onRightKey();
			return true;
		}
		return false;
	}
	
	/**
	 * Dispatches on command.id. Submenu builders pass the parent command to openSubmenu along with
	 * their new entries, and entries that share an id (79, 84) are told apart by command.index.
	 * Any id not listed reaches the default and does nothing.
	 */
	public void onCommand(Command2 command) {
		switch (command.id) {
			case 1: {
				Command2[] items = new Command2[3];
				items[0] = new Command2(53, "Search contacts", null, true, false);
				items[1] = new Command2(52, "Add new contact", null, true, false);
				items[2] = new Command2(54, "Add new group", null, true, false);
				openSubmenu(items, command, "Contact management");
				break;
			}

			case 3: {
				Command2[] items = new Command2[3];
				items[0] = new Command2(33, "Application settings", null, true, true);
				items[1] = new Command2(34, "Communities", null, true, false);
				items[2] = new Command2(35, "Account settings", null, true, true);
				openSubmenu(items, command, "Settings");
				break;
			}

			// Starts progress kind 16 with this screen as listener, then calls quitApp. When that
			// progress times out, onTimeout sees 16 and calls exitApp.
			case 4:
				instance.startProgress(16, null, null, "Disconnecting from the Talkwave server...", this, null);
				Quabedor.quitApp();
				break;

			case 5:
				instance.showPendingChat();
				break;

			// With the phone book shown, the user picks a source: 80 for the phone book, 81 for
			// communities. Otherwise the "All" group menu opens directly with customEntry true,
			// which disables its "Other actions" entry. Without an "All" group nothing opens.
			case 6: {
				boolean chooseSource = false;
				if (!controller.getSettings().hidePhoneBook) {
					chooseSource = true;
				}
				
				if (chooseSource) {
					Command2[] items = new Command2[2];
					items[0] = new Command2(80, "Phone book", null, true, false);
					items[1] = new Command2(81, "Communities", null, true, true);
					openSubmenu(items, command, null);
					break;
				}
				
				ChatGroup allGroup = instance.findGroupByName("All");
				if (allGroup != null) {
					showGroupMenu(allGroup, true);
				}
				break;
			}

			// Every status entry has id 84, and case 84 tells them apart by command.index 0, 1 and
			// 2, so the order here must match that switch. The entry for the current status (count
			// 0 online, 2 away, 4 busy) gets false in its flag.
			case 8: {
				Image onlineImage = instance.getFileUtils().getImage("nimbuzzonline");
				Image awayImage = instance.getFileUtils().getImage("away");
				Image dndImage = instance.getFileUtils().getImage("dnd");
				
				// Size difference between the online and away images. It is passed along with the
				// base and status images for both Away and Busy, so the dnd image is paired with
				// the away image's difference.
				int widthDiff = onlineImage.getWidth() - awayImage.getWidth();
				int heightDiff = onlineImage.getHeight() - awayImage.getHeight();
				
				int curStatus = controller.getLoginCredentials().count;
	
				Command2[] subCommands = new Command2[3];
				subCommands[0] = new Command2(84, "Online", onlineImage, curStatus != 0, false);
				subCommands[1] = new Command2(84, "Away", onlineImage, awayImage, widthDiff, heightDiff, curStatus != 2, false);
				subCommands[2] = new Command2(84, "Busy", onlineImage, dndImage, widthDiff, heightDiff, curStatus != 4, false);
				openSubmenu(subCommands, command, null);
				break;
			}

			case 9: {
				Command2[] items = new Command2[2];
				items[0] = new Command2(86, "Phone book", null, true, false);
				items[1] = new Command2(85, "Phone number", null, true, false);
				openSubmenu(items, command, "Invite friends");
				break;
			}

			// Cases 11, 12 and 14, and likewise 90, 91 and 92, set the static call type before
			// prepare, so prepare runs with this command's type: 3 for Call, 1 for chat, 4 for
			// Buzz.
			case 11:
				ChatController.setCallType(3);
				controller.getChatController().prepare();
				break;

			case 12:
				ChatController.setCallType(1);
				controller.getChatController().prepare();
				break;

			case 14:
				ChatController.setCallType(4);
				controller.getChatController().prepare();
				break;

			case 15:
				// Casts selection, so this command expects the selected row to be a Contact2.
				instance.loadProfile(((Contact2) selection).jid, 1);
				break;

			// Stores the contact for commands 18 to 20. The Delete entry's flag is !isProtected()
			// and the Send contacts entry's flag is !isTransport().
			case 16: {
				selectedContact = (Contact2) selection;
				Command2[] items = new Command2[3];
				items[0] = new Command2(18, "Contact info", null, true, false);
				items[1] = new Command2(19, "Delete contact", null, !selectedContact.isProtected(), false);
				items[2] = new Command2(20, "Send contacts", null, !selectedContact.isTransport(), false);
				openSubmenu(items, command, null);
				break;
			}

			case 17: {
				selectedGroup = (ChatGroup) selection;
				Command2[] items = new Command2[4];
				items[0] = new Command2(21, "Edit group", null, true, false);
				items[1] = new Command2(22, "Rename group", null, true, false);
				items[2] = new Command2(23, "Delete group", null, true, false);
				items[3] = new Command2(24, "Send group", null, false, false);
				openSubmenu(items, command, null);
				break;
			}

			case 18:
				instance.showContactScreen(4, selectedContact);
				break;

			// Yes/no dialog (kind 7). A left answer reaches onLeftSelected under
			// ALERT_DELETE_USER, which removes the contact locally and sends a roster item with
			// type 4.
			case 19:
				alertState = ALERT_DELETE_USER;
				controller.showProgress(7, null, "Do you want to delete \u2018" + selectedContact.name + "\u2019 from your contacts?", this);
				break;

			case 20:
				instance.showContactScreen(5, selectedContact);
				break;

			case 21:
				instance.showGroupScreen(1, selectedGroup);
				break;

			// Opens a text box with the current group name as preset text. The answer arrives in
			// onTextEntered under ALERT_RENAME_GROUP.
			case 22:
				alertState = ALERT_RENAME_GROUP;
				instance.showTextBox(null, this, "Rename group", selectedGroup.name, 25, 0, false, null, null, false);
				break;

			// A left answer reaches onLeftSelected under ALERT_DELETE_GROUP, which rewrites every
			// member's group list before the group is removed.
			case 23:
				alertState = ALERT_DELETE_GROUP;
				instance.showProgress(7, null, "Do you want to delete the group '" + selectedGroup.name + "'?", this);
				break;

			case 28:
				controller.showTextScreen(1);
				break;

			case 29:
				controller.showTextScreen(5);
				break;

			case 30:
				controller.showTextScreen(2);
				break;

			case 31:
				controller.showTextScreen(3);
				break;

			// Clears the visited chat rooms in storage, then empties and collapses the first group
			// in memory so the list and the store agree, and returns to the main screen.
			case 32:
				LocalStore.clearChatRooms();
				instance.getFirstGroup().getItems();
				instance.getFirstGroup().clear();
				instance.getFirstGroup().expanded = false;
				instance.returnToMainScreen();
				break;

			// Seven entries, or eight when the camera is supported; the Camera entry sits right
			// after Display. idx first holds the size, then restarts at 0 as the write position.
			case 33: {
				int idx = 7;
				if (instance.cameraSupported) {
					idx++;
				}
				
				Command2[] items = new Command2[idx];
				idx = 0;
				items[idx++] = new Command2(36, "Contact list", null, true, false);
				items[idx++] = new Command2(37, "Display", null, true, false);
				if (instance.cameraSupported) items[idx++] = new Command2(95, "Camera", null, true, false);
				items[idx++] = new Command2(38, "Connection", null, true, true);
				items[idx++] = new Command2(39, "Templates", null, true, false);
				items[idx++] = new Command2(40, "Notifications", null, true, true);
				items[idx++] = new Command2(41, "Check for update", null, true, false);
				items[idx++] = new Command2(42, "About Talkwave", null, true, false);
				
				openSubmenu(items, command, "Application settings");
				break;
			}

			case 34:
				instance.showInfoScreen(19);
				break;

			case 35:
				showQuabedorMenu(true, command);
				break;

			case 36:
				instance.showProfileScreen(1);
				break;

			case 37:
				instance.showProfileScreen(8);
				break;

			case 38: {
				Command2[] items = new Command2[2];
				items[0] = new Command2(43, "Connection type", null, true, false);
				items[1] = new Command2(44, "Data counter", null, true, false);
				openSubmenu(items, command, "Connection");
				break;
			}

			case 39:
				controller.showDialogScreen(1, null);
				break;

			case 40: {
				int idx = 0;
				Command2[] items = new Command2[3];
				items[idx++] = new Command2(49, "Incoming call", null, true, false);
				items[idx++] = new Command2(50, "New chat message", null, true, false);
				items[idx++] = new Command2(51, "New message", null, true, false);
				openSubmenu(items, command, "Notification settings");
				break;
			}

			// The message listener is set before sendVersion, so the reply is delivered to
			// onStanza.
			case 41:
				controller.getServiceConnection().setMessageListener(this);
				instance.showProgress(1, null, "Checking if an update is available...", this);
				controller.getServiceConnection().sendVersion();
				break;

			case 42:
				instance.showProfileScreen(6);
				break;

			case 43:
				instance.showProfileScreen(7);
				break;

			case 44:
				instance.showProfileScreen(5);
				break;

			case 45:
				controller.showLoadingScreen(8);
				break;

			// Commands 46, 47 and 96 follow the same order: show a progress, make this screen the
			// message listener, send the request. Each reply is handled in onStanza.
			case 46:
				instance.startProgress(1, null, null, "Retrieving phone number settings from Talkwave...", this, null);
				controller.getServiceConnection().setMessageListener(this);
				controller.getServiceConnection().sendPhoneNumber("get", null, null, null);
				break;

			case 47:
				instance.startProgress(1, null, null, "Retrieving Buzz settings from Talkwave...", this, null);
				controller.getServiceConnection().setMessageListener(this);
				controller.getServiceConnection().sendSettingsRequest();
				break;

			case 48:
				instance.loadProfile(null, 6);
				break;

			case 49:
				instance.showProfileScreen(2);
				break;

			case 50:
				instance.showProfileScreen(3);
				break;

			case 51:
				instance.showProfileScreen(4);
				break;

			case 52:
				instance.showContactScreen(2, null);
				break;

			case 53:
				instance.showProfileWizard(3, null, false, false);
				break;

			// alertState is set even when there are no contacts. The text box opens only when
			// getAllContacts returns at least one contact, and its answer is handled by
			// onTextEntered's last branch, which applies to any alertState other than rename and
			// dial.
			case 54: {
				alertState = ALERT_ADD_GROUP;
				Contact2[] contacts = controller.getAllContacts();
				if (contacts != null && contacts.length > 0) {
					instance.showTextBox(null, instance.getMainMenu(), "New group name", null, 25, 0, false, null, null, false);
				}
				break;
			}

			case 58:
				controller.showDelayedScreen(8);
				break;

			case 59:
				controller.showDelayedScreen(2);
				break;

			case 60:
				instance.showPendingChat();
				break;

			// The Inbox entry carries the unread kind-1 count. Example: 4 unread gives "Inbox
			// (4)".
			case 61: {
				int unread = LocalStore.countUnread(1);
				String inboxLabel = "Inbox";
				if (unread > 0) {
					inboxLabel += " (" + unread + ")";
				}
				Command2[] items = new Command2[2];
				items[0] = new Command2(58, inboxLabel, null, true, false);
				items[1] = new Command2(59, "Sent items", null, true, false);
				openSubmenu(items, command, null);
				break;
			}

			case 62:
				controller.showDelayedScreen(4);
				break;

			case 63:
				controller.showDelayedScreen(3);
				break;

			case 64:
				controller.showDelayedScreen(5);
				break;

			case 65:
				controller.showDelayedScreen(1);
				break;

			// Phone-number text box using the constraints from TextUtil. onTextEntered dials the
			// entered text under ALERT_DIAL_NUMBER and ignores empty input.
			case 66: {
				int constraints = TextUtil.getPhoneNumberConstraints();
				alertState = ALERT_DIAL_NUMBER;
				instance.showTextBox(null, this, "Enter phone number", null, 25, constraints, false, null, null, false);
				break;
			}

			// Ids 67 and 80 share one path. Both need at least one phone-book record, otherwise
			// nothing opens.
			case 67:
			case 80: {
				ContactRecord[] records = getPhoneContacts();
				if (records != null && records.length > 0) instance.showPhoneBookScreen(3, records);
				break;
			}

			case 68:
				instance.showPhoneBookScreen(6, null);
				break;

			// The phone's address book is read through ContactFactory.start while a progress (kind
			// 38) is shown. Results arrive in onContactsRead and failures in handleException.
			case 69: {
				instance.startProgress(38, null, null, "Reading phone address book", this, null);
				ContactFactory factory = new ContactFactory(this);
				factory.start();
				break;
			}

			case 70: {
				ContactRecord[] records = getPhoneContacts();
				if (records != null && records.length > 0) instance.showPhoneBookScreen(2, records);
				break;
			}

			case 71: {
				ContactRecord[] records = getPhoneContacts();
				if (records != null && records.length > 0) instance.showPhoneBookScreen(4, records);
				break;
			}

			case 72:
				instance.showPhoneBookScreen(5, null);
				break;

			// A single number is dialled at once. Several numbers become a submenu of id-79
			// entries, and case 79 reads command.index back as a position in the same getNumbers()
			// array, so both must keep the same order.
			case 73: {
				String[] entries = ((ContactRecord) listView.getSelectedItem()).getNumbers();
				if (entries.length == 1) {
					controller.getChatController().callNumber(entries[0]);
					break;
				}
				
				Command2[] subCommands = new Command2[entries.length];
				for (int i = 0; i < entries.length; i++) {
					subCommands[i] = new Command2(79, entries[i], null, true, false);
				}
				
				openSubmenu(subCommands, command, null);
				break;
			}

			// Yes/no dialog. A left answer reaches onLeftSelected under ALERT_DELETE_PHONE_ITEM,
			// which removes the record from the list and from the store.
			case 75: {
				alertState = ALERT_DELETE_PHONE_ITEM;
				String name = ((ContactRecord) listView.getSelectedItem()).getName();
				instance.showProgress(7, null, "Do you want to delete '" + name + "' from your phone book?", this);
				break;
			}

			case 76:
				controller.setPendingGroup(null);
				controller.startAsyncTask();
				break;

			case 77:
				instance.showProgress(1, null, "Retrieving contents of your file store...", this);
				controller.getServiceConnection().setMessageListener(this);
				instance.getServiceConnection().requestFileStore();
				break;

			// With more than one unread received file, the file list screen opens. Otherwise
			// handleDefaultNotification opens the first unread file, or the last one when all are
			// read, and does nothing when there are no files.
			case 78:
				if (LocalStore.countUnread(6) > 1) {
					instance.showBooleanScreen(6, true);
					break;
				}
				handleDefaultNotification();
				break;

			case 79: {
				int numberIndex = command.index;
				String mobilePhone = ((ContactRecord) listView.getSelectedItem()).getNumbers()[numberIndex];
				controller.getChatController().callNumber(mobilePhone);
				break;
			}

			case 81:
				showGroupChatMenu(command);
				break;

			case 82:
				instance.showBooleanScreen(6, true);
				break;

			// Only a group row toggles: its expanded flag flips and the list is refreshed so rows
			// appear or disappear. Any other selected row is ignored.
			case 83: {
				Object selected = listView.getSelectedItem();
				if (selected instanceof ItemGroup) {
					ItemGroup group = (ItemGroup) selected;
					group.expanded = !group.expanded;
					refreshList();
				}
				break;
			}

			// command.index is the entry's position in the status submenu from case 8: 0 online, 1
			// away, 2 busy. The new status is written to count before updateStatusIcon reads it.
			// Any other index leaves the status alone and only redraws the icon.
			case 84:
				switch (command.index) {
					case 0:
						controller.getServiceConnection().sendPresenceCode(2, null, "10", 0);
						controller.getLoginCredentials().count = 0;
						break;
					case 1:
						controller.getServiceConnection().sendPresenceCode(2, null, "7", 2);
						controller.getLoginCredentials().count = 2;
						break;
					case 2:
						controller.getServiceConnection().sendPresenceCode(2, null, "1", 4);
						controller.getLoginCredentials().count = 4;
						break;
					default:
						break;
				}
				updateStatusIcon();
				break;

			case 85:
				instance.showContactScreen(12, null);
				break;

			case 86: {
				ContactRecord[] records = getPhoneContacts();
				// An empty phone book offers to import from the phone instead. A "yes" there goes
				// through ALERT_IMPORT_PHONE_BOOK.
				if (records != null && records.length != 0) {
					instance.showPhoneBookScreen(8, records);
					break;
				}
				
				alertState = ALERT_IMPORT_PHONE_BOOK;
				instance.showProgress(7, null, "You don't have any contacts in your phone book. Do you want to import them from your phone?", this);
				break;
			}

			case 87:
				instance.showVectorScreen(8, null, false, (Contact2) getSelection());
				break;

			case 89:
				controller.showDelayedScreen(7);
				break;

			case 90:
				ChatController.setCallType(5);
				controller.getChatController().prepare();
				break;

			// Commands 91 and 94 set ALERT_CLOSE before preparing the message. A later left answer
			// on a kind-3 dialog then returns to the main screen instead of only closing the
			// dialog.
			case 91:
				alertState = ALERT_CLOSE;
				ChatController.setCallType(2);
				controller.getChatController().prepare();
				break;

			case 92:
				ChatController.setCallType(6);
				controller.getChatController().prepare();
				break;

			// Builds the same list as the header popup, but with isDefaultCommand true, which
			// lists voice messages, missed calls, received files and buzz even at zero.
			case 93:
				openSubmenu(buildNotificationItems(true), command, null);
				break;

			case 94:
				alertState = ALERT_CLOSE;
				ChatController.setCallType(2);
				controller.getChatController().prepare();
				break;

			case 95:
				instance.showProfileScreen(10);
				break;

			case 96:
				instance.startProgress(1, null, null, "Retrieving email settings from Talkwave...", this, null);
				controller.getServiceConnection().setMessageListener(this);
				controller.getServiceConnection().sendEmailRequest();
				break;

			case 100:
				openSubmenu(buildMessagesMenu(), command, "Messages");
				break;

			case 101:
				controller.showDelayedScreen(8);
				break;

			case 102:
				instance.showBooleanScreen(2, true);
				break;

			case 103: {
				Command2[] subCommands = new Command2[2];
				subCommands[0] = new Command2(106, "Send text message", null, true, false);
				subCommands[1] = new Command2(107, "Send voice message", null, true, false);
				openSubmenu(subCommands, command, null);
				break;
			}

			case 104:
				controller.setPendingGroup(null);
				instance.showContactScreen(17, null);
				break;

			case 105:
				instance.showContactScreen(18, null);
				break;

			// Selects the "All" group for the chat controller and clears the stored contact and
			// group; selection itself keeps "All". Then it prepares call type 2, the same way as
			// command 91.
			case 106: {
				// choose "All" group
				ChatGroup allGroup = instance.findGroupByName("All");
				if (allGroup != null) {
					setSelection(allGroup);
					clearSelection();
					alertState = ALERT_CLOSE;
					ChatController.setCallType(2);
					controller.getChatController().prepare();
				}
				break;
			}

			case 107:
				instance.showContactScreen(19, null);
				break;

			default:
				break;
		}
	}
	
	/**
	 * Copies the active group screen's items into a new array, and returns null when that list is
	 * null or empty. copyInto throws ArrayStoreException if any element is not a ContactRecord.
	 */
	private ContactRecord[] getPhoneContacts() {
		ContactRecord[] contacts = null;
		Vector items = instance.getActiveGroupScreen().getItems();
		if (items != null && items.size() > 0) {
			contacts = new ContactRecord[items.size()];					
			items.copyInto(contacts);
		}
	
		return contacts;
	}
	
	/**
	 * cnt starts at the seven entries that are always present (Call, chat, text, voice, Buzz,
	 * separator, Other actions). It gains one for Send file, which is always added, and one each
	 * for a profile and a camera. Example: a contact with a profile on a phone without a camera
	 * gives 9 entries.
	 */
	public void showContactMenu(Contact2 contact) {
		boolean canCall = contact.canCall();
		String chatLabel = "Start chat";
		boolean isOpenChat = false;
	
		ChatScreen chatScreen = instance.getChatHistory();
		if (chatScreen != null) {
			// When a chat with this contact is open, the label becomes "Continue chat", and that
			// fact is also passed to canChat.
			isOpenChat = chatScreen.containsItem(contact);
			if (isOpenChat) {
				chatLabel = "Continue chat";
			}
		}
		
		boolean canChat = contact.canChat(isOpenChat);
		boolean canSMS = contact.canSendMessage();
		boolean canBuzz = contact.canBuzz();
		boolean hasProfile = contact.hasProfile();
		boolean canSendFile = contact.canReceiveFiles();
		
		int idx = 0;
		int cnt = 7;
		
		if (hasProfile) {
			cnt++;
		}
		
		boolean addPhoto = instance.cameraSupported;
		if (addPhoto) {
			cnt++;
		}
		
		boolean sendFiles = true;
		cnt++;
		
		Command2[] contactMenu = new Command2[cnt];
		contactMenu[idx++] = new Command2(11, "Call", null, canCall, false);
		contactMenu[idx++] = new Command2(12, chatLabel, null, canChat, false);
		contactMenu[idx++] = new Command2(91, "Send text message", null, canSMS, false);
		contactMenu[idx++] = new Command2(92, "Send voice message", null, canSMS, false);
		if (sendFiles) {
			contactMenu[idx++] = new Command2(76, "Send file", null, canSendFile, false);
		}
		
		if (addPhoto) {
			contactMenu[idx++] = new Command2(87, "Send photo", null, canSendFile, false);
		}
		
		contactMenu[idx++] = new Command2(14, "Buzz", null, canBuzz, false);
		if (hasProfile) {
			contactMenu[idx++] = new Command2(15, "View user profile", null, true, false);
		}
		
		contactMenu[idx++] = new Command2();
		contactMenu[idx++] = new Command2(16, "Other actions", null, true, true);
	
		showPopup(PopupMenu.create(contactMenu, this, this, contact.name));
	}
	
	/**
	 * Seven fixed entries, or nine with the open/close toggle and its separator. getToggleLabel
	 * offers the toggle only when the first group is not empty. The flag of "Clear visited chat
	 * rooms" depends on that group having any rooms.
	 */
	public void showChatRoomsMenu() {
		int idx = 0;
		String groupLabel = getToggleLabel(instance.getFirstGroup());
		Command2[] chatRoomsMenu = null;
		if (groupLabel != null) {
			chatRoomsMenu = new Command2[9];
			chatRoomsMenu[idx++] = new Command2(83, groupLabel, null, true, false);
			chatRoomsMenu[idx++] = new Command2();
		} else {
			chatRoomsMenu = new Command2[7];
		}
		chatRoomsMenu[idx++] = new Command2(28, "List all chat rooms", null, true, false);
		chatRoomsMenu[idx++] = new Command2(29, "Search for chat rooms", null, true, false);
		chatRoomsMenu[idx++] = new Command2();
		chatRoomsMenu[idx++] = new Command2(30, "Create public chat room", null, true, false);
		chatRoomsMenu[idx++] = new Command2(31, "Create private chat room", null, true, false);
		chatRoomsMenu[idx++] = new Command2();
		chatRoomsMenu[idx++] = new Command2(32, "Clear visited chat rooms", null, instance.getFirstGroup().size() != 0, false);
		
		showPopup(PopupMenu.create(chatRoomsMenu, this, this, "Chat rooms"));
		chatRoomsMenu = null;
	}
	
	public void showMessagesMenu() {
		showPopup(PopupMenu.create(buildMessagesMenu(), this, this, "Messages"));
	}

	/**
	 * Seven fixed entries, plus Send file, which is always added, plus Send photo when there is a
	 * camera: 8 or 9 slots. The send entries take their flags from the "All" group's
	 * canSendMessage, and those flags are false when that group is missing. Both showMessagesMenu
	 * and command 100 use this list.
	 */
	private Command2[] buildMessagesMenu() {
		int cnt = 7;
		boolean addPhotos = false;
		
		if (instance.cameraSupported) {
			addPhotos = true;
			cnt++;
		}
		
		boolean addFiles = true;
		cnt++;
			
		boolean addGroups = false;
		ChatGroup allGroup = instance.findGroupByName("All");
		if (allGroup != null) {
			addGroups = allGroup.canSendMessage();
		}
		
		boolean sendFiles = false;
		if (allGroup != null) {
			sendFiles = allGroup.canSendMessage();
		}
		
		int numPending = QuabedorController.activePollCount();
		String suffix = "";
		if (numPending > 0) {
			suffix += " (" + numPending + ")";
		}
		
		Command2[] items = new Command2[cnt];
		int idx = 0;
		items[idx++] = new Command2(101, "Inbox" + suffix, null, true, false);
		items[idx++] = new Command2(90, "Call voicemail", null, true, false);
		items[idx++] = new Command2();
		items[idx++] = new Command2(102, "Sent items", null, true, false);
		items[idx++] = new Command2();
		items[idx++] = new Command2(106, "Send text message", null, addGroups, false);
		items[idx++] = new Command2(107, "Send voice message", null, addGroups, false);
		if (addFiles) {
			items[idx++] = new Command2(104, "Send file", null, sendFiles, false);
		}
		if (addPhotos) {
			items[idx++] = new Command2(105, "Send photo", null, sendFiles, false);
		}
		
		return items;
	}
	
	/**
	 * cnt is 7, or 9 with the toggle, and then gains 2, giving the 9 or 11 slots filled below.
	 * Entries that need existing records (group call, export, backup) take their flag from
	 * isEnabled.
	 */
	public void showPhoneBookMenu() {
		SortedItemList group = instance.getActiveGroupScreen();
		boolean isEnabled = group != null && group.size() > 0;
		int commandIndex = 0;
		String groupLabel = getToggleLabel(group);
		
		int cnt = 7;
		if (groupLabel != null) cnt = 9;
		cnt += 2;
		
		Command2[] phoneBookMenu = new Command2[cnt];
		if (groupLabel != null) {
			phoneBookMenu[commandIndex++] = new Command2(83, groupLabel, null, true, false);
			phoneBookMenu[commandIndex++] = new Command2();
		}
		
		phoneBookMenu[commandIndex++] = new Command2(66, "Dial phone number", null, true, false);
		phoneBookMenu[commandIndex++] = new Command2(67, "Start group call", null, isEnabled, false);
		phoneBookMenu[commandIndex++] = new Command2();
		phoneBookMenu[commandIndex++] = new Command2(68, "Add phone number", null, true, false);
		phoneBookMenu[commandIndex++] = new Command2(69, "Import from phone", null, true, false);
		phoneBookMenu[commandIndex++] = new Command2(70, "Export to phone", null, isEnabled, false);
		phoneBookMenu[commandIndex++] = new Command2();
		phoneBookMenu[commandIndex++] = new Command2(71, "Backup phone book", null, isEnabled, false);
		phoneBookMenu[commandIndex++] = new Command2(72, "Restore phone book", null, true, false);
		
		showPopup(PopupMenu.create(phoneBookMenu, this, this, "Phone book"));
		phoneBookMenu = null;
	}
	
	/**
	 * With exactly one number, the caption includes that number and choosing it dials directly.
	 * The last flag is true only for several numbers, which is when case 73 opens a submenu.
	 */
	public void showPhoneContactMenu(ContactRecord contacts) {
		String[] entries = contacts.getNumbers();
		Command2[] items = new Command2[3];
		String caption = entries.length == 1 ? "Call " + entries[0] : "Call";
		items[0] = new Command2(73, caption, null, true, entries.length > 1);
		items[1] = new Command2();
		items[2] = new Command2(75, "Delete", null, true, false);
		
		showPopup(PopupMenu.create(items, this, this, contacts.getName()));
		items = null;
	}
	
	/**
	 * Six entries, or eight with the toggle. Group Buzz always has false in its flag. customEntry
	 * true, as for the "All" group opened by command 6, sets both flags of "Other actions" to
	 * false.
	 */
	public void showGroupMenu(ChatGroup group, boolean customEntry) {
		boolean canCall = group.canCall();
		int idx = 0;
		
		ChatScreen chatScreen = instance.getChatHistory();
		String chatLabel = "Start group chat";
		if (chatScreen != null && chatScreen.findByName(group.name) != null) {
			chatLabel = "Continue group chat";
		}
		
		boolean canChat = group.canChat();
		boolean canSMS = group.canSendMessage();
		String groupLabel = getToggleLabel(group);
		Command2[] groupMenu = null;		
		if (groupLabel != null) {
			groupMenu = new Command2[8];
			groupMenu[idx++] = new Command2(83, groupLabel, null, true, false);
			groupMenu[idx++] = new Command2();
		} else {
			groupMenu = new Command2[6];
		}
		
		groupMenu[idx++] = new Command2(11, "Start group call", null, canCall, false);
		groupMenu[idx++] = new Command2(12, chatLabel, null, canChat, false);
		groupMenu[idx++] = new Command2(94, "Send group message", null, canSMS, false);
		groupMenu[idx++] = new Command2(14, "Group Buzz", null, false, false);
		groupMenu[idx++] = new Command2();
		groupMenu[idx++] = new Command2(17, "Other actions", null, !customEntry, !customEntry);
		
		showPopup(PopupMenu.create(groupMenu, this, this, group.name));
		groupMenu = null;
	}
	
	/**
	 * Builds the same four action entries as showGroupMenu for the "All" group, without the toggle
	 * or "Other actions", and opens them as a submenu of the given command. Nothing opens when
	 * there is no "All" group.
	 */
	private void showGroupChatMenu(Command2 command) {
		// choose "All" group
		ChatGroup allGroup = instance.findGroupByName("All");
		if (allGroup != null) {
			setSelection(allGroup);
			clearSelection();
			
			boolean canCall = allGroup.canCall();
			
			int idx = 0;
			ChatScreen chatScreen = instance.getChatHistory();
			String chatLabel = "Start group chat";
			if (chatScreen != null && chatScreen.findByName(allGroup.name) != null) {
				chatLabel = "Continue group chat";
			}
			
			boolean canChat = allGroup.canChat();
			boolean canSMS = allGroup.canSendMessage();
			
			Command2[] groupMenu = new Command2[4];
			groupMenu[idx++] = new Command2(11, "Start group call", null, canCall, false);
			groupMenu[idx++] = new Command2(12, chatLabel, null, canChat, false);
			groupMenu[idx++] = new Command2(94, "Send group message", null, canSMS, false);
			groupMenu[idx++] = new Command2(14, "Group Buzz", null, false, false);
			
			openSubmenu(groupMenu, command, null);
		}
	}
	
	/**
	 * With removeList true, the five account entries open as a submenu of command (case 35). With
	 * false, they appear as a popup titled "Talkwave".
	 */
	public void showQuabedorMenu(boolean removeList, Command2 command) {
		Command2[] quabedorItems = new Command2[5];
		quabedorItems[0] = new Command2(45, "Registration", null, true, false);
		quabedorItems[1] = new Command2(46, "Phone number", null, true, false);
		quabedorItems[2] = new Command2(96, "Email", null, true, false);
		quabedorItems[3] = new Command2(47, "The Buzz", null, true, false);
		quabedorItems[4] = new Command2(48, "My profile", null, true, false);
		if (removeList) {
			openSubmenu(quabedorItems, command, null);
		} else {
			showPopup(PopupMenu.create(quabedorItems, this, this, "Talkwave"));
		}
	}
	
	public void onTimeout(int alertType) {
		// 16 is the disconnect progress started from the exit command
		if (alertType == 16) {
			Quabedor.exitApp();
		} else {
			instance.closeCurrentScreen();
		}
	}
	
	/**
	 * A right answer cancels any pending question. alertState returns to -1 before the dialog
	 * closes, so a later answer can't run the old action.
	 */
	public void onRightSelected(int alertType) {
		alertState = -1;
		instance.closeCurrentScreen();
	}
	
	/**
	 * Handles the left answer of a dialog. alertType is the kind given when the dialog opened (3
	 * for notices, 7 for yes/no questions), and alertState names the question. Every branch
	 * reaches the reset of alertState to -1 at the end.
	 */
	public void onLeftSelected(int alertType) {
		if (alertType == 3) {
			// After a rejected group name, the notice's left key opens a fresh name box and then
			// closes the notice.
			if (alertState == ALERT_ADD_GROUP) {
				instance.showTextBox(null, this, "New group name", null, 25, 0, false, null, null, false);
				instance.closeCurrentScreen();
			} else if (alertState == ALERT_CLOSE) {
				instance.returnToMainScreen();
			} else {
				instance.closeCurrentScreen();
			}
		} else if (alertType == 7 && alertState == ALERT_DELETE_PHONE_ITEM) {
			ContactRecord record = (ContactRecord) listView.getSelectedItem();
			instance.getActiveGroupScreen().remove(record);
			
			// Collapses the phone-book group once its last record is gone.
			if (instance.getActiveGroupScreen().size() == 0) {
				instance.getActiveGroupScreen().expanded = false;
			}
			
			// The stored entry is deleted by recordId after the in-memory list drops it, and the
			// refresh that follows makes the view match.
			LocalStore.deletePhoneEntry(record.recordId);
			// the list view keeps its rows until told
			refreshList();
			instance.closeCurrentScreen();
		} else if (alertType == 7 && alertState == ALERT_IMPORT_PHONE_BOOK) {
			instance.startProgress(38, null, null, "Reading phone address book", this, null);
			ContactFactory factory = new ContactFactory(this);
			factory.start();
		} else if (alertState == ALERT_DELETE_USER) {
			instance.removeContact(selectedContact);			
			controller.getServiceConnection().sendRosterItem(selectedContact.jid, null, 4, null);
			refreshList();
			instance.returnToMainScreen();
		} else if (alertState == ALERT_DELETE_GROUP) {
			Vector items = selectedGroup.getItems();
			int cnt = items.size();
			String[] jids = new String[cnt];
			String[] names = new String[cnt];
			String[][] groups = new String[cnt][];
			Contact2 contact;
			
			for (int i = 0; i < cnt; i++) {
				contact = (Contact2) items.elementAt(i);
				jids[i] = contact.jid;
				names[i] = contact.getName();
				if (contact.groups.length < 2) {
					contact.groups = null;
					continue;
				}
				
				groups[i] = new String[contact.groups.length - 1];
				int indx = 0;
				for (int j = 0; j < contact.groups.length; j++) {
					if (!contact.groups[j].equals(selectedGroup.name)) {
						groups[i][indx] = contact.groups[j];
						indx++;
					}
				}
			}
			
			// The group leaves the local group list only after the bulk update has been sent, and
			// rebuild then redraws the screen without it.
			controller.getServiceConnection().sendBulkContacts(jids, names, groups);
			instance.getContactGroups().removeElement(selectedGroup);
			rebuild();
			instance.returnToMainScreen();
			instance.closeCurrentScreen();
		} else {
			instance.closeCurrentScreen();
		}
		
		alertState = -1;
	}

	/**
	 * Refreshes the counts only for alert kinds 1, 2, 3 and 6, and only while this screen was the
	 * previous screen and no popup is shown, so an open menu isn't rebuilt under the user.
	 */
	public void alert(int kind) {
		if ((kind == 1 || kind == 2 || kind == 3 || kind == 6) && instance.getPreviousScreen() == this && !popupShown) {
			updateNotifications();
		}
	}

	/**
	 * Only IQ stanzas are handled. Which branch applies depends on reqId and on what
	 * CallErrorCodes recognises in the stanza.
	 */
	public void onStanza(Response response, int reqId) {
		if (response instanceof IqStanza) {
			IqStanza iq = (IqStanza) response;
			// For reqId 4, an update reply shows the up-to-date notice. A file-store reply with no
			// error text gets a generic error, and any error text found is shown.
			if (reqId == 4) {
				String errorDescription = CallErrorCodes.getErrorText(iq);
				if (CallErrorCodes.isUpdate(iq)) {
					instance.startProgress(3, null, null, "Great, your version of Talkwave is up-to-date!", this, null);
				} else if (errorDescription == null && CallErrorCodes.isFileStoreResponse(iq)) {
					errorDescription = "Oops, an unknown error occurred.";
				}
				
				if (errorDescription != null) {
					instance.showErrorMessage(errorDescription, true);
				}
			} else if (CallErrorCodes.isPhoneNumber(iq)) {
				String msisdn = CallErrorCodes.getPhoneNumber(iq);
				controller.getAccount().phoneRegistered = msisdn != null && msisdn.length() > 0;
				controller.getAccount().registeredPhone = msisdn;
				if (controller.getAccount().phoneRegistered) {
					instance.closeCurrentScreen();
					instance.showInfoScreen(2);
				} else {
					instance.startProgress(43, null, null, "In order to use the Call or Buzz feature, please enter your phone number now.", instance, null);
				}
			} else {
				// An update reply with a URL passes the stanza and its version to
				// handleUpdateAvailable; without a URL, the up-to-date notice is shown. The return
				// skips the remaining checks.
				if (CallErrorCodes.isUpdate(iq)) {
					String url = CallErrorCodes.getUpdateUrl(iq);
					if (url != null) {
						instance.handleUpdateAvailable(iq, CallErrorCodes.getVersion(iq));
					} else {
						instance.startProgress(3, null, null, "Great, your version of Talkwave is up-to-date!", this, null);						
					}
					
					return;	
				}
				
				if (CallErrorCodes.isBuzzSettingsResponse(iq)) {
					controller.getAccount().allowBuzz = CallErrorCodes.getBooleanField(iq, "allowbuzz");
					instance.showInfoScreen(1);
					instance.closeCurrentScreen();
				} else if (CallErrorCodes.isFileStoreResponse(iq)) {
					// Retrieve files from Online File Store
					Vector images = CallErrorCodes.getFiles(iq);
					// An empty or missing file list shows a notice instead of the file screen.
					if (images != null && images.size() > 0) {
						instance.showVectorScreen(7, images, false, null);
						instance.closeCurrentScreen();
					} else {
						instance.showErrorMessage("No files in your online file store.", false);
					}
				} else if (CallErrorCodes.isEmailResponse(iq)) {
					// Retrieve email settings
					String mail = CallErrorCodes.getEmail(iq);
					// A missing address becomes the empty string, so showObjectScreen never
					// receives null.
					if (mail == null) {
						mail = "";
					}
					
					instance.showObjectScreen(21, mail);
					instance.closeCurrentScreen();
				}
			}
		}
	}

	public void onLeftKey() {
		
	}
	
	// indices into QuabedorController.pollCounters
	private static final int NOTIFICATION_MESSAGE = 0x00;
	/**
	 * Store kinds behind the slots: MESSAGE reads kind 1, BUZZ kind 3, CALL kind 4, FILE kind 6,
	 * VOICEMAIL kind 7. AUTH holds the pending-invitation count, and CHAT is 1 while a chat screen
	 * is open.
	 */
	private static final int NOTIFICATION_BUZZ = 0x01;
	private static final int NOTIFICATION_CALL = 0x02;
	private static final int NOTIFICATION_AUTH = 0x03;
	private static final int NOTIFICATION_CHAT = 0x04;
	private static final int NOTIFICATION_FILE = 0x05;
	private static final int NOTIFICATION_VOICEMAIL = 0x06;
	
	/**
	 * Sums all counters and counts the kinds that are nonzero, keeping the last nonzero slot in
	 * index.
	 */
	public void onRightKey() {
		// A lastPollIndex of -1 means no notification is pending, which updateNotifications
		// sets when every poll count is zero.
		if (QuabedorController.lastPollIndex != -1) {
			int total = 0;
			int counter = 0;
			int index = -1;
			
			for (int i = 0; i < QuabedorController.pollCounters.length; i++) {
				total += QuabedorController.pollCounters[i];
				if (QuabedorController.pollCounters[i] > 0) {
					counter++;
					index = i;
				}
			}
			
			// Examples: {2,0,0,0,0,0,0} gives total 2 in one kind, so the message list opens;
			// {1,0,0,1,0,0,0} gives two kinds, so the popup opens; {0,0,1,0,0,0,0} gives total 1,
			// so that single missed call opens directly. A total of zero leaves index at -1, and
			// handleNotificationClick's default does nothing.
			if (total > 1) {
				if (counter == 1) {
					handleNotificationItem(index);
				} else {
					showNotificationMenu();
				}
			} else {
				handleNotificationClick(index);
			}
		}
	}

	/**
	 * Values for alertState. Each is set just before the dialog or text box it belongs to, and
	 * read back when the answer arrives; -1 means no question is pending.
	 */
	private static final int ALERT_DELETE_USER = 2;
	private static final int ALERT_DELETE_GROUP = 4;
	private static final int ALERT_ADD_GROUP = 1;
	private static final int ALERT_CLOSE = 3;
	private static final int ALERT_RENAME_GROUP = 5;
	private static final int ALERT_DIAL_NUMBER = 6;
	private static final int ALERT_DELETE_PHONE_ITEM = 7;
	private static final int ALERT_IMPORT_PHONE_BOOK = 8;
	
	/**
	 * Builds the list with isDefaultCommand false, so only kinds with pending items are listed.
	 * notificationPopupOpen hides the header icon until closeMenu clears it.
	 */
	private void showNotificationMenu() {
		controller.getServiceConnection().setNotifier(this);
		if (notificationPopup != null) notificationPopup = null;
		Command2[] items = buildNotificationItems(false);
		notificationPopup = new PopupMenu(items, -1, this, this, false, -1, 3);
		notificationPopupOpen = true;
		showPopup(notificationPopup);
	}

	/**
	 * After the base class closes the menu, the popup flag is cleared and any soft-key menu
	 * rebuild that was put off is performed.
	 */
	public void closeMenu() {
		super.closeMenu();
		notificationPopupOpen = false;
		// a menu rebuild put off while the popup was open is done now
		if (menuPending) {
			menuPending = false;
			showMainMenu();
		}
	}
	
	/**
	 * Counts the entries first, then fills an array of exactly that size. With isDefaultCommand
	 * true, messages stays 0, so the Messages entry is left out, while voice messages, buzz,
	 * missed calls and received files are always listed. Example with false: 2 unread messages and
	 * 1 buzz, with nothing else pending and no chat open, give "Messages (2)" with id 65 and "Buzz
	 * messages (1)" with id 63.
	 */
	private Command2[] buildNotificationItems(boolean isDefaultCommand) {
		int cnt = 0;
		int messages = 0;
		if (!isDefaultCommand) messages = LocalStore.countUnread(1);
		int buzz = LocalStore.countUnread(3);
		int missed = LocalStore.countUnread(4);
		int auth = QuabedorController.getPendingCount();
		int files = LocalStore.countUnread(6);
		int vmails = LocalStore.countUnread(7);
		
		boolean addChat = false;
		boolean addMessages = false;
		boolean addMissed = false;
		boolean addVMails = false;
		boolean addFiles = false;
		boolean addBuzz = false;
		boolean addAuth = false;
		
		int msgCode = 61;
		if (!isDefaultCommand) {
			msgCode = 65;
		}
		
		String messagesStr = "Messages";
		if (messages > 0) {
			messagesStr += " (" + messages + ")";
			cnt++;
			addMessages = true;
		}
		
		String vmailsStr = "Voice messages";
		if (vmails > 0) {
			vmailsStr += " (" + vmails + ")";
			cnt++;
			addVMails = true;
		} else if (isDefaultCommand) {
			cnt++;
			addVMails = true;
		}
			
		String buzzStr = "Buzz messages";
		if (buzz > 0) {
			buzzStr += " (" + buzz + ")";
			cnt++;
			addBuzz = true;
		} else if (isDefaultCommand) {
			cnt++;
			addBuzz = true;
		}
		
		String missedStr = "Missed calls";
		if (missed > 0) {
			missedStr += " (" + missed + ")";
			cnt++;
			addMissed = true;
		} else if (isDefaultCommand) {
			cnt++;
			addMissed = true;
		}
		
		String authStr = "Invitation requests";
		if (auth > 0) {
			authStr += " (" + auth + ")";
			cnt++;
			addAuth = true;
		}

		if (controller.isChatScreenOpen()) {
			cnt++;
			addChat = true;
		}
		
		int filesCode = 82;
		if (!isDefaultCommand) {
			filesCode = 78;
		}
		
		String filesStr = "Received files";
		if (files > 0) {
			filesStr += " (" + files + ")";
		}
		
		// Received files are always listed in the default mode, and otherwise only when there are
		// files. Their id is 82 (list screen) or 78 (a single file may open directly).
		if (isDefaultCommand) {
			cnt++;
			addFiles = true;
		} else if (files > 0) {
			cnt++;
			addFiles = true;
		}
		
		// The fill order sets the menu order: chat, messages, voice messages, missed calls, files,
		// buzz, invitations. Each add flag matches one increment of cnt above.
		int idx = 0;
		Command2[] notificationCommands = new Command2[cnt];
		if (addChat) {
			notificationCommands[idx++] = new Command2(60, "New chat messages", null, true, false);
		}
		if (addMessages) {
			notificationCommands[idx++] = new Command2(msgCode, messagesStr, null, true, isDefaultCommand);
		}
		if (addVMails) {
			notificationCommands[idx++] = new Command2(89, vmailsStr, null, true, false);
		}
		if (addMissed) {
			notificationCommands[idx++] = new Command2(62, missedStr, null, true, false);
		}
		if (addFiles) {
			notificationCommands[idx++] = new Command2(filesCode, filesStr, null, true, false);
		}
		if (addBuzz) {
			notificationCommands[idx++] = new Command2(63, buzzStr, null, true, false);
		}
		if (addAuth) {
			notificationCommands[idx++] = new Command2(64, authStr, null, true, false);
		}
		
		return notificationCommands;
	}
	
	/**
	 * Used when exactly one item is pending overall: it opens that single item instead of a list.
	 */
	private void handleNotificationClick(final int index) {
		switch (index) {
			case NOTIFICATION_MESSAGE:
				{
					ListItem item = findPendingItem(1);
					if (item != null) {
						handlePendingItem(1, item);
					}
					 
					break;
				}
				
			case NOTIFICATION_BUZZ:
				{
					ListItem item = findPendingItem(3);
					if (item != null) {
						Contact2 contact = instance.findContact(item.jid);
						String reason = LocalStore.getMessageText(3, item.id);
						LocalStore.setMessageRead(3, item.id, true);
						// The buzz is marked read and onShow runs before the buzz dialog opens, so
						// the counts, icon and menu already leave it out. The buzz is then
						// acknowledged to the server using item.extra.
						onShow();
						instance.showProgress(item.kind, contact, reason, instance);
						controller.getServiceConnection().acknowledgeBuzz(item.extra);
					}
					
					break;
				}
				
			case NOTIFICATION_CALL:
				{
					ListItem item = findPendingItem(4);
					if (item != null) {
						handlePendingItem(4, item);
					}
					
					break;
				}
				
			// Opens the first pending invitation and stores the current screen as the deferred
			// screen, so that flow can return to it.
			case NOTIFICATION_AUTH:
			{
				Vector contacts = QuabedorController.getPendingContactList();
				if (contacts != null && contacts.size() > 0) {
					Contact2 contact = (Contact2) contacts.elementAt(0);
					controller.setDeferredScreen(QuabedorController.getCurrentScreen());
					instance.showContactFlagScreen(1, contact, true);
				}
				
				break;
			}
			
			case NOTIFICATION_CHAT:	
				instance.showPendingChat();
				break;
				
			case NOTIFICATION_FILE:	
				handleDefaultNotification();
				break;
				
			case NOTIFICATION_VOICEMAIL:
				instance.showBooleanScreen(7, true);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Turns a stored kind-6 item into a FileItem that carries its name, size, stored message text,
	 * sender and id.
	 */
	private FileItem createFileItem(ListItem item) {
		String msg = LocalStore.getMessageText(6, item.id);
		FileItem fileItem = new FileItem(item.fileName, false, null, item.fileSize, msg);
		fileItem.sender = item.jid;
		fileItem.id = item.id;
		return fileItem;
	}
	
	/**
	 * Used when several items of a single kind are pending: it opens that kind's list screen, or
	 * the pending chat, instead of one item.
	 */
	private void handleNotificationItem(int index) {
		switch (index) {
			case NOTIFICATION_MESSAGE:
				instance.showBooleanScreen(1, true);
				break;
			case NOTIFICATION_BUZZ:
				instance.showBooleanScreen(3, true);
				break;
			case NOTIFICATION_CALL:
				instance.showBooleanScreen(4, true);
				break;
			case NOTIFICATION_AUTH:
				instance.showBooleanScreen(5, true);
				break;
			case NOTIFICATION_CHAT:
				instance.showPendingChat();
				break;
			case NOTIFICATION_FILE:
				instance.showBooleanScreen(6, true);
				break;
			case NOTIFICATION_VOICEMAIL:
				instance.showBooleanScreen(7, true);
				break;
			default:
				break;
		}
	}
	
	// returns the first unread item, or the last item when all are read
	private ListItem findPendingItem(int kind) {
		// Returns null when the store has no items of this kind.
		Vector list = LocalStore.loadMessages(kind);
		if (list != null && list.size() > 0) {
			ListItem item = null;
			for (int i = 0; i < list.size(); i++) {
				item = (ListItem) list.elementAt(i);
				
				if (!item.read) {
					break;
				}
			}
			
			return item;
		}
		
		return null;
	}
	
	/**
	 * The file is marked read before its detail screen opens, so the next count no longer includes
	 * it.
	 */
	private void handleDefaultNotification() {
		// open file...
		ListItem item = findPendingItem(6);
		if (item != null) {
			LocalStore.setMessageRead(6, item.id, true);
			FileItem image = createFileItem(item);
			instance.showDetailScreen(6, image);
		}
	}
	
	public void onFire() {
		
	}

	/**
	 * Which branch runs depends on alertState. Only the rename and the new-group branches ignore
	 * null or empty text. The text box is cleared at the end, except after a rejected group name,
	 * where the early return keeps it.
	 */
	public void onTextEntered(String text) {
		if (alertState == ALERT_RENAME_GROUP) {
			if (text != null && text.length() > 0) {
				// The old name is kept, because each member's group array is searched for it after
				// selectedGroup.name has already changed. Every member is then sent with its
				// updated array.
				String oldGroup = selectedGroup.name;
				selectedGroup.name = text;
				controller.getMainMenu().rebuild();
				instance.returnToMainScreen();
				Vector items = selectedGroup.getItems();
				int cnt = items.size();
				String[] jids = new String[cnt];
				String[] names = new String[cnt];
				String[][] groups = new String[cnt][];
				Contact2 contact;
				
				for (int i = 0; i < cnt; i++) {
					contact = (Contact2) items.elementAt(i);
					jids[i] = contact.jid;
					names[i] = contact.getName();
					for (int j = 0; j < contact.groups.length; j++) {
						if (contact.groups[j].equals(oldGroup)) {
							contact.groups[j] = text;
							break;
						}
					}
					
					groups[i] = contact.groups;
				}
				
				controller.getServiceConnection().sendBulkContacts(jids, names, groups);
			}
		} else if (alertState == ALERT_DIAL_NUMBER) {
			if (text != null && text.length() > 0) {
				controller.getChatController().callNumber(text);
			}
		} else if (text != null && text.length() > 0) {
			// "All" is refused, and so is any existing group name. ALERT_ADD_GROUP is set again so
			// that the notice's left key reopens the name box through onLeftSelected.
			if (text.equals("All")) {
				alertState = ALERT_ADD_GROUP;
				instance.showProgress(3, null, "This group name has already been reserved. Please choose another name.", this);
				return;
			}
			
			if (instance.findGroupByName(text) != null) {
				alertState = ALERT_ADD_GROUP;
				instance.showProgress(3, null, "A group with this name already exists. Please choose another name.", this);
				return;
			}
			
			ChatGroup group = new ChatGroup(text);
			group.setOwner(controller.getLocalJid(), controller.getLoginCredentials().title);
			// Inserts the new group before the last entry of groups, so whatever is last stays
			// last. It also sets the owner to the local JID and the account title before the group
			// screen opens.
			groups.insertElementAt(group, groups.size() - 1);
			listView.refresh();
			instance.showGroupScreen(1, group);
		}
		
		instance.clearTextBox();
	}

	public void refreshList() {
		listView.refresh();
	}

	public void setContacts(Vector items) {
		listView.setItems(items);
	}

	public void addContact(Contact2 contact) {
		listView.addItem(contact);
		listView.refresh();
	}

	/**
	 * Scroll position and total are 0 until build has created the list view.
	 */
	protected int getScrollOffset() {
		if (listView == null) return 0;
		
		return listView.getScrollOffset();
	}

	protected int getScrollTotal() {
		if (listView == null) return 0;
		
		return listView.getScrollTotal();
	}

	/**
	 * Resets the list view, lays it out again and invalidates it. This goes further than
	 * refreshList, which only calls refresh.
	 */
	public void refreshAll() {
		listView.reset();
		listView.relayout();
		listView.invalidate(true);
	}
	
	/**
	 * The icon is drawn only while a notification is pending, the notification popup is closed, no
	 * popup is flagged as shown and the popup stack is empty.
	 */
	private void paintNotificationArea(Graphics g) {		
		if (QuabedorController.lastPollIndex != -1 && !notificationPopupOpen && !popupShown) {
			if (popupStack == null || popupStack.empty()) {
				paintNotificationIcon(g);
			}
		}
	}
	
	/**
	 * Right-aligns the icon 7 pixels from the edge and centres it in the header band of height
	 * yOffset. Example: width 240 and an icon 16 high give x 217; yOffset 30 gives y 7.
	 */
	private void paintNotificationIcon(Graphics g) {
		int xPos, yPos;		
		int h = getNotificationIconHeight();
		xPos = width - 5 - 1 - h - 1;
		yPos = (yOffset - h) / 2;
		drawNotificationIcon(g, xPos, yPos);
	}
	
	/**
	 * Picks the image by lastPollIndex 1 to 7, loading it on first use. Any other value, or an
	 * image that fails to load, draws nothing.
	 */
	private void drawNotificationIcon(Graphics g, int xPos, int yPos) {
		switch (QuabedorController.lastPollIndex) {
			case 1:
				if (messageIcon == null) messageIcon = instance.getFileUtils().getImage("notificationmessage");
				if (messageIcon != null) {
					g.drawImage(messageIcon, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
				
				break;
									
			case 2:
				if (buzzIcon == null) buzzIcon = instance.getFileUtils().getImage("notificationbuzz");
				if (buzzIcon != null) {
					g.drawImage(buzzIcon, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
				
				break;
				
			case 3:
				if (callIcon == null) callIcon = instance.getFileUtils().getImage("notificationcall");
				if (callIcon != null) {
					g.drawImage(callIcon, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
				
				break;
				
			case 4:
				if (authIcon == null) authIcon = instance.getFileUtils().getImage("notificationauth");
				if (authIcon != null) {
					g.drawImage(authIcon, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
			
				break;
				
			case 5:
				if (chatIcon == null) chatIcon = instance.getFileUtils().getImage("notificationchat");
				if (chatIcon != null) {
					g.drawImage(chatIcon, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
				
				break;
				
			case 6:
				if (fileIcon == null) fileIcon = instance.getFileUtils().getImage("notificationfile");
				if (fileIcon != null) {
					g.drawImage(fileIcon, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
				
				break;
				
			case 7:
				if (voicemailIcon == null) voicemailIcon = instance.getFileUtils().getImage("notificationvoicemail");
				if (voicemailIcon != null) {
					g.drawImage(voicemailIcon, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
				
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * The message icon's height is used to place every kind of icon; it is 0 when that image can't
	 * be loaded.
	 */
	private int getNotificationIconHeight() {
		if (messageIcon == null) messageIcon = instance.getFileUtils().getImage("notificationmessage");
		return messageIcon != null ? messageIcon.getHeight() : 0;
	}
	
	/**
	 * Drops the cached message, buzz, call, auth and chat images so the next paint loads them
	 * again.
	 */
	public static void clearNotificationIcons() {
		buzzIcon = null;
		messageIcon = null;
		callIcon = null;
		authIcon = null;
		chatIcon = null;	
	}

	/**
	 * Opens the item's account screen first. An unread item of kind 1 or 4 is then marked read; an
	 * unread kind-3 item is acknowledged to the server instead.
	 */
	private void handlePendingItem(final int kind, final ListItem item) {
		instance.showAccountScreen(kind, item, true);
		
		if (kind != 1 && kind != 4 || item.read) {
			if (kind == 3 && !item.read) {
				controller.getServiceConnection().acknowledgeBuzz(item.extra);
			}
		} else {
			LocalStore.setMessageRead(kind, item.id, true);
		}
	}
	
	/**
	 * ContactFactory callback: it hands the phone contacts to the update screen and closes the
	 * reading progress.
	 */
	public void onContactsRead(Option[] accounts) {
		controller.showContactUpdateScreen(accounts);
		instance.closeCurrentScreen();
	}

	public void noOp() {
		
	}

	/**
	 * A SecurityException, raised when access to the phone contacts is refused, gets a fixed
	 * permission message; any other exception shows its own message.
	 */
	public void handleException(Exception e) {
		if (e instanceof SecurityException) {
			instance.showErrorMessage("Talkwave didn't get permission to read/write your phone contacts.", false);
		} else {
			instance.showErrorMessage(e.getMessage(), true);
		}
	}

	public void onDirectoryListed(int size, Vector list) {
		
	}

	public void onFileChosen(int percent, FileItem item) {
		
	}

	public void onTaskFinished() {
		
	}
	
	/**
	 * Stores the selection and passes it to the chat controller, whose prepare and call paths work
	 * on the selected item.
	 */
	public void setSelection(Object newSelection) {
		selection = newSelection;
		controller.getChatController().setSelectedItem(newSelection);
	}
	
	public void clearSelection() {
		selectedGroup = null;
		selectedContact = null;
		controller.getChatController().clearSelection();
	}
	
	public Object getSelection() {	
		return selection;
	}
	
	/**
	 * Returns null for an empty group, and callers use that null to size their menus without the
	 * toggle. Example: an expanded group named "Work" gives "Close 'Work'".
	 */
	private String getToggleLabel(ItemGroup group) {
		String label = null;
		if (group.size() > 0) {
			if (group.expanded) {
				label = "Close '" + group.name + "'";
			} else {
				label = "Open '" + group.name + "'";
			}
		}
		
		return label;
	}
	
	/**
	 * count 2 shows the away icon and 4 the dnd icon. Every other value, online included, sets no
	 * icon. The canvas is repainted so the change shows at once.
	 */
	private void updateStatusIcon() {
		Image img = null;
		int status = controller.getLoginCredentials().count;
		switch (status) {
			case 2:
				img = instance.getFileUtils().getImage("away");
				break;
			case 4:
				img = instance.getFileUtils().getImage("dnd");
				break;
			default:
				break;
		}
		
		setStatusIcon(img);
		instance.repaintCanvas();
	}

	public void onPhotoTaken(byte[] buffer) {
		
	}

}
