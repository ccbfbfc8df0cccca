/*
 * Holds user preferences and saved connection state as public fields that callers read and write
 * directly. The no-argument constructor gives every field its default, while the long constructor
 * first applies the same defaults and then overwrites them from its arguments, as when restoring
 * saved values. countryCode is set only by its field initializer, so both constructors start it at
 * "".
 */
package unnamed;

public class Settings {
   public boolean hideOffline;

   public boolean sortByCommunity;

   public int callVolume;

   public int callVibration;

   public int chatVolume;

   public int chatVibration;

   public int messageVolume;

   public int messageVibration;

   public String userName;

   public String password;

   public boolean autoCollapse;

   public boolean locationEnabled;

   public String serverHost;

   public boolean secureConnection;

   public boolean storeContactList;

   public String rosterVersion;

   public int connectionType;

   public int appFontSize;

   public int menuFontSize;

   public boolean connectionTested;

   public boolean communityPromptShown;

   public boolean directDial;

   public String promptedVersion;

   public boolean profilePromptShown;

   public boolean hideChatRooms;

   public boolean hidePhoneBook;

   public String cameraResolution;

   public boolean cameraNoticeShown;

   /**
    * Country code last chosen for the phone number, "" for none.
    */
   public String countryCode = "";

   /**
    * Defaults: every volume is 70, vibration values differ per event (1600 for calls, 200 for
    * chat, 800 for messages), and all string fields start non-null.
    */
   public Settings() {
      this.hideOffline = false;
      this.sortByCommunity = false;
      this.callVolume = 70;
      this.callVibration = 1600;
      this.chatVolume = 70;
      this.chatVibration = 200;
      this.messageVolume = 70;
      this.messageVibration = 800;
      this.userName = "";
      this.password = "";
      this.autoCollapse = true;
      this.locationEnabled = false;
      this.serverHost = "";
      this.secureConnection = false;
      this.storeContactList = true;
      this.rosterVersion = "";
      this.connectionType = 0;
      this.appFontSize = 1;
      this.connectionTested = false;
      this.communityPromptShown = false;
      this.directDial = false;
      // Starts at "0.0.0" rather than "", unlike the other string defaults.
      this.promptedVersion = "0.0.0";
      this.profilePromptShown = false;
      this.hideChatRooms = false;
      this.hidePhoneBook = false;
      this.cameraResolution = "";
      this.cameraNoticeShown = false;
   }

   /**
    * Arguments map one to one onto the fields; directDial and countryCode keep their
    * defaults. menuFontSize is set only here and stays 0 in the no-argument constructor.
    */
   public Settings(boolean hideOffline, boolean sortByCommunity, int callVolume, int callVibration, int chatVolume, int chatVibration, int messageVolume, int messageVibration, String userName, String password, boolean autoCollapse, boolean locationEnabled, String serverHost, boolean secureConnection, boolean storeContactList, String rosterVersion, int connectionType, int appFontSize, int menuFontSize, boolean connectionTested, boolean communityPromptShown, String promptedVersion, boolean profilePromptShown, boolean hideChatRooms, boolean hidePhoneBook, String cameraResolution, boolean cameraNoticeShown) {
      // Repeats the no-argument defaults; every field here except directDial is overwritten below,
      // so only directDial's value in this block ever matters.
      this.hideOffline = false;
      this.sortByCommunity = false;
      this.callVolume = 70;
      this.callVibration = 1600;
      this.chatVolume = 70;
      this.chatVibration = 200;
      this.messageVolume = 70;
      this.messageVibration = 800;
      this.userName = "";
      this.password = "";
      this.autoCollapse = true;
      this.locationEnabled = false;
      this.serverHost = "";
      this.secureConnection = false;
      this.storeContactList = true;
      this.rosterVersion = "";
      this.connectionType = 0;
      this.appFontSize = 1;
      this.connectionTested = false;
      this.communityPromptShown = false;
      this.directDial = false;
      this.promptedVersion = "0.0.0";
      this.profilePromptShown = false;
      this.hideChatRooms = false;
      this.hidePhoneBook = false;
      this.cameraResolution = "";
      this.cameraNoticeShown = false;

      // Arguments are stored as given with no range or null checks, so string fields can be null
      // after this constructor even though the defaults never are.
      this.hideOffline = hideOffline;
      this.sortByCommunity = sortByCommunity;
      this.callVolume = callVolume;
      this.callVibration = callVibration;
      this.chatVolume = chatVolume;
      this.chatVibration = chatVibration;
      this.messageVolume = messageVolume;
      this.messageVibration = messageVibration;
      this.userName = userName;
      this.password = password;
      this.autoCollapse = autoCollapse;
      this.locationEnabled = locationEnabled;
      this.serverHost = serverHost;
      this.secureConnection = secureConnection;
      this.storeContactList = storeContactList;
      this.rosterVersion = rosterVersion;
      this.connectionType = connectionType;
      this.appFontSize = appFontSize;
      this.menuFontSize = menuFontSize;
      this.connectionTested = connectionTested;
      this.communityPromptShown = communityPromptShown;
      this.promptedVersion = promptedVersion;
      this.profilePromptShown = profilePromptShown;
      this.hideChatRooms = hideChatRooms;
      this.hidePhoneBook = hidePhoneBook;
      this.cameraResolution = cameraResolution;
      this.cameraNoticeShown = cameraNoticeShown;
   }
}
