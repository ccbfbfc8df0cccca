/*
 * Builds and runs one of several settings pages, picked by the integer mode given to the
 * constructor. build() sends each mode to its own builder, which adds items and fills them from
 * the controller's settings, statistics or connection state. The soft keys then route through
 * onLeftKey, which writes the edited values back into the settings object, tells the
 * SettingsListener when something changed and returns to the main screen. Checkbox groups behave
 * as single-choice groups only because onFire unchecks the siblings of the focused item. Two flows
 * finish in callbacks: enabling contact storage waits for onStanza or onTimeout, and the camera
 * test waits for playerUpdate.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Settings screen whose content is chosen by the mode it is created with.
 */
public class SettingsScreen extends BaseScreen implements StanzaListener,
		PlayerListener, ScreenListener {
	
	/**
	 * Picks the page in build(), setSoftKeys(), handleKey(), onLeftKey() and onFire(); it is fixed
	 * for the life of the screen.
	 */
	private int mode;
	/**
	 * Taken once in the constructor; onLeftKey and onStanza write their edits into this object.
	 */
	private Settings settings;
	/**
	 * Set only by buildDataCounter, so onLeftSelected reads it only in mode 5.
	 */
	private Stats dataCounter;
	/**
	 * May be null; every call on it is guarded.
	 */
	private SettingsListener listener;
	
	/**
	 * The three connection choices are kept to one checked box by onFire in mode 7, and onLeftKey
	 * turns that box back into a number.
	 */
	private CheckBoxItem hideOfflineBox, sortByCommunityBox, autoCollapseBox,
			enableLocationBox, storeContactBox, hideChatRoomsBox,
			hidePhoneBookBox, socketChoice, httpChoice, webClientChoice, directChoice;
	
	/**
	 * Both gauges hold levels, not stored values: sound is stored as level × 10 and vibration as
	 * level × 200.
	 */
	private ProgressBar soundGauge, vibrationGauge;
	
	/**
	 * Each group of three font items is kept to one checked box by onFire in mode 8.
	 */
	private CheckBoxItem smallAppFontItem, mediumAppFontItem, largeAppFontItem,
			smallMenuFontItem, mediumMenuFontItem, largeMenuFontItem, contactUsLink;
	
	// collection of items for resolution screen
	private CheckBoxItem[] resolutionChoices;
	/**
	 * Parallel to resolutionChoices: the same index gives the raw resolution string, and a null
	 * entry means the default.
	 */
	private String[] resolutionValues;
	/**
	 * Focusing this link and pressing fire starts the camera test instead of changing a selection.
	 */
	private CheckBoxItem testResolutionButton;
	
	/**
	 * Built by the camera test in onFire and cleared again if it fails; both fields are
	 * package-private rather than private.
	 */
	Player cameraPlayer;
	VideoControl cameraVideoControl;
	
	/**
	 * Creates the settings screen for the given mode.
	 * 
	 * @param _mode
	 * @param _listener notified when settings have changed
	 */
	public SettingsScreen(int _mode,SettingsListener _listener) {
		
		super();
		mode = _mode;
		listener = _listener;
		// Reads the settings here, so the object is in place before build() runs.
		settings = controller.getSettings();
	}
	
	/**
	 * Mode 1 is contact list, 2 to 4 are notification pages sharing one builder, 5 data counter, 6
	 * about, 7 connection type, 8 display and 10 camera; any other mode adds no items.
	 */
	public void build() {
		// The data counter and about pages pass this value as the first argument of their items,
		// where the other pages pass 0.
		int halfWidth = width / 2;
		
		switch (mode) {
			case 1 :
				buildContactListSettings();
				break;
			case 2:
			case 3:
			case 4:
				buildNotificationSettings();
			break;			
			case 5 :
				buildDataCounter(halfWidth);
				break;
			case 6 :
				buildAboutScreen(halfWidth);
				break;
			case 7 :
				buildConnectionTypeScreen();
				break;
			case 8 :
				buildDisplaySettings();
				break;
			case 10:
				buildCameraSettings();
				break;
		}
		
		// Runs after the switch so the labels follow the same mode, even for a mode that built
		// nothing.
		setSoftKeys();
	}
	
	private void buildDisplaySettings() {
		setTitle(TextUtil.formatTitle(titleFont, width, "Display settings"));
		
		// Both sizes use 1 for small, 2 for medium and 3 for large; a value outside that range
		// leaves every box in its group unchecked.
		int appTextSize = FileUtils.getAppFontSize();
		int menuTextSize = FileUtils.getMenuFontSize();
		
		addItem(new WrappedTextItem(1, 20,
				4, 0, 2, 2, this,
				"Application font size:", font));
		
		smallAppFontItem = new CheckBoxItem(0, 20, 1, 0, 2, 2,
				this, FileUtils.smallFont, 2, "Small");
		addItem(smallAppFontItem);
		
		// Only the box that matches the stored size is checked; getAppFontSize reads the boxes
		// back in onLeftKey.
		if (appTextSize == 1) {
			smallAppFontItem.setChecked(true);
		}
		
		mediumAppFontItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this,
				FileUtils.mediumFont, 2, "Medium");
		addItem(mediumAppFontItem);
		
		if (appTextSize == 2) {
			mediumAppFontItem.setChecked(true);
		}
		
		largeAppFontItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this,
				FileUtils.largeFont, 2, "Large");
		addItem(largeAppFontItem);
		
		if (appTextSize == 3) {
			largeAppFontItem.setChecked(true);
		}
		
		addItem(new WrappedTextItem(1, 20,
				4, 0, 2, 2, this, "Main menu font size:", font));
		
		smallMenuFontItem = new CheckBoxItem(0, 20, 1, 0, 2, 2,
				this, FileUtils.smallFont, 2, "Small");
		addItem(smallMenuFontItem);
		if (menuTextSize == 1) {
			smallMenuFontItem.setChecked(true);
		}
		
		mediumMenuFontItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this,
				FileUtils.mediumFont, 2, "Medium");
		addItem(mediumMenuFontItem);
		if (menuTextSize == 2) {
			mediumMenuFontItem.setChecked(true);
		}
		
		largeMenuFontItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this,
				FileUtils.largeFont, 2, "Large");
		addItem(largeMenuFontItem);
		if (menuTextSize == 3) {
			largeMenuFontItem.setChecked(true);
		}
	}
	
	private void buildContactListSettings() {
		setTitle(TextUtil.formatTitle(titleFont, width, "Contact list settings"));
		
		// The boxes are created unchecked and filled from the settings only after all seven have
		// been added.
		hideOfflineBox = new CheckBoxItem(0, 20, 1, 0, 2, 2,
				this, font, 1, "Hide offline contacts");
		
		addItem(hideOfflineBox);
		
		sortByCommunityBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font,
				1, "Sort by community");
		
		addItem(sortByCommunityBox);
		
		autoCollapseBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font,
				1, "Auto-collapse groups");
		
		addItem(autoCollapseBox);
		
		enableLocationBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font,
				1, "Enable location choice");
		
		addItem(enableLocationBox);
		
		storeContactBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font,
				1, "Store contact list on phone");
		
		addItem(storeContactBox);
		
		hideChatRoomsBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font,
				1, "Hide chat rooms group");
		
		addItem(hideChatRoomsBox);
		
		hidePhoneBookBox = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, font,
				1, "Hide phone book group");
		
		addItem(hidePhoneBookBox);
		
		// fill
		hideOfflineBox.setChecked(settings.hideOffline);
		sortByCommunityBox.setChecked(settings.sortByCommunity);
		autoCollapseBox.setChecked(settings.autoCollapse);
		enableLocationBox.setChecked(settings.locationEnabled);
		storeContactBox.setChecked(settings.storeContactList);
		hideChatRoomsBox.setChecked(settings.hideChatRooms);
		hidePhoneBookBox.setChecked(settings.hidePhoneBook);
	}
	
	private void buildNotificationSettings() {
		setTitle(TextUtil.formatTitle(titleFont, width, "Notification settings"));
		
		// Modes 2, 3 and 4 reuse this builder and differ only in the caption and in which pair of
		// stored values sets the gauges.
		String mainText = "";
		int leftLevel = 0, rightLevel = 0;
		switch (mode) {
			case 2:
				mainText = "Incoming call";
				// Integer division turns the stored value into a gauge level: a call volume of 70
				// gives level 7 and a vibration of 400 gives level 2; any remainder is dropped.
				leftLevel = settings.callVolume / 10;
				rightLevel = settings.callVibration / 200;
				break;
			case 3:
				mainText = "New chat message";
				leftLevel = settings.chatVolume / 10;
				rightLevel = settings.chatVibration / 200;
				break;
			case 4:
				mainText = "New message";
				leftLevel = settings.messageVolume / 10;
				rightLevel = settings.messageVibration / 200;
				break;
		}
		
		addItem(new WrappedTextItem(0, 20,
				4, 0, 2, 2, this, mainText+":", font));

		soundGauge = new ProgressBar(
				0,
				20, 4, 2, 2, 2, this, font, "Sound",
				font.getHeight(), 10, true
		);
		addItem(soundGauge);
		// The level is set after the gauge is added, and handleKey previews it.
		soundGauge.setValue(leftLevel);
		
		// Vibration settings
		vibrationGauge = new ProgressBar(0, 20,
				4, 2, 2, 2, this, font, "Vibration",
				font.getHeight(), 10, false);
		
		addItem(vibrationGauge);
		vibrationGauge.setValue(rightLevel);
	}
	
	private void buildDataCounter(int halfWidth) {
		setTitle(TextUtil.formatTitle(titleFont, width, "Data counter"));
		
		// get the reference to the data counters
		dataCounter = controller.getStats();
		
		// The caption and the timestamp on the next item both use halfWidth, so they line up with
		// the about page's layout.
		WrappedTextItem date = new WrappedTextItem(
				halfWidth,
				17, 4, 0, 2, 2, this,
				"Data sent and received since", font);
		
		addItem(date);
		
		// Date and time both come from the one timestamp that onLeftSelected sets when the
		// counters are reset.
		date = new WrappedTextItem(
				halfWidth,
				17, 4, 0, 2, 2, this, TextUtil
						.formatDate(dataCounter.timestamp)
						+ " " + TextUtil.formatTime(dataCounter.timestamp),
				titleFont);
		
		addItem(date);
		
		// onConfirm resets both counters to zero.
		String sent = TextUtil.formatSize(dataCounter.bytesSent);
		
		// The text is built from the TextUtil.formatSize result with " kB" added.
		addItem(new WrappedTextItem(0, 20,
				16, 0, 2, 2, this, "Sent: " + sent + "" + " kB",
				font));
		String received = TextUtil.formatSize(dataCounter.bytesReceived);
		addItem(new WrappedTextItem(0, 20,
				4, 0, 2, 2, this, "Received: " + received + ""
						+ " kB", font));
	}
	
	private void buildAboutScreen(int halfWidth) {
		setTitle(TextUtil.formatTitle(titleFont, width, "About "
				+ "Talkwave"));
		
		// The logo is the first frame of the default icon; when it is null the page simply has no
		// logo.
		Image logoImage = FileUtils.firstFrame(controller.getFileUtils().getDefaultIcon(), 6);
		
		if (logoImage != null) {
			addItem(new IconLabel(halfWidth, 17,
					10, 4, 0, 0, this,
					logoImage));
		}
		
		addItem(new WrappedTextItem(halfWidth, 17,
				4, 0, 2, 2, this, "Version:", titleFont));
		
		String version = "0.9.4";
		
		addItem(new WrappedTextItem(halfWidth, 17,
				2, 0, 2, 2, this, version, font));
		
		String revision = "revision: "
				+ "1753";
		
		addItem(new WrappedTextItem(halfWidth, 17,
				2, 0, 2, 2, this, revision, font));
		
		addItem(new WrappedTextItem(halfWidth, 17,
				4, 0, 2, 2, this, "Copyright:", titleFont));
		addItem(new WrappedTextItem(halfWidth, 17,
				2, 0, 2, 2, this, Quabedor.getInstance()
						.getAppProperty("Copyright"), font));
		
		addItem(new WrappedTextItem(halfWidth, 17,
				4, 0, 2, 2, this, "Built for:", titleFont));
		addItem(new WrappedTextItem(halfWidth, 17,
				2, 0, 2, 2, this, Quabedor.getManufacturer()
						+ " - " + Quabedor.getModel(), font));
		
		addItem(new WrappedTextItem(halfWidth, 17,
				4, 0, 2, 2, this, "Connection type:", titleFont));
		// Connection state 2 is shown as HTTP, and every other state as TCP.
		addItem(new WrappedTextItem(halfWidth, 17,
				2, 0, 2, 2, this, controller
						.getServiceConnection().getState() == 2 ? "HTTP"
						: "TCP",
				font));
		
		// Created as a link; onFire reacts to it only while it has focus in mode 6.
		contactUsLink = new CheckBoxItem(0, 65, 12,
				0, 4, 2, this, Font.getFont(font.getFace(), Font.STYLE_UNDERLINED,
						font.getSize()), null, null, null, "Contact Talkwave");
		contactUsLink.setLink(true);
		addItem(contactUsLink);
	}
	
	private void buildConnectionTypeScreen() {
		setTitle(TextUtil.formatTitle(titleFont, width, "Connection type"));
		
		addItem(new WrappedTextItem(0, 20,
				4, 0, 2, 2, this,
				"Choose a connection type. This connection type will be used the next time you log in.", font));
		
		socketChoice = new CheckBoxItem(0, 20, 4, 0, 2, 2, this,
				font, 2, "Socket (recommended)");
		
		addItem(socketChoice);
		
		httpChoice = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font,
				2, "HTTP");
		addItem(httpChoice);
		
		webClientChoice = new CheckBoxItem(0, 20, 2, 2, 2, 2, this,
				font, 2, "Talkwave Web Client");
		addItem(webClientChoice);
		
		// State 1 checks Socket and state 2 checks HTTP; any other value, including 0 or 3, checks
		// the web client choice.
		int connType = controller.getServiceConnection().getState();
		
		if(connType == 1)
			socketChoice.setChecked(true);
		else if(connType == 2)
			httpChoice.setChecked(true);
		else
			webClientChoice.setChecked(true);

	}
	
	
	private void buildCameraSettings() {
		setTitle(TextUtil.formatTitle(titleFont, width, "Camera setting"));
		
		// The raw strings come from FileUtils; a null result becomes a one-entry array whose
		// single null entry stands for the default.
		String[] resolutions = FileUtils.getCameraResolutions(controller);
		if (resolutions == null) {
			// no resolutions known: only the default entry
			resolutions = new String[1];
		}
		// Kept so getSelectedResolution can map the checked box back to its raw string.
		this.resolutionValues = resolutions;
		String[] resolutionsText = new String[resolutions.length];
		
		resolutionChoices = new CheckBoxItem[resolutions.length];
		
		// Index 0 is always labelled "Default" whatever the string holds; later entries get a box
		// only if they contain both "width=" and "height=", so the array can contain null holes.
		for (int i = 0; i < resolutions.length; i++) {
			if (i == 0) {
				resolutionsText[0] = "Default";
				resolutionChoices[0] = new CheckBoxItem(0, 20, 2, 0, 4, 2,
						this, font, 2, resolutionsText[0]);
				addItem(resolutionChoices[0]);
			}else {
				// The offsets +6 and +7 skip past "width=" and "height=" to the values; if
				// readValue returns "640" and "480", the label becomes "640 x 480".
				int widthIndex = resolutions[i].indexOf("width=");
				int heightIndex = resolutions[i].indexOf("height=");
				if ((widthIndex != -1) && (heightIndex != -1)) {
					String width = FileUtils.readValue(resolutions[i],
							widthIndex + 6);
					String height = FileUtils.readValue(resolutions[i], heightIndex + 7);
					resolutionsText[i] = width + " x " + height;
					resolutionChoices[i] = new CheckBoxItem(0, 20, 2, 0, 4, 2,
							this, font, 2,
							resolutionsText[i]);
					addItem(resolutionChoices[i]);
				}
			}
		}
		
		// set the selection
		if (!controller.getSettings().cameraResolution.equals("")) {
			// If the stored resolution matches none of the entries, val stays 0 and Default is
			// checked.
			int val = 0;
			for (int i = 0; i < resolutions.length; i++) {
				if ((resolutions[i] != null)
						&& resolutions[i].equals(controller.getSettings().cameraResolution)) {
					val = i;
					break;
				}
			}
			// val always points to a non-null box, because a stored value can only equal an entry
			// that passed the width/height test, or val stays 0.
			resolutionChoices[val].setChecked(true);
		}else {
			// With an empty stored value the default entry is checked.
			resolutionChoices[0].setChecked(true);
		}
		// Test resolution
		testResolutionButton = new CheckBoxItem(0, 20, 2, 0, 4, 2, this,
				Font.getFont(font.getFace(), Font.STYLE_UNDERLINED,
						font.getSize()), null, null, null, "Test resolution");
		// Being a link, the button is not counted among resolutionChoices, so onFire treats a fire
		// on it as the test.
		testResolutionButton.setLink(true);
		
		addItem(testResolutionButton);
		
		addItem(new WrappedTextItem(0, 20,
				4, 0, 2, 2, this,
				"Changing the camera's resolution changes the file size of the" +
				" photo's you take. Press 'Test resolution' to check what the " +
				"file size will be using the chosen resolution. Be sure nothing " +
				"is covering your camera lens while performing the test.", font));
	}
	
	/**
	 * Mode 6 has no left action, and modes 5, 6, 7 and 10 label the right key Back rather than
	 * Cancel.
	 */
	public void setSoftKeys() {
		switch (mode) {
			case 1 :
			case 8:
				setRightLabel("Cancel");
				setLeftLabel("OK");
				break;

			case 2:
			case 3:
			case 4:
				setLeftLabel("OK");
				setRightLabel("Cancel");
			break;
				
			case 5 :
				setRightLabel("Back");
				setLeftLabel("Reset");
				break;
			case 7 :
			case 10 :
				setRightLabel("Back");
				setLeftLabel("OK");
				break;
			case 6 :
				setRightLabel("Back");
				// A null label hides the left key on the about page, matching the early return in
				// onLeftKey.
				setLeftLabel(null);
				break;
		}
		
	}
	
	/**
	 * Only on the notification pages does left or right movement preview the focused gauge; the
	 * keys 4 and 6 are excluded even when they map to LEFT or RIGHT.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		if(mode == 2 || mode == 3 || mode == 4){
			if(gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 ||
				gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 ){
				
				// The sound is loaded only when FileUtils has none yet; mode 2 loads "call" and
				// modes 3 and 4 load "chat".
				if ((getFocusedItem() == soundGauge)) {
					if (controller.getFileUtils().getSound() == null) {
						String messageType = null;
						switch (mode) {
						case 2:
							messageType = "call";
							break;
						case 3:
							messageType = "chat";
							break;   
						case 4:
							messageType = "chat";
							break;
						}
						controller.getFileUtils().loadSound(messageType);
					}

					// The gauge level is scaled the same way onLeftKey stores it, so level 6 plays
					// at volume 60.
					controller.getFileUtils().setVolume(
							(soundGauge.getValue() * 10));
					controller.getFileUtils().play();
				}else if ((getFocusedItem() == vibrationGauge)) {
					int vibrationLevel = vibrationGauge.getValue();
					// Level 0 produces no vibration at all; level 3 calls vibrate with 600.
					if (vibrationLevel > 0) {
						controller.vibrate(vibrationLevel
								* 200);
					}
				}
			}
		}
		
		// Returns false for every key, including the ones that triggered a preview.
		return false;
	}

	public void paint(Graphics g) {}
	
	public void onCommand(Command2 command) {}
	
	/**
	 * Commits the page's edits: each case sets changed, and the shared tail notifies the listener
	 * and returns to the main screen; cases 1, 5 and 6 may return early.
	 */
	public void onLeftKey() {
		boolean changed = false;
		switch (mode) {
			// changed compares six flags and leaves storeContactList out, because that flag is
			// handled separately below.
			case 1 :
				changed = !((settings.hideOffline == hideOfflineBox
						.isChecked())
						&& (settings.sortByCommunity == sortByCommunityBox.isChecked())
						&& (settings.autoCollapse == autoCollapseBox.isChecked())
						&& (settings.locationEnabled == enableLocationBox.isChecked())
						&& (settings.hideChatRooms == hideChatRoomsBox.isChecked()) && (settings.hidePhoneBook == hidePhoneBookBox
						.isChecked()));
				
				if (changed) {
					settings.hideOffline = hideOfflineBox
							.isChecked();
					settings.sortByCommunity = sortByCommunityBox
							.isChecked();
					settings.autoCollapse = autoCollapseBox.isChecked();
					settings.locationEnabled = enableLocationBox.isChecked();
					settings.hideChatRooms = hideChatRoomsBox.isChecked();
					settings.hidePhoneBook = hidePhoneBookBox
							.isChecked();
				}
				
				// Turning storage off deletes the saved roster at once; turning it on notifies the
				// listener and waits for the server reply, so the flag stays false until onStanza
				// has stored the roster.
				if (settings.storeContactList != storeContactBox
						.isChecked()) {
					// Turning storage on starts a sync and returns early. The screen stays open
					// until onStanza or onTimeout reports back, and the flag is only set once
					// the roster has been saved.
					if (storeContactBox.isChecked()) {
						// show synchronizing dialog
						if (listener != null) {
							listener.onSettingsChanged();
						}
						controller.startProgress(1,
								null, null, "Synchronizing local contact list\u2026", this, null);
						
						// This screen receives the reply to the roster version request, and it
						// arrives in onStanza.
						controller.getServiceConnection().setMessageListener(this);
						
						controller.getServiceConnection().sendRosterVersionRequest();
						return;
					}else {
						// Saving a null roster clears the stored copy, and forcing changed makes
						// the listener hear about it.
						LocalStore.saveRoster(null);
						settings.storeContactList = false;
						changed = true;
					}
				}
				break;
			case 2:
				int oldCallSound = settings.callVolume;
				int oldCallVibration = settings.callVibration;
				// The gauges are turned back into stored values (level × 10 and level × 200), and
				// changed compares them with the old values.
				settings.callVolume = soundGauge.getValue()
				* 10;
				settings.callVibration = vibrationGauge
				.getValue()
				* 200;
				
				changed = ((oldCallSound != settings.callVolume) || (oldCallVibration != settings.callVibration));
				// Stops any preview sound left playing by handleKey.
				controller.getFileUtils().stop();
				break;
			
			case 3:
				int oldChatSound = settings.chatVolume;
				int oldChatVibration = settings.chatVibration;
				settings.chatVolume = soundGauge.getValue()
				* 10;
				settings.chatVibration = vibrationGauge
				.getValue()
				* 200;
				
				changed = ((oldChatSound != settings.chatVolume) || (oldChatVibration != settings.chatVibration));
				controller.getFileUtils().stop();
				break;
			
			case 4:
				int oldMessageSound = settings.messageVolume;
				int oldMessageVibration = settings.messageVibration;
				settings.messageVolume = soundGauge.getValue()
				* 10;
				settings.messageVibration = vibrationGauge
				.getValue()
				* 200;
				
				changed = ((oldMessageSound != settings.messageVolume) || (oldMessageVibration != settings.messageVibration));
				controller.getFileUtils().stop();
				break;
			
			// Nothing is reset here; the reset happens in onLeftSelected once the user confirms in
			// the dialog.
			case 5 :
				controller.showProgress(7,
						null,
						"Are you sure you want to reset the data counters?",
						this);
				return;
			// The about page has no left action, so it neither notifies nor navigates.
			case 6 :
				return;
			case 7 :
				// Checks Socket, then HTTP, and falls back to 3 when neither is checked, matching
				// how buildConnectionTypeScreen maps a state to a box.
				if (mode == 7 || directChoice.isChecked()) {
					if (this.socketChoice.isChecked()) {
						settings.connectionType = 1;
					}else if (this.httpChoice.isChecked()) {
						settings.connectionType = 2;
					}else{
						settings.connectionType = 3;
					}
				}else {
					settings.connectionType = 0;
				}
				
				// Saved directly, so the listener is not told and changed stays false.
				LocalStore.saveSettings(settings);
				break;
			case 8 :
				// Both new sizes are read from the boxes before the settings are touched, so the
				// comparison uses the old stored values.
				int oldLogLevel = settings.appFontSize;
				int oldSessionTimeout = settings.menuFontSize;
				// The app font size is stored in appFontSize and the menu size in menuFontSize.
				// Fonts are reloaded only when one of them differs.
				int value = getAppFontSize();
				int mainFontSize = getMainFontSize();
				// if values have changed
				changed = ((oldLogLevel != value) || ((oldSessionTimeout != mainFontSize)));
				// Fonts are reloaded only after both sizes are written, so loadFonts reads the new
				// values.
				if (changed) {
					settings.menuFontSize = mainFontSize;
					settings.appFontSize = value;
					// change the font sizes (menus read the menu font size from the settings when drawn; the
					// controller rebuilds the main menu in onSettingsChanged)
					BaseScreen.loadFonts(false);
				}
				break;
			// An empty string from getSelectedResolution means the default; changing from "" to ""
			// leaves changed false.
			case 10 :
				// get the selected resolution
				String resolution = settings.cameraResolution;
				String newResolution = getSelectedResolution();
				settings.cameraResolution = newResolution;
				// if resolution has changed
				changed = !resolution.equals(newResolution);
				break;
		}
		
		// Mode 7 and unchanged pages skip this; mode 1 with storage enabled has already called it
		// and returned.
		if (changed && listener != null) {
			listener.onSettingsChanged();
		}
		
		controller.returnToMainScreen();
	}
	
	/**
	 * Returns the value of the checked resolution, or an empty string for
	 * the default one.
	 * 
	 * @return
	 */
	String getSelectedResolution() {
		// Index 0 is used when no box is checked, so the default wins when the selection is empty.
		int index = 0;
		// traverse the items
		for (int i = 0; i < resolutionChoices.length; i++) {
			if (resolutionChoices[i] != null && resolutionChoices[i].isChecked()) {
				index = i;
				break;
			}
		}
		
		// A null entry, which is the default slot when no resolutions were known, is returned as
		// "".
		String value = resolutionValues[index];
		if (value == null) {
			value = "";
		}
		return value;
	}
	
	/**
	 * When several boxes are checked the last one wins (large over medium over small); with none
	 * checked the result is 0.
	 */
	private int getAppFontSize() {
		int value = 0;
		if(smallAppFontItem.isChecked()){
			value = 1;
		}
		if(mediumAppFontItem.isChecked()){
			value = 2;
		}
		if(largeAppFontItem.isChecked()){
			value = 3;
		}
		return value;
	}


	/**
	 * Same precedence as getAppFontSize, but with none checked the result is medium (2).
	 */
	private int getMainFontSize() {
		int value = 2;
		if(smallMenuFontItem.isChecked()){
			value = 1;
		}
		if(mediumMenuFontItem.isChecked()){
			value = 2;
		}
		if(largeMenuFontItem.isChecked()){
			value = 3;
		}
		return value;
	}
	
	/**
	 * Only the about page blocks the back action.
	 */
	public boolean isBackAllowed() {
		return mode != 6;
	}
	
	/**
	 * Cancel throws away the edits, because nothing is written to settings before onLeftKey.
	 */
	public void onRightKey() {
		controller.returnToMainScreen();
	}
	
	/**
	 * The checkbox items do not enforce single choice themselves: on each page the focused box's
	 * siblings are unchecked here, which turns each group into a radio group.
	 */
	public void onFire() {
		if(mode == 7){
			if(getFocusedItem() == socketChoice){
				this.httpChoice.setChecked(false);
				webClientChoice.setChecked(false);
			}else if(getFocusedItem() == this.httpChoice){
				this.socketChoice.setChecked(false);
				webClientChoice.setChecked(false);
			}else if(getFocusedItem() == webClientChoice){
				this.socketChoice.setChecked(false);
				this.httpChoice.setChecked(false);
			}
		}else if(mode == 8 ){
			if(getFocusedItem() == smallAppFontItem){
				largeAppFontItem.setChecked(false);
				mediumAppFontItem.setChecked(false);
			}else if(getFocusedItem() == mediumAppFontItem){
				largeAppFontItem.setChecked(false);
				smallAppFontItem.setChecked(false);
			}else if(getFocusedItem() == largeAppFontItem){
				smallAppFontItem.setChecked(false);
				mediumAppFontItem.setChecked(false);
			}else if(getFocusedItem() == smallMenuFontItem){
				largeMenuFontItem.setChecked(false);
				mediumMenuFontItem.setChecked(false);
			}else if(getFocusedItem() == mediumMenuFontItem){
				largeMenuFontItem.setChecked(false);
				smallMenuFontItem.setChecked(false);
			}else if(getFocusedItem() == largeMenuFontItem){
				smallMenuFontItem.setChecked(false);
				mediumMenuFontItem.setChecked(false);
			}
		}else if(mode == 6){
			if(contactUsLink != null && contactUsLink.isFocused()) {
				controller.fallbackUrl = "http://mobile.talkwave.example/contact-us.php";
				controller.showScreenFor(53, controller);
			}
		}else if(mode == 10){
			// determine if the current item is one of the checkboxes
			boolean isCheckbox = false;
			// A null hole in resolutionChoices is skipped, and the first focused box ends the
			// search.
			for(int i = 0; i < resolutionChoices.length; i++){
				// if the item was found
				if(resolutionChoices[i] != null && resolutionChoices[i].isFocused()){
					// break the loop
					isCheckbox = true;
					break;
				}
			}
			
			// uncheckAllBut changes the array in place, so the reassignment keeps the same
			// reference.
			if(isCheckbox){
				// reset the rest of the items
				resolutionChoices = uncheckAllBut(resolutionChoices);
				
			}else{
				// start the progress dialog
				controller.showProgress(
						38,
						null,
						"Preparing the photo preview ...",
						this);
				
				// The progress dialog opens before the test button is checked, so a fire on any
				// other non-checkbox item also shows it.
				boolean errorFound = false;
				if(testResolutionButton != null && 
						testResolutionButton.isFocused()){
					cameraPlayer = null;
					cameraVideoControl = null;
					try {
						try{
							// The image capture locator is tried first, and the video locator is
							// used if creating the image player throws.
							cameraPlayer = Manager.createPlayer("capture://image");
						}catch(Exception e){
							cameraPlayer = Manager.createPlayer("capture://video");
						}
						
						if (cameraPlayer != null) {
							
							// realize must come before getControl, since controls are obtained
							// from a realized player.
							cameraPlayer.realize();
							
							cameraVideoControl = (VideoControl) cameraPlayer
									.getControl("VideoControl");
							
							if (cameraVideoControl != null) {
								
								// initialize the display mode on the canvas
								cameraVideoControl.initDisplayMode(
										VideoControl.USE_DIRECT_VIDEO, 
										controller.getDisplayCanvas());
								
								// Playback starts with the viewfinder hidden, and the snapshot
								// begins only when the listener sees STARTED.
								if (cameraPlayer != null) {
									
									// add this screen as a listener of the player
									cameraPlayer.addPlayerListener(this);
									cameraPlayer.start();
								}
								cameraVideoControl.setVisible(false);
								
							} 
						}
						// no capture player or no viewfinder (e.g. in an emulator): the error below
						if (cameraVideoControl == null) {
							// A missing player or VideoControl goes through the same
							// MediaException path as a real failure, so one error dialog covers
							// both.
							throw new MediaException("No camera");
						}
					} catch (IOException e) {
						errorFound = true;
						controller.showProgress(
								40, 
								null,
								"Oops. An error occurred while taking the photo. " +
								"It's possible that the configured resolution is not " +
								"supported. Please check your camera settings.",
								this);
					} catch (MediaException e) {
						errorFound = true;
						controller.showProgress(
								40, 
								null,
								"Oops. An error occurred while taking the photo. " +
								"It's possible that the configured resolution is not " +
								"supported. Please check your camera settings.",
								this);
					}finally{
						// Only on failure is the player closed and both fields cleared; on success
						// they stay set for the preview that playerUpdate starts.
						if(errorFound){
							if(cameraPlayer != null){
								cameraPlayer.close();
							}
							cameraPlayer = null;
							cameraVideoControl = null;
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Unchecks every checked item of the array except the focused one.
	 * 
	 * @param checkboxes
	 * @return the same array
	 */
	private CheckBoxItem[] uncheckAllBut(CheckBoxItem[] checkboxes) {
		// loop thru the items
		for (int i = 0; i < checkboxes.length; i++) {
			// Null holes and the focused item are left as they are, so the focused box keeps
			// whatever state it has.
			if (checkboxes[i] == null || checkboxes[i].isFocused()) {
				continue;
			}
			// check whether is selected
			if(checkboxes[i].isChecked()){
				checkboxes[i].setChecked(false);
			}
		}
		return checkboxes;
	}
	
	/**
	 * The snapshot runs on its own thread, which gets this screen twice: once directly and once as
	 * the _screen argument.
	 */
	private void startCameraPreview(final SettingsScreen _screen) {
		
		// call the camera capture thread
		SnapshotThread thread = new SnapshotThread(
				this, _screen);
		// start the thread
		thread.start();
	}
	
	/**
	 * Of all player events, only STARTED is acted on, by starting the preview thread.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		if (event.equals(PlayerListener.STARTED)) {
			startCameraPreview(this);
		}
	}
	
	/**
	 * Only the contact list page reacts, reporting a failed roster sync; the storage flag stays
	 * unchanged.
	 */
	public void onTimeout(int code) {
		if (mode == 1) {
			controller.showProgress(
					3,
					null,
					"Failed to synchronize contact list.", this);
		}
	}
	
	/**
	 * Closes the dialog on the data counter page, on the contact list page, and for the camera
	 * preview dialog with code 38.
	 */
	public void onRightSelected(int code) {
		if(mode == 5){
			controller.closeCurrentScreen();
		}else if (mode == 1 || code == 38) {
			controller.closeCurrentScreen();
		}
	}
	
	/**
	 * On the data counter page the counters are cleared and the timestamp set to now; the page is
	 * then saved and rebuilt, so the new date and zero sizes appear before the dialog closes.
	 */
	public void onLeftSelected(int code) {
		if(mode == 5){
			dataCounter.timestamp = System.currentTimeMillis();
			dataCounter.bytesReceived = 0;
			dataCounter.bytesSent = 0;
			
			LocalStore.saveByteCount(dataCounter);
			rebuild();
		}
		controller.closeCurrentScreen();
	}
	
	/**
	 * Answers the roster version request sent from onLeftKey; any other reply or an error still
	 * reaches the two closing calls at the end.
	 */
	public void onStanza(Response response, int code) {
		
		// Only a successful result with a host marks the contact list as stored. Both the roster
		// and the settings must save; otherwise storeContactList stays as it was.
		if (response instanceof IqStanza) {
			IqStanza iq = (IqStanza) response;
			if (CallErrorCodes.isRosterVersion(iq)) {
				String newHost = CallErrorCodes.getRosterVersion(iq);
				if (newHost != null) {
					// The version and flag are set only if the roster saved; a failed settings
					// save shows a dialog and keeps the screen open.
					if (LocalStore.saveRoster(controller.getAllContacts())) {
						settings.rosterVersion = newHost;
						settings.storeContactList = true;
						if (!LocalStore.saveSettings(settings)) {
							controller
									.showProgress(
											3,
											null, "Failed to write settings.",
											this);
							return;
						}
					}
				}
			}
		}
		
		// Returns to the main screen and then closes the current screen, which ends the
		// synchronizing progress.
		controller.returnToMainScreen();
		controller.closeCurrentScreen();
	}
	
}
