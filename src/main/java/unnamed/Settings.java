package unnamed;

/**
 * User preferences with defaults. Both constructors set the same defaults first.
 */
public class Settings {
   public boolean notificationsEnabled;

   public boolean vibrationEnabled;

   public int thumbMinWidth;

   public int thumbMaxWidth;

   public int thumbMinHeight;

   public int thumbMaxHeight;

   public int fileMinSize;

   public int fileMaxSize;

   public String userName;

   public String password;

   public boolean autoConnect;

   public boolean debugMode;

   public String serverHost;

   public boolean secureConnection;

   public boolean saveHistory;

   public String proxyHost;

   public int retryCount;

   public int logLevel;

   public int sessionTimeout;

   public boolean showTypingStatus;

   public boolean playSounds;

   public boolean useCompression;

   public String clientVersion;

   public boolean showOnlineOnly;

   public boolean keepAlive;

   public boolean rememberLogin;

   public String lastLanguage;

   public boolean betaFeatures;

   /**
    * Country code last chosen for the phone number, "" for none.
    */
   public String countryCode = "";

   public Settings() {
      this.notificationsEnabled = false;
      this.vibrationEnabled = false;
      this.thumbMinWidth = 70;
      this.thumbMaxWidth = 1600;
      this.thumbMinHeight = 70;
      this.thumbMaxHeight = 200;
      this.fileMinSize = 70;
      this.fileMaxSize = 800;
      this.userName = "";
      this.password = "";
      this.autoConnect = true;
      this.debugMode = false;
      this.serverHost = "";
      this.secureConnection = false;
      this.saveHistory = true;
      this.proxyHost = "";
      this.retryCount = 0;
      this.logLevel = 1;
      this.showTypingStatus = false;
      this.playSounds = false;
      this.useCompression = false;
      this.clientVersion = "0.0.0";
      this.showOnlineOnly = false;
      this.keepAlive = false;
      this.rememberLogin = false;
      this.lastLanguage = "";
      this.betaFeatures = false;
   }

   /**
    * Arguments map one to one onto the fields; useCompression and countryCode keep their
    * defaults. sessionTimeout is set only here and stays 0 in the no-argument constructor.
    */
   public Settings(boolean notf, boolean vibr, int tmw, int tMw, int tmh, int tMh, int fms, int fMs, String un, String pw, boolean ac, boolean dm, String sh, boolean sc, boolean swh, String ph, int rc, int ll, int stg, boolean sts, boolean ps, String clv, boolean shorld, boolean alive, boolean remOn, String langha, boolean beta) {
      this.notificationsEnabled = false;
      this.vibrationEnabled = false;
      this.thumbMinWidth = 70;
      this.thumbMaxWidth = 1600;
      this.thumbMinHeight = 70;
      this.thumbMaxHeight = 200;
      this.fileMinSize = 70;
      this.fileMaxSize = 800;
      this.userName = "";
      this.password = "";
      this.autoConnect = true;
      this.debugMode = false;
      this.serverHost = "";
      this.secureConnection = false;
      this.saveHistory = true;
      this.proxyHost = "";
      this.retryCount = 0;
      this.logLevel = 1;
      this.showTypingStatus = false;
      this.playSounds = false;
      this.useCompression = false;
      this.clientVersion = "0.0.0";
      this.showOnlineOnly = false;
      this.keepAlive = false;
      this.rememberLogin = false;
      this.lastLanguage = "";
      this.betaFeatures = false;

      this.notificationsEnabled = notf;
      this.vibrationEnabled = vibr;
      this.thumbMinWidth = tmw;
      this.thumbMaxWidth = tMw;
      this.thumbMinHeight = tmh;
      this.thumbMaxHeight = tMh;
      this.fileMinSize = fms;
      this.fileMaxSize = fMs;
      this.userName = un;
      this.password = pw;
      this.autoConnect = ac;
      this.debugMode = dm;
      this.serverHost = sh;
      this.secureConnection = sc;
      this.saveHistory = swh;
      this.proxyHost = ph;
      this.retryCount = rc;
      this.logLevel = ll;
      this.sessionTimeout = stg;
      this.showTypingStatus = sts;
      this.playSounds = ps;
      this.clientVersion = clv;
      this.showOnlineOnly = shorld;
      this.keepAlive = alive;
      this.rememberLogin = remOn;
      this.lastLanguage = langha;
      this.betaFeatures = beta;
   }
}
