/*
 * Serves as the MIDlet that starts the client, holds its global state and answers the "$:"
 * settings texts and commands. The constructor turns JAD properties into behaviour flags, reads
 * the language tables from langdef.txt and builds a loading screen. On the first startApp, run()
 * begins on its own thread: it waits for layout, opens record stores and settings, picks a
 * language, builds the user-agent string, starts the clock, loads components and tries the default
 * login. Components are StatusListener objects driven by refreshComponents, tickComponents and
 * pauseComponents. The language and access-point menus wake a waiting thread through notifyAll on
 * a shared lock.
 */
package Main;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.NameEncoder;
import unnamed.ConnectionSetting;
import unnamed.RegistrationTask;
import unnamed.LoginScreen;
import unnamed.Bank;
import unnamed.AccountsScreen;
import unnamed.LineTokenizer;
import unnamed.HomeInterface;
import unnamed.CameraSupport;
import unnamed.RecordStoreLister;
import unnamed.ServerSession;
import unnamed.Refreshable;
import unnamed.AgentParser;
import unnamed.CacheStore;
import unnamed.Localizer;
import unnamed.ValueCache;
import unnamed.ServiceRegistry;
import unnamed.VectorRecord;
import unnamed.ChatSink;
import unnamed.Cache;
import unnamed.MenuCommand;
import unnamed.BackgroundTask;
import unnamed.Element;
import unnamed.Settings;
import unnamed.ItemScreen;
import unnamed.Resources;
import unnamed.ListenerFactory;
import unnamed.FriendManager;
import unnamed.SettingsListener;
import unnamed.ContactManager;
import unnamed.Config;
import unnamed.CameraScreen;
import unnamed.DebugScreen;
import unnamed.Placeholder;
import unnamed.EmptyListener;
import unnamed.PlatformBridge;
import unnamed.ComponentFactory;
import unnamed.DisplayHandler;
import unnamed.GeneralSettings;
import unnamed.MainMenu;
import unnamed.IdleTimerTask;
import unnamed.StringUtil;
import unnamed.StatusListener;
import unnamed.TimeUtils;
import unnamed.StreamUtil;
import unnamed.NetworkErrorScreen;
import unnamed.WebBridge;

/**
 * Implements Runnable so the slow startup in run() stays off the UI thread. The constructor
 * registers this instance as the handler for the "$" and "native" prefixes, the same two prefixes
 * that handleCommand recognizes.
 */
public class MORANGE extends MIDlet implements Runnable, ChatSink {

	// --- Application singleton and core UI ---
	public static MORANGE instance;
	/**
	 * Null until run() creates a DebugScreen, so logMessage and showMessage silently drop anything
	 * sent earlier.
	 */
	public DebugScreen log;
	/**
	 * isConnected treats a loginState of 1 on this session as connected.
	 */
	public ServerSession manager;
	/**
	 * Filled from saved settings, from the JAD USERNAME/PASSWORD pair on first run, or by
	 * completeLogin.
	 */
	public String currentUser, password;
	public int pendingCode;
	public Display display;
	/**
	 * Set by the first startApp so that later calls, such as a resume after pauseApp, only restore
	 * the display instead of starting a second startup thread.
	 */
	private boolean initialized = false;
	/**
	 * Set by refreshComponents and cleared by relogin; while it is true, loginUser and
	 * onLoginSucceeded skip completeLogin.
	 */
	public boolean loggedIn;
	/**
	 * run() schedules clockTask on this timer with no delay and a 1000 ms period.
	 */
	public Timer clockTimer;
	public final BackgroundTask taskManager = new BackgroundTask();
	/**
	 * StatusListener components in registration order; addComponent keeps out nulls and
	 * duplicates.
	 */
	private Vector components;

	// --- Static configuration flags (read from settings at startup) ---
	public static boolean vibrationEnabled;
	public static boolean audioAlertEnabled;
	public static boolean flashBacklightEnabled;
	public static boolean bringToForeground;
	public static boolean autoRun;
	/**
	 * -1 means no language chosen yet; currentLangCode then falls back to the first key.
	 */
	public static int langIndex = -1;

	// --- Behavior flags extracted from JAD properties ---
	public boolean encodePassword = true;
	public boolean showPtr = true;
	public String domain = null;
	public boolean supportCamera = true;
	public String subVersion = null;
	public String versionTag = null;
	public boolean numericUsername = false;
	/**
	 * Read from the KeepAlive property in base 10, with 600000 passed as the fallback.
	 */
	public long keepAliveMillis;
	public String bsuValue;
	public boolean wapOnly = false;
	public boolean internetOnly = false;
	public boolean noReg = false;
	public boolean noAutoReg = false;
	public int imageMaxSize = 400;
	public String userAgent = null;
	/**
	 * Filled in run() from the platform bridge or from vendor system properties; the first
	 * non-empty candidate wins.
	 */
	public static String imsi = null, imei = null;
	public boolean enableHide = false;
	public boolean defaultOffline = false;
	public boolean defaultUseProxy = true;
	public boolean noImageShadow = false;
	public boolean noConnectionTypeBeforeLogin = false;
	public boolean showOnlineSettings = true;
	public boolean debugMode = false;
	public boolean saveImage = true;
	public String usernamePrefix = null;
	public boolean capBackNoRefresh = false;
	public static int iconSizeFactor = 12;
	public boolean friendGroups = true;
	public boolean noExit = false;
	public boolean noMenuBar = false;
	public boolean noLogout = false;
	public boolean enabled = true;

	// --- Audio constants ---
	public static final int[] volumeLevels = new int[] { 20, 40, 60, 80, 100 };
	public static final String[] volumeBars = new String[] { "+----", "++---",
			"+++--", "++++-", "+++++" };
	/**
	 * Default 4 means full volume; run() reloads it from the VOLUME setting.
	 */
	public int volumeIndex = 4;

	// --- Clock and memory ---
	public volatile String clockText;
	private IdleTimerTask clockTask;
	public long freeMemory;

	// --- Platform integration ---
	public static PlatformBridge platformBridge;
	/**
	 * The loading screen built at the end of the constructor and shown by the first startApp.
	 */
	public Config screen;
	/**
	 * Caches a Player per resource name, so each sound file is opened once and then reused.
	 */
	private Hashtable players = new Hashtable();
	/**
	 * Listeners that have already received showStatus for lastUsername; cleared when the user
	 * changes so that each one is told again.
	 */
	private Vector activeComponents = new Vector();
	private String lastUsername = null;

	// --- Language selection synchronization ---
	private Object langLock = new Object();

	/**
	 * Refreshable listeners, guarded by synchronizing on the vector itself in addListener and
	 * shutdownListeners.
	 */
	private Vector stateListeners = new Vector();

	/**
	 * Mirrors the DEFAULT_USER setting; "$:AUTO_LOGIN" shows a check mark when it equals
	 * currentUser.
	 */
	public String defaultUser;

	// --- Localization tables (loaded from langdef.txt) ---
	private static String[] langKeys;
	private static String[] langNames;
	private static String[] langPrompts;

	/**
	 * Runs on the MIDlet creation thread and does no record-store work; that is left to run().
	 * Every JAD flag is read here once, so changing a property only takes effect on the next
	 * launch.
	 */
	public MORANGE() {
		if (initialized) {
			// Already initialized
			logMessage("M.IS");
			return;
		}
		// Assigned before any property reads, because the next statement already goes through
		// instance.
		instance = this;
		loggedIn = false;

		currentUser = "";
		password = "";
		initialized = false;

		encodePassword = !StringUtil.isSameText(instance
				.getAppProperty("HashedPassword"), "0");

		domain = getAppProperty("Domain");

		// Stored with its "@" so that appendDomain and openPage can append it directly, e.g.
		// "user1" becomes "user1@" followed by the domain.
		if (!StringUtil.isEmpty(domain)) {
			domain = "@" + domain;
		}

		// Some properties below are read without keeping the result.
		"1".equals(getAppProperty("PtrKeepEmail"));

		// getPropertyOrDefault treats a missing or empty property as the fallback, so ShowPtr is
		// on unless it is set to something other than "1".
		showPtr = getPropertyOrDefault("ShowPtr", "1").equals("1");

		keepAliveMillis = StringUtil.parseInt(super
				.getAppProperty("KeepAlive"), 10, 600000);

		getAppProperty("WAPPortalUrl");

		getAppProperty("WAPPortalText");

		getPropertyOrDefault("AddCredit", "0").equals("1");

		getPropertyOrDefault("ShowExp", "0").equals("1");

		getPropertyOrDefault("ShowStartHelp", "0").equals("1");

		getPropertyOrDefault("ShowStartRegLater", "1").equals("1");

		supportCamera = getPropertyOrDefault("SupportCamera", "1").equals("1");

		versionTag = getAppProperty("VerTag");

		subVersion = getPropertyOrDefault("SubV", "");

		getPropertyOrDefault("UpgradeAccount", "1").equals("1");

		numericUsername = getPropertyOrDefault("NumericU", "0").equals("1");

		getPropertyOrDefault("Recommend", "1").equals("1");

		bsuValue = getAppProperty("BSU");

		wapOnly = getPropertyOrDefault("WapOnly", "0").equals("1");

		internetOnly = getPropertyOrDefault("InternetOnly", "0").equals("1");

		noReg = StringUtil.isSameText(getAppProperty("NoReg"), "1");

		noAutoReg = StringUtil.isSameText(getAppProperty("NoAutoReg"), "1");

		getPropertyOrDefault("FullScreenSplash", "0").equals("1");

		getPropertyOrDefault("NoApps", "0").equals("1");

		getPropertyOrDefault("ForceAlertBanner", "0").equals("1");

		getPropertyOrDefault("ShowGoOffline", "0").equals("1");

		getPropertyOrDefault("HideDetailedSettings", "0").equals("1");

		getPropertyOrDefault("HideCameraSettings", "0").equals("1");

		getPropertyOrDefault("HideAudioSettings", "0").equals("1");

		enableHide = getPropertyOrDefault("EnableHide", "0").equals("1");

		defaultOffline = getPropertyOrDefault("DefaultOffline", "0")
				.equals("1");

		getPropertyOrDefault("DoNotShowOffline", "0").equals("1");

		defaultUseProxy = getPropertyOrDefault("DefaultUseProxy", "1").equals(
				"1");

		noImageShadow = getPropertyOrDefault("NoImageShadow", "0").equals("1");

		getPropertyOrDefault("HideGoOnline", "0").equals("1");

		noConnectionTypeBeforeLogin = getPropertyOrDefault(
				"NoConnectionTypeBeforeLogin", "0").equals("1");

		getPropertyOrDefault("NeedActivate", "0").equals("1");

		showOnlineSettings = getPropertyOrDefault("ShowOnlineSettings", "1")
				.equals("1");

		getAppProperty("VipUpgradeUrl");

		debugMode = getPropertyOrDefault("DEBUG", "0").equals("1");

		getPropertyOrDefault("DEBUGEX", "0").equals("1");

		saveImage = getPropertyOrDefault("SaveImage", "1").equals("1");

		usernamePrefix = getAppProperty("UsernamePrefix");

		getPropertyOrDefault("TransientBannerOnly", "0").equals("1");

		capBackNoRefresh = getPropertyOrDefault("CapBackNoRefresh", "0").equals(
				"1");

		// Parsed with Integer.parseInt and the default "12" when the property is absent.
		iconSizeFactor = Integer.parseInt(getPropertyOrDefault("IconSizeFactor",
				"12"));

		getPropertyOrDefault("BBForceDefaultApn", "0").equals("1");

		getPropertyOrDefault("ChatTabs", "1").equals("1");

		friendGroups = getPropertyOrDefault("FriendGroups", "1").equals("1");

		noExit = getPropertyOrDefault("NoExit", "0").equals("1");

		noMenuBar = getPropertyOrDefault("NoMenuBar", "0").equals("1");

		noLogout = getPropertyOrDefault("NoLogout", "0").equals("1");

		instance.getClass().getName();
		EmptyListener factory = new EmptyListener();
		factory.initialize();
		display = Display.getDisplay(this);
		manager = new ServerSession(this);
		components = new Vector();
		clockTask = new IdleTimerTask();
		log = null;
		clockTimer = new Timer();
		ItemScreen.registerUrlHandler("$", this);
		ItemScreen.registerUrlHandler("native", this);
		platformBridge = ListenerFactory.create();
		DisplayHandler handler = null;
		try {
			// Loaded by class name through reflection with any exception swallowed; the resulting
			// handler is then given Config.instance as its screen.
			handler = (DisplayHandler) Class.forName("unnamed.DisplayCanvas").newInstance();
		} catch (Exception ex) {
		}
		handler.setScreen(Config.instance);
		// Each line is checked against the three prefixes without regard to case, so a key that
		// appears on several lines keeps its last value.
		Vector langLines = StreamUtil.readLines("/langdef.txt");
		for (int idx = 0; idx < langLines.size(); idx++) {
			String line = (String) langLines.elementAt(idx);
			if (StringUtil
					.startsWithIgnoreCase(line, "LangKeys=")) {
				langKeys = StringUtil.split(line
						.substring("LangKeys=".length()), ",");
			} else if (StringUtil.startsWithIgnoreCase(line, "LangNames=")) {
				langNames = StringUtil.split(line.substring("LangNames="
						.length()), ",");
			}

			if (StringUtil.startsWithIgnoreCase(line, "LangPrompts=")) {
				langPrompts = StringUtil.split(line.substring("LangPrompts="
						.length()), ",");
			}
		}

		// Loading screen: centred "Loading..." text and an Exit right soft key that ends the app,
		// with no handling of other keys.
		screen = new Config() {
			public String text = Localizer.getString("Loading") + "...";

			public final boolean handleKeyCode(int keyCode) {
				return false;
			}

			public final void paint(Graphics g) {
				String text = this.text;
				Font font = Resources.font;
				g.setColor(2236962);
				g.setFont(font);
				// Centres the text; for example, width 240 and a text 100 pixels wide give x = 70.
				g.drawString(text, (width - font.stringWidth(text)) / 2,
						(height - font.getHeight()) / 2, 0);
			}

			public final void show() {
				super.show();
				// Clearing previousScreen after showing leaves no screen to go back to from the
				// loading screen.
				previousScreen = null;
			}

			public final void showPage(byte mode) {
				super.showPage(mode);
				previousScreen = null;
			}

			public final String getRightSoftKeyLabel() {
				return Localizer.getString("Exit");
			}

			public final boolean rightSoftKeyPressed() {
				MORANGE.instance.destroyApp(true);
				return true;
			}
		};
	}

	/**
	 * Dereferences instance.manager without a check; isOnline is the variant that tolerates a null
	 * manager.
	 */
	public static boolean isConnected() {
		if (instance.manager.loginState == 1) {
			return true;
		}
		return false;
	}

	public final void updateFreeMemory() {
		freeMemory = StreamUtil.runtime.freeMemory();
	}

	public static void logMessage(String message) {
		if (instance == null || instance.log == null) {
			return;
		}
		instance.log.logMessage(message);
	}

	public static void showMessage(String message, boolean err) {
		if (instance == null || instance.log == null) {
			return;
		}
		instance.log.showMessage(message);
	}

	/**
	 * Returns the property when it is non-empty and the fallback otherwise; for example, a blank
	 * "NoExit=" yields "0".
	 */
	public final String getPropertyOrDefault(String key, String fallback) {
		String value = null;
		if (!StringUtil.isEmpty(value = getAppProperty(key)))
			return value;
		return fallback;
	}

	/**
	 * Callers get either the nullToEmpty result of System.getProperty or null when the read
	 * throws, so both cases must be handled.
	 */
	public static String getSystemProperty(String name) {
		try {
			return StringUtil.nullToEmpty(System.getProperty(name));
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * The first call shows the loading screen and runs run() on a new thread; every later call
	 * just brings the current displayable back.
	 */
	public void startApp() {
		if (initialized) {
			restoreDisplay();
			return;
		}
		initialized = true;
		screen.show();
		new Thread(this).start();
	}

	/**
	 * Resolves the page through AgentParser.fetch, then adds lang, domain, version, tag and the
	 * caller's extra parameters before handing the URL to the WebInterface service. A fetch
	 * failure or an empty result shows a connection error.
	 */
	public static void openPage(String page, String params) {
		Config cfg = Config.instance.activeScreen;
		cfg.setWaitMessage(Localizer.getString("Please wait") + "...");
		String content = null;
		String url = null;
		try {
			url = AgentParser.fetch(page);
		} catch (Throwable throwable) {
		}
		if (StringUtil.isEmpty(url)) {
			cfg.showError(Localizer.getString("Unable to connect to server.")
					+ " " + Localizer.getString("Please check network connection."), 1);
			return;
		}
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append(url);
		// A URL with no '?' after its first character gets "?lang=..."; one that already has a
		// query gets "&lang=...".
		urlBuf.append(url.indexOf("?") > 0 ? "&" : "?");
		urlBuf.append("lang=" + StringUtil.urlEncode(StringUtil.langCode));
		urlBuf.append(StringUtil.isEmpty(instance.domain) ? ""
				: ("&domain=" + StringUtil.urlEncode(instance.domain)));
		urlBuf.append("&version="
				+ StringUtil.urlEncode(Localizer.fullVersion));
		if (!StringUtil.isEmpty(instance.versionTag)) {
			urlBuf.append("&tag=").append(
					StringUtil.urlEncode(instance.versionTag));
		}
		if (!StringUtil.isEmpty(params)) {
			urlBuf.append("&").append(params);
		}
		content = urlBuf.toString();
		cfg.hideWait();
		// Checked after the wait is hidden, so a user who cancelled during the fetch sees neither
		// an error nor the page.
		if (cfg.cancelled)
			return;
		// The built URL must start with "http", compared without regard to case, or an error is
		// shown instead of opening it.
		if (StringUtil.isEmpty(content) || !StringUtil.startsWithIgnoreCase(content, "http")) {
			cfg.showError(Localizer.getString("Cannot retrieve the page.") + " "
					+ Localizer.getString("Please try again later."), 1);
			return;
		} else {
			WebBridge bridge = (WebBridge) ServiceRegistry.get("WebInterface");
			bridge.openUrl(null, content, true, true);
			return;
		}
	}

	/**
	 * Opens the resource at most once per name: ".mp3" files are played as audio/mpeg and all
	 * others as audio/amr. A failed creation is logged and not cached, so the next call tries
	 * again. Each play realizes the player, applies the current volume level and starts it.
	 */
	public final void playSound(String name) {
		if (StringUtil.isEmpty(name))
			return;
		Player player = (Player) players.get(name);
		if (player == null) {
			try {
				player = Manager.createPlayer(this.getClass()
						.getResourceAsStream(name),
						name.endsWith(".mp3") ? "audio/mpeg" : "audio/amr");
				players.put(name, player);
			} catch (Exception e) {
				logMessage("M.PA1: " + e + " " + name);
			}
		}
		if (player != null) {
			try {
				player.realize();
				VolumeControl volume = (VolumeControl) player
						.getControl("VolumeControl");
				if (volume != null) {
					volume.setLevel(volumeLevels[volumeIndex]);
				}
				player.start();
			} catch (Exception e) {
				logMessage("M.PA2: " + e + " " + name);
			}
		}
	}

	public final int getVolumeLevel() {
		return volumeLevels[volumeIndex];
	}

	public static boolean isInternalUrl(String url) {
		if (StringUtil.isEmpty(url) || !url.startsWith("m.")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns at once when there is nothing to do: no vibration, no flash and no sound. Vibration
	 * and flash use the given duration through Display.
	 */
	public final void alert(int duration, boolean bringToFront, boolean vibrate,
			boolean flashBacklight, String sound) {
		if (!vibrate && StringUtil.isEmpty(sound) && !flashBacklight) {
			return;
		}
		Displayable current;
		if (bringToFront) {
			// The display is restored only without a platform bridge, and only when the current
			// displayable is not shown.
			if (platformBridge == null
					&& (current = display.getCurrent()) != null
					&& !current.isShown()) {
				restoreDisplay();
			}
		}
		if (vibrate) {
			display.vibrate(duration);
		}
		if (flashBacklight) {
			display.flashBacklight(duration);
		}
		if (StringUtil.isEmpty(sound)) {
			return;
		}
		// With a platform bridge present, vibration and flash still happen, but the sound is
		// skipped.
		if (platformBridge != null) {
			return;
		}
		playSound(sound);
	}

	/**
	 * Notifies each component at most once per user. Every listener not yet in activeComponents
	 * gets showStatus(currentUser) and then onPause. When currentUser differs from lastUsername,
	 * the set is cleared first; for example, switching from user A to user B makes every component
	 * receive showStatus("B"), while a repeated call for B does nothing.
	 */
	public final synchronized void refreshComponents() {
		loggedIn = true;
		Vector list = this.components;
		if (!StringUtil.isSameText(this.lastUsername, this.currentUser)) {
			this.activeComponents.removeAllElements();
			this.lastUsername = this.currentUser;
		}
		for (int i = 0; i < list.size(); i++) {
			StatusListener listener = (StatusListener) list.elementAt(i);
			if (activeComponents.contains(listener)) {
				continue;
			}
			activeComponents.addElement(listener);
			listener.showStatus(currentUser);
			listener.onPause();
		}
		return;
	}

	/**
	 * Unlike refreshComponents, this calls onResume on every component on each call, with no
	 * per-user tracking.
	 */
	public final synchronized void tickComponents() {
		Vector list = this.components;
		for (int i = 0; i < list.size(); i++) {
			StatusListener listener = (StatusListener) list.elementAt(i);
			listener.onResume();
		}
		return;
	}

	/**
	 * Calls onStop on every registered component; stopSession uses this when the session is
	 * already stopped.
	 */
	public final void pauseComponents() {
		Vector list = this.components;
		for (int i = 0; i < list.size(); i++) {
			StatusListener listener = (StatusListener) list.elementAt(i);
			listener.onStop();
		}
	}

	/**
	 * With a domain set, the domain (including its "@") is always appended. Without one,
	 * Localizer.appName is appended only to names that have no '@'. For example, "user1" becomes
	 * "user1" plus appName, and "a@b" stays unchanged.
	 */
	public static String appendDomain(String username) {
		if (!StringUtil.isEmpty(instance.domain)) {
			username = username + instance.domain;
		} else if (username.indexOf('@') < 0) {
			username = username + Localizer.appName;
		}
		return username;
	}

	/**
	 * Strips the appName suffix from currentUser. When a domain is set and ShowPtr is off, the
	 * domain suffix is stripped from the original currentUser instead, and the appName result is
	 * dropped.
	 */
	public final String getFullUsername() {
		String cleanedUsername = StringUtil.removeSuffix(this.currentUser,
				Localizer.appName);
		if (!StringUtil.isEmpty(this.domain) && !instance.showPtr) {
			cleanedUsername = StringUtil.removeSuffix(this.currentUser,
					this.domain);
		}
		return cleanedUsername;
	}

	public static void showLoginScreen(String username, String password) {
		LoginScreen screen = new LoginScreen(username, password);
		screen.show();
	}

	/**
	 * Reports whether the error screen exists; a retry is started only in that case.
	 */
	public static boolean showNetworkError() {
		if (NetworkErrorScreen.ensureInstance()) {
			NetworkErrorScreen.startRetry(false);
			return true;
		}
		return false;
	}

	/**
	 * Runs completeLogin only on the first success since the last relogin, then saves settings and
	 * starts a new BackgroundTask thread on every call.
	 */
	public final void onLoginSucceeded() {
		if (!loggedIn) {
			completeLogin(currentUser, password);
		}
		Settings.save();
		startBackgroundTask();
	}

	public final String getName() {
		return "MORANGE";
	}

	/**
	 * Creates a fresh BackgroundTask for each thread, separate from the taskManager field.
	 */
	public static void startBackgroundTask() {
		Runnable task = new BackgroundTask();
		new Thread(task).start();
	}

	/**
	 * When the session is already stopped, only the components are told to stop. Otherwise the
	 * session logs out first if it is connected, and is then stopped.
	 */
	public final void stopSession() {
		if (manager.isStopped()) {
			pauseComponents();
			return;
		}
		if (isConnected()) {
			manager.logout();
		}
		manager.stop();
	}

	/**
	 * Clears loggedIn first so that the next login runs completeLogin again, then stops the
	 * session, refreshes the listeners with the wait message hidden afterwards, and reloads the
	 * home screen.
	 */
	public final void relogin() {
		loggedIn = false;
		stopSession();
		shutdownListeners(true);
		MORANGE.refreshHome();
	}

	/**
	 * Clears the in-memory credentials, then restores a saved unregistered account only when both
	 * its username and its PASSWORD_<name> entry are non-empty, before starting registration on
	 * its own thread.
	 */
	public final void startRegistration() {
		currentUser = null;
		password = null;
		String savedUsername;
		String savedPassword;
		if (!StringUtil.isEmpty(savedUsername = Settings
				.get("UNREGISTERED_USERNAME"))
				&& !StringUtil.isEmpty(savedPassword = Settings
						.get("PASSWORD_" + savedUsername))) {
			MORANGE.instance.currentUser = savedUsername;
			MORANGE.instance.password = savedPassword;
		}
		Runnable task = new RegistrationTask();
		new Thread(task).start();
	}

	/**
	 * Uses the in-memory credentials when both are present. Otherwise it falls back to
	 * DEFAULT_USER and its saved password. If either of those is empty, it only reloads the home
	 * screen and makes no login attempt.
	 */
	public final void loginDefault(boolean connectNow) {
		if (StringUtil.isEmpty(this.currentUser)
				|| StringUtil.isEmpty(this.password)) {
			this.defaultUser = Settings.get("DEFAULT_USER");
			String savedPassword = Settings.get("PASSWORD_"
					+ this.defaultUser);
			if (StringUtil.isEmpty(this.defaultUser)
					|| StringUtil.isEmpty(savedPassword)) {
				HomeInterface home = (HomeInterface) ServiceRegistry
						.get("HomeInterface");
				if (home != null) {
					home.reload();
				}
				return;
			}
			loginUser(this.defaultUser, savedPassword, connectNow);
			return;
		}
		loginUser(this.currentUser, this.password, connectNow);
		return;
	}

	/**
	 * Acts only when the saved PASSWORD_<username> entry matches the given password, so
	 * credentials must be stored in Settings before this call succeeds. On a match it adopts the
	 * credentials, notifies the components and reloads the home screen; on a mismatch it does
	 * nothing.
	 */
	private void completeLogin(String username, String password) {
		if (StringUtil.isSameText(Settings.get("PASSWORD_"
				+ username), password)) {
			MORANGE.instance.currentUser = username;
			MORANGE.instance.password = password;
			refreshComponents();
			HomeInterface view = (HomeInterface) ServiceRegistry
					.get("HomeInterface");
			if (view != null) {
				view.reload();
			}
		}
	}

	/**
	 * With connectNow false, the login is only completed locally (offline); with it true, the
	 * session gets the credentials and is started.
	 */
	public final void loginUser(String username, String password,
			boolean connectNow) {
		if (!loggedIn) {
			this.completeLogin(username, password);
		}
		if (connectNow) {
			this.manager.setCredentials(username, password);
			this.manager.start();
		}
	}

	/**
	 * Builds the class name from the package; loadComponents passes "<name>.I", so "chat" loads
	 * morange.component.chat.I. The class must implement ComponentFactory. Any failure is logged
	 * and null is returned, which addComponent ignores. It uses log directly, so run() must have
	 * created log first.
	 */
	private StatusListener createComponent(String pkgName) {
		try {
			Class cls = Class.forName("morange.component." + pkgName);
			ComponentFactory factory = (ComponentFactory) cls.newInstance();
			return factory.createScreen();
		} catch (Exception e) {
			log.logMessage("[" + pkgName + "] not supported.");
			return null;
		}
	}

	public final void addComponent(StatusListener listener) {
		if (listener == null) {
			return;
		}
		if (!this.components.contains(listener)) {
			this.components.addElement(listener);
		}

	}

	/**
	 * Registers the five built-in components in a fixed order, then the JAD-listed ones, logging
	 * how long each took. Afterwards, components that arrive while a user is already logged in or
	 * connected are brought up to date at once.
	 */
	private void loadComponents(Vector list) {
		Settings.open();
		long start = System.currentTimeMillis();
		addComponent(Bank.load());
		logMessage("1: " + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		addComponent(AccountsScreen.getInstance());
		logMessage("2: " + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		addComponent(FriendManager.getInstance());
		logMessage("3: " + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		addComponent(ContactManager.getInstance());
		logMessage("4: " + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		addComponent(MainMenu.getInstance());
		logMessage("5: " + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		for (int i = 0; i < list.size(); ++i) {
			String component = (String)list.elementAt(i);
			start = System.currentTimeMillis();
			addComponent(createComponent(component + ".I"));
			long diff = System.currentTimeMillis() - start;
			log.logMessage(component + ": " + diff);
		}

		Settings.close();

		if (loggedIn) {
			refreshComponents();
		}

		if (isConnected()) {
			tickComponents();
		}
		return;
	}

	/**
	 * Splits the JAD property "C" on ';', e.g. "chat;news" gives ["chat", "news"].
	 */
	public final Vector getComponentList() {
		Vector result = new Vector();
		String componentProp = getPropertyOrDefault("C", "");
		LineTokenizer tokenizer = new LineTokenizer(componentProp, ";");
		while (tokenizer.hasMoreElements()) {
			result.addElement(tokenizer.nextToken());
		}
		return result;
	}

	/**
	 * Safe to call before the session exists, unlike isConnected.
	 */
	public final boolean isOnline() {
		if (manager == null || !isConnected())
			return false;
		return true;
	}

	public final void updateClock() {
		clockText = TimeUtils
				.formatHourMinute(System.currentTimeMillis());
	}

	public static void refreshHome() {
		HomeInterface screen = (HomeInterface) ServiceRegistry
				.get("HomeInterface");
		if (screen != null) {
			screen.reload();
		}
	}

	/**
	 * Returns "en" when no keys are loaded, and the first key when the index is out of range. For
	 * example, with keys {"en","de"}, index -1 gives "en" and index 1 gives "de".
	 */
	public static String currentLangCode() {
		if (MORANGE.langKeys == null || MORANGE.langKeys.length == 0)
			return "en";
		int idx;
		if (langIndex < 0 || langIndex >= langKeys.length) {
			idx = 0;
		} else {
			idx = MORANGE.langIndex;
		}
		return langKeys[idx];
	}
	
	/**
	 * Does nothing when the index is unchanged. The old code is captured before langIndex changes
	 * so that the "Lang/" token in the user agent can be rewritten from the old code to the new
	 * one. The index is then saved as LANG_IDX, and elements are reset before the redraw so that
	 * texts are rebuilt in the new language.
	 */
	private static void setLanguage(int i) {
		if (i == MORANGE.langIndex) {
			return;
		}
		String previousLang = currentLangCode(), currentLang;
		MORANGE.langIndex = i;
		Localizer.setLanguage(currentLang = currentLangCode());
		if (!StringUtil.isSameText(previousLang, currentLang) && !StringUtil.isEmpty(MORANGE.instance.userAgent)) {
			MORANGE.instance.userAgent = StringUtil.replaceAll(MORANGE.instance.userAgent, "Lang/" + previousLang, "Lang/" + currentLang);
		}
		Settings.put("LANG_IDX", String.valueOf(MORANGE.langIndex));
		Element.reset();
		Config.instance.activeScreen.redraw();
	}
	
	/**
	 * Prompts are added first and in order, so a command's position in items equals its language
	 * index. An unknown command gives -1, which currentLangCode maps to the first key. Cancel
	 * (kind 4) neither changes the language nor notifies the lock, so a waiter is released only by
	 * a choice.
	 */
	private static void showLanguageMenu(boolean allowCancel, final Object lock) {
		final Vector items = new Vector();
		for (int i=0; i<langPrompts.length; i++) {
			items.addElement(new MenuCommand(0, langPrompts[i], 1, i, null).withLabel(langPrompts[i]));
		}
		if (allowCancel) {
			items.addElement(new MenuCommand(4, "Cancel", 1, 1000, null));
		}
		CommandListener selectionHandler = new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if (!(command instanceof MenuCommand) || ((MenuCommand)command).kind != 4) {
					synchronized(lock) {
						setLanguageIndex(items.indexOf(command));
						lock.notifyAll();
					}
				}
			}
		};
		
		Config.instance.activeScreen.showMenu("", selectionHandler, items, 0);
		return;
	}
	
	/**
	 * Ignores the request when there is no bridge, no connection setting, or an index outside the
	 * options.
	 */
	private static void selectApn(int i) {
		if (platformBridge == null) {
			return;
		}
		ConnectionSetting setting = platformBridge.getConnection();
		if (setting == null) {
			return;
		}
		String[] options = setting.options;
		if (options == null || i < 0 || i >= options.length) {
			return;
		}
		setting.select(i);
		return;
	}
	
	/**
	 * Does not block itself; the caller waits on the lock. Every exit path calls notifyAll on the
	 * lock. When the lock is a boolean[], its first element doubles as the result: it is false on
	 * entry and set to true only when an access point is picked. The menu's listener runs on
	 * another thread and can only enter the lock once the caller has released it through wait().
	 */
	public static void waitForApnSelection(final Object lock) {
		if (lock instanceof boolean[]) {
			boolean[] result = (boolean[])lock;
			if (result.length > 0) {
				result[0] = false;
			}
		}
		
		if (platformBridge == null) {
			synchronized(lock) {
				lock.notifyAll();
			}
			logMessage("M.SA1");
			return;
		}
		ConnectionSetting setting = platformBridge.getConnection();
		if (setting == null) {
			synchronized(lock) {
				lock.notifyAll();
			}
			logMessage("M.SA2");
			return;
		}
		
		String[] options = setting.options;
		if (options == null || options.length < 1) {
			synchronized(lock) {
				lock.notifyAll();
			}
			logMessage("M.SA1: " + (options == null ? "" : options.length + ""));
			return;
		}
		
		final Vector items = new Vector();
		for (int i=0; i<options.length; i++) {
			items.addElement(new MenuCommand(0, options[i], 1, i, null).withLabel(options[i]));
		}
		items.addElement(new MenuCommand(4, "Cancel", 1, 1000, null));
		
		CommandListener selectionHandler = new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if (command instanceof MenuCommand && ((MenuCommand)command).kind == 4) {
					synchronized(lock) {
						lock.notifyAll();
					}
					return;
				}
				synchronized(lock) {
					if (lock instanceof boolean[]) {
						boolean[] result = (boolean[])lock;
						if (result.length > 0) {
							result[0] = true;
						}
					}
					// Options were added in order before Cancel, so the item position matches the
					// option index.
					selectApnIndex(items.indexOf(command));
					lock.notifyAll();
				}
			}
		};
		
		Config.instance.activeScreen.showMenu(Localizer.getString("Access Point"), selectionHandler, items, 0);
	}
	
	/**
	 * Differs from requestStatusUpdateIfReady only in the packet type byte (11 instead of 12) and
	 * in not requiring a platform bridge.
	 */
	public static void requestStatusUpdate() {
		instance.manager.sendRequest(null, 18, 0, new VectorRecord().buildPacket((byte) 11, null), null);
	}
	
	public static void requestStatusUpdateIfReady() {
		if (platformBridge == null) {
			return;
		}
		instance.manager.sendRequest(null, 18, 0, new VectorRecord().buildPacket((byte) 12, null), null);
	}
	
	/**
	 * Makes values fit the space-separated "Name/value" tokens of the user agent; for example,
	 * "Foo Bar/2" becomes "Foo_Bar-2".
	 */
	private static String normalizePlatformName(String raw) {
		String s = raw;
		s = StringUtil.replaceAll(s, "/", "-");
		s = StringUtil.replaceAll(s, " ", "_");
		return s;
	}

	/**
	 * The startup sequence on its own thread. The order matters: layout, log, record stores,
	 * settings, language, user agent, clock, components, and then login. Settings stays open from
	 * S-5 until the end. Timings are collected as "S..." entries and logged once the log exists.
	 */
	public void run() {
		long t0 = System.currentTimeMillis();
		Vector timing = new Vector();
		// Wait until the screen has been laid out.
		while(Config.height == 0) {
			try
            {
				Thread.sleep(200L);
            }
            catch (Exception e) { }
		}
		if (log == null) {
			log = new DebugScreen();
		}
		long tA = System.currentTimeMillis();
		timing.addElement("S-1: " + (tA - t0));
		t0 = System.currentTimeMillis();
		// One store listing is shared by the cache and the value cache, so the stores are listed
		// only once.
		String[] storeNames = RecordStore.listRecordStores();
		tA = System.currentTimeMillis();
		timing.addElement("S-2: " + (tA - t0));
		t0 = System.currentTimeMillis();
		Cache.init(storeNames);
		tA = System.currentTimeMillis();
		timing.addElement("S-3: " + (tA - t0));
		t0 = System.currentTimeMillis();
		ValueCache.loadAll(storeNames);
		tA = System.currentTimeMillis();
		timing.addElement("S-4: " + (tA - t0));
		t0 = System.currentTimeMillis();
		Settings.open();
		tA = System.currentTimeMillis();
		timing.addElement("S-5: " + (tA - t0));
		t0 = System.currentTimeMillis();
		ServerSession.loadServers();
		NetworkErrorScreen.ensureInstance();
		new Placeholder();
		tA = System.currentTimeMillis();
		timing.addElement("S-6: " + (tA - t0));
		t0 = System.currentTimeMillis();
		tA = System.currentTimeMillis();
		timing.addElement("S1: " + (tA - t0));
		t0 = System.currentTimeMillis();
		vibrationEnabled = Settings.getWithDefault("ENABLE_VIBRATION", "1").equals("1");
		audioAlertEnabled = Settings.getWithDefault("ENABLE_AUDIO_ALERT", "1").equals("1");
		flashBacklightEnabled = Settings.getWithDefault("FLASH_BACKLIGHT", "0").equals("1");
		MORANGE.bringToForeground = Settings.getWithDefault("BRING_TO_FOREGROUND", "0").equals("1");
		autoRun = Settings.getWithDefault("AUTO_RUN", "1").equals("1");
		// An unparsable FONT_SIZE_IDX keeps the current index; the layout is then refreshed for
		// that font.
		Resources.fontSizeIndex = StringUtil.parseInt(Settings.getWithDefault("FONT_SIZE_IDX", String.valueOf(Resources.fontSizeIndex)), 10, Resources.fontSizeIndex);
		Config.refreshLayout();
		// With auto-run off on a device with a platform bridge present, the app exits straight
		// away.
		if (!autoRun && platformBridge != null && platformBridge.isPresent()) {
			destroyApp(true);
			return;
		}
		String langSetting = Settings.get("LANG_IDX");
		// No saved language and more than one prompt: the menu is shown and this thread blocks.
		// Exactly one prompt selects it directly. With no saved language and no prompts loaded,
		// the else branch parses the empty setting with fallback 0.
		if (StringUtil.isEmpty(langSetting) && langPrompts != null) {
			if (langPrompts.length > 1) {
				// The lock is taken before the menu is shown, so the listener's notifyAll can only
				// run after wait() has released it and cannot be missed.
				synchronized(langLock) {
					showLanguageMenu(false, langLock);
					try {
						langLock.wait();
					} catch (Exception ex) {
					}
				}
			} else if (langPrompts.length == 1) {
				setLanguage(0);
			}
		} else {
			langIndex = StringUtil.parseInt(langSetting, 10, 0);
			Localizer.setLanguage(currentLangCode());
		}

		Element.reset();
		if (audioAlertEnabled) {
			playSound("/misc/startup.amr");
		}
		tA = System.currentTimeMillis();
		timing.addElement("S2: " + (tA - t0));
		t0 = System.currentTimeMillis();
		// When microedition.platform gives nothing, the name is built as model + name + "/" +
		// software version.
		String platformName = normalizePlatformName(getSystemProperty("microedition.platform"));
		if (StringUtil.isEmpty(platformName)) {
			platformName = normalizePlatformName(StringUtil.nullToEmpty(getSystemProperty("device.model"))) + normalizePlatformName(StringUtil.nullToEmpty(getSystemProperty("device.name"))) + "/" + normalizePlatformName(StringUtil.nullToEmpty(getSystemProperty("software.version")));
		}
		platformName = StringUtil.defaultIfEmpty(platformName, "UnknownPlatform");
		StringBuffer ua = new StringBuffer();
		// 0x04|0x08|0x10|0x40 is 92, and 93 when CapBackNoRefresh sets bit 0x01; this number goes
		// into the "Caps/" token in decimal.
		int caps = 0x00;
		if (capBackNoRefresh) {
			caps |= 0x01;
		}
		caps |= 0x04;
		caps |= 0x08;
		caps |= 0x10;
		caps |= 0x40;
		// Produces "platform JConf/.. JProf/.. Encoding/.. Locale/.. Lang/.. Caps/92 Nimbus/..",
		// followed by either "CBB/.. CBBP/<hex flags>" or "CJME/..". setLanguage later rewrites
		// the Lang token in place.
		ua.append(platformName);
		ua.append(' ').append("JConf/").append(normalizePlatformName(StringUtil.defaultIfEmpty(getSystemProperty("microedition.configuration"), "Unknown")));
		ua.append(' ').append("JProf/").append(normalizePlatformName(StringUtil.defaultIfEmpty(getSystemProperty("microedition.profiles"), "Unknown")));
		ua.append(' ').append("Encoding/").append(normalizePlatformName(StringUtil.defaultIfEmpty(getSystemProperty("microedition.encoding"), "Unknown")));
		ua.append(' ').append("Locale/").append(normalizePlatformName(StringUtil.defaultIfEmpty(getSystemProperty("microedition.locale"), "Unknown")));
		ua.append(' ').append("Lang/").append(normalizePlatformName(StringUtil.langCode));
		ua.append(' ').append("Caps/").append(caps);
		ua.append(' ').append("Nimbus/").append(normalizePlatformName(Localizer.fullVersion));
		if (platformBridge != null) {
			ua.append(' ').append("CBB/").append(normalizePlatformName(subVersion));
			ua.append(' ').append("CBBP/").append(Integer.toHexString(platformBridge.getCapabilityFlags()));
		} else {
			ua.append(' ').append("CJME/").append(normalizePlatformName(subVersion));
		}
		try {
			// The bridge value is tried first, then a series of vendor system property names; the
			// first non-empty value is kept.
			imsi = StringUtil.firstNonEmpty(new String[]{ 
					platformBridge == null ? null : platformBridge.getImsi(),
					getSystemProperty("IMSI"),
					getSystemProperty("imsi"),
					getSystemProperty("phone.imsi"), 
					getSystemProperty("com.nokia.IMSI"),
					getSystemProperty("com.nokia.imsi"), 
					getSystemProperty("com.nokia.mid.imsi"),
					getSystemProperty("com.sonyericsson.imsi"),
					getSystemProperty("com.samsung.imsi"),
					getSystemProperty("com.siemens.imsi"), 
					getSystemProperty("com.motorola.IMSI") });
			imei = StringUtil.firstNonEmpty(new String[]{ 
					platformBridge == null ? null : platformBridge.getImei(),
					getSystemProperty("IMEI"),
					getSystemProperty("imei"),
					getSystemProperty("phone.imei"), 
					getSystemProperty("com.nokia.IMEI"),
					getSystemProperty("com.nokia.imei"), 
					getSystemProperty("com.nokia.mid.imei"),
					getSystemProperty("com.sonyericsson.imei"),
					getSystemProperty("com.samsung.imei"),
					getSystemProperty("com.siemens.imei"), 
					getSystemProperty("com.motorola.IMEI") });
			// IMEI is preferred, and IMSI is used only when no IMEI was found.
			String phoneId = StringUtil.firstNonEmpty(new String[]{ imei, imsi });
			logMessage("M.R.I: " + phoneId);
			if (!StringUtil.isEmpty(phoneId)) {
				int len = phoneId.length();
				// Pads an odd-length id with "a"; for example, "12345" becomes "12345a", which
				// splits at 3 into "123" and "45a" and is rejoined in order before encoding.
				if ((len % 2) != 0) {
					phoneId += "a";
				}
				int split = phoneId.length() / 2;
				String encoded = new NameEncoder().encode(phoneId.substring(0, split) + phoneId.substring(split, phoneId.length()));
				ua.append(' ').append("PI/").append(encoded);
			}
		} catch (Exception ex) {
			logMessage("M.PI: " + ex);
		}
		userAgent = ua.toString();
		logMessage("MUA: " + userAgent);
		tA = System.currentTimeMillis();
		timing.addElement("S2: " + (tA - t0));
		t0 = System.currentTimeMillis();
		clockText = TimeUtils.formatHourMinute(System.currentTimeMillis());
		// The clock text is set at once so that it is never null before the timer's first run.
		clockTimer.schedule(clockTask, 0, 1000);
		tA = System.currentTimeMillis();
		timing.addElement("S3: " + (tA - t0));
		t0 = System.currentTimeMillis();
		tA = System.currentTimeMillis();
		timing.addElement("S4: " + (tA - t0));
		t0 = System.currentTimeMillis();
		for (int i = 0; i < timing.size(); i++) {
			String t = (String)timing.elementAt(i);
			logMessage(t);
		}
		logMessage("S5: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		volumeIndex = StringUtil.parseInt(Settings.getWithDefault("VOLUME", "4"), 10, 4);
		instance.log.logMessage("Started at " + TimeUtils.formatDefault(System.currentTimeMillis()));
		instance.log.logMessage("Version: " + Localizer.appVersion);
		logMessage("S6: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		logMessage("S7: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		defaultUser = Settings.get("DEFAULT_USER");
		String pwd = Settings.get("PASSWORD_" + defaultUser);
		logMessage("S8: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		if (!StringUtil.isEmpty(defaultUser) && !StringUtil.isEmpty(pwd)) {
			instance.currentUser = defaultUser;
			instance.password = pwd;
		}
		logMessage("S9: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		loadComponents(getComponentList());
		logMessage("S11: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		// On first run only (no LAST_USER), JAD credentials are stored under the same keys that
		// completeLogin checks, so its password comparison passes.
		if (StringUtil.isEmpty(Settings.get("LAST_USER"))) {
			String username = StringUtil.nullToEmpty(instance.getAppProperty("USERNAME"));
			String password = StringUtil.nullToEmpty(instance.getAppProperty("PASSWORD"));
			if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
				this.currentUser = username;
				this.password = password;
				this.defaultUser = username;
				Settings.put("DEFAULT_USER", username);
				Settings.put("LAST_USER", username);
				Settings.put("PASSWORD_" + username, password);
			}
		}
		logMessage("S12: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		// DefaultOffline=1 completes the login locally without starting the session.
		loginDefault(!defaultOffline);
		logMessage("S13: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		logMessage("S14: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		logMessage("S15: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		Settings.close();
		logMessage("S16: " + (System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
	}

	public static void startWorker() {
		Runnable worker = new RecordStoreLister();
		new Thread(worker).start();
	}

	/**
	 * Setting the current displayable to null asks the device to move the app to the background
	 * before the pause is reported.
	 */
	public void pauseApp() {
		this.display.setCurrent(null);
		notifyPaused();
	}
	
	/**
	 * Setting the same displayable again brings it to the front, and any open menu is closed.
	 */
	public final void restoreDisplay() {
		Displayable item = this.display.getCurrent();
		this.display.setCurrent(item);
		if (Config.instance.isMenuOpen())
			Config.instance.closeMenu();
	}

	/**
	 * Duplicates are ignored, and the vector's own lock keeps this consistent with
	 * shutdownListeners.
	 */
	public final void addListener(Refreshable listener) {
		synchronized (stateListeners) {
			if (stateListeners.contains(listener)) {
				return;
			}
			stateListeners.addElement(listener);
		}
	}

	/**
	 * Shows a wait message, then calls refresh on every listener under the lock. The message is
	 * hidden only when sync is true, so destroyApp leaves it on screen while the app exits.
	 */
	public final void shutdownListeners(boolean sync) {
		Config.instance.activeScreen.showWait(Localizer.getString("Please wait") + "...");
		synchronized (stateListeners) {
			for (int i = 0; i < stateListeners.size(); i++) {
				Refreshable item = (Refreshable) stateListeners.elementAt(i);
				item.refresh();
			}
		}
		if (!sync) {
			return;
		}
		Config.instance.activeScreen.hideWait();
	}

	/**
	 * Refreshes the listeners, clears the record stores listed at this moment, then tells the
	 * platform that the app has ended.
	 */
	public void destroyApp(boolean forced) {
		shutdownListeners(false);
		CacheStore.clearRecords(RecordStore.listRecordStores(), false);
		notifyDestroyed();
	}

	/**
	 * Text without the "$:" prefix is returned unchanged. On/off settings return a check mark or
	 * "", and unknown keys return the key itself. "$:AUTO_RUN" without a bridge, "$:LANG" with one
	 * or no language, and "$:APN" without connection options also return the key. For example,
	 * "$:VOLUME" at index 3 gives "++++-".
	 */
	public final String resolveDynamicText(String text) {
		if (!StringUtil.startsWithIgnoreCase(text, "$:")) {
			return text;
		}
		if ("$:VER".equals(text)) {
			return Localizer.fullVersion;
		}
		if ("$:AUTO_LOGIN".equals(text)) {
			if (StringUtil.equalsMaybeIgnoreCase(this.defaultUser, this.currentUser, true)) {
				return "\u2713";
			}
			return "";
		}
		if ("$:PHONE_MODEL".equals(text)) {
			return StringUtil.nullToEmpty(getSystemProperty("microedition.platform"));
		}
		if ("$:CLOCK".equals(text)) {
			return this.clockText;
		}
		if ("$:VOLUME".equals(text)) {
			return volumeBars[this.volumeIndex];
		}
		if ("$:VIBRATION".equals(text)) {
			if (MORANGE.vibrationEnabled) {
				return "\u2713";
			}
			return "";
		}
		if ("$:AUDIO_ALERT".equals(text)) {
			if (MORANGE.audioAlertEnabled) {
				return "\u2713";
			}
			return "";
		}
		if ("$:FLASH_BACKLIGHT".equals(text)) {
			if (MORANGE.flashBacklightEnabled) {
				return "\u2713";
			}
			return "";
		}
		if ("$:BRING_TO_FOREGROUND".equals(text)) {
			if (MORANGE.bringToForeground) {
				return "\u2713";
			}
			return "";
		}
		if ("$:CAMERA_RESOLUTION".equals(text)) {
			CameraScreen screen = CameraSupport.find();
			if (screen == null) {
				return "";
			}
			return screen.getResolutionLabel();
		}
		if ("$:FONT_SIZE".equals(text)) {
			return GeneralSettings.fontSizeNames[Resources.fontSizeIndex];
		}
		if ("$:IMAGE_QUALITY".equals(text)) {
			WebBridge bridge = (WebBridge) ServiceRegistry.get("WebInterface");
			if (bridge != null) {
				return bridge.getQuality();
			}
			return "";
		}
		if ("$:AUTO_RUN".equals(text)) {
			if (platformBridge != null) {
				if (MORANGE.autoRun) {
					return "\u2713";
				}
				return "";
			}
			return text;
		}
		if ("$:LANG".equals(text)) {
			if (langNames == null || langNames.length <= 1) {
				return text;
			}
			if (langIndex >= 0 && langIndex < langNames.length) {
				return langNames[langIndex];
			}
			// When there are several language names but no valid index yet, "English" is shown.
			return "English";
		}
		if ("$:APN".equals(text) || "$:CONNECTION".equals(text)) {
			if (platformBridge == null) {
				return text;
			}
			ConnectionSetting setting = platformBridge.getConnection();
			if (setting == null) {
				return text;
			}
			String[] options = setting.options;
			if (options == null || options.length < 1) {
				return text;
			}
			// An out-of-range selection shows "-" rather than failing.
			int selected = setting.selectedIndex;
			if (selected < 0 || selected >= options.length) {
				return "-";
			}
			return options[selected];
		}
		return text;
	}

	/**
	 * "native:" commands go to the platform request and always report handled. Other text without
	 * "$:" returns false. Every "$:" command ends with onDone on the active ItemScreen, if one
	 * exists; "$:APN" calls it again after the selection.
	 */
	public final boolean handleCommand(final String command) {
		if (StringUtil.startsWithIgnoreCase(command, "native:")) {
			try {
				platformRequestUrl(command.substring("native:".length()));
			} catch (Exception ex) {
				logMessage("CM.OU: " + command + " " + ex);
			}
			return true;
		}
		
		if (!StringUtil.startsWithIgnoreCase(command, "$:")) {
			return false;
		}
		
		final ItemScreen item = Config.instance.activeScreen instanceof ItemScreen ? (ItemScreen)Config.instance.activeScreen : null;
		
		if ("$:VER".equals(command)) {
			// nothing
		} else if ("$:AUTO_LOGIN".equals(command)) {
			// Toggles auto-login: when the current user is already the default, the default
			// becomes ""; otherwise the current user becomes the default.
			this.defaultUser = StringUtil.equalsMaybeIgnoreCase(
					this.defaultUser, this.currentUser,
					true) ? "" : this.currentUser;
			Settings.put("DEFAULT_USER", this.defaultUser);
		} else if ("$:PHONE_MODEL".equals(command)) {
			// nothing
		} else if ("$:CLOCK".equals(command)) {
			// Each choice setting gets its command key and the shared settings listener before
			// apply.
			ConnectionSetting value = GeneralSettings
					.clockChoice();
			value.setKey("$:CLOCK");
			value.setListener(SettingsListener.instance);
			value.apply();
		} else if ("$:VOLUME".equals(command)) {
			ConnectionSetting value = GeneralSettings
					.volumeChoice();
			value.setKey("$:VOLUME");
			value.setListener(SettingsListener.instance);
			value.apply();
		} else if ("$:VIBRATION".equals(command)) {
			MORANGE.vibrationEnabled = !MORANGE.vibrationEnabled;
			Settings.put("ENABLE_VIBRATION", MORANGE.vibrationEnabled ? "1"
					: "0");
		} else if ("$:AUDIO_ALERT".equals(command)) {
			MORANGE.audioAlertEnabled = !MORANGE.audioAlertEnabled;
			Settings.put("ENABLE_AUDIO_ALERT",
					MORANGE.audioAlertEnabled ? "1" : "0");
		} else if ("$:FLASH_BACKLIGHT".equals(command)) {
			MORANGE.flashBacklightEnabled = !MORANGE.flashBacklightEnabled;
			Settings.put("FLASH_BACKLIGHT",
					MORANGE.flashBacklightEnabled ? "1" : "0");
		} else if ("$:BRING_TO_FOREGROUND".equals(command)) {
			MORANGE.bringToForeground = !MORANGE.bringToForeground;
			Settings.put("BRING_TO_FOREGROUND",
					MORANGE.bringToForeground ? "1" : "0");
		} else if ("$:CAMERA_RESOLUTION".equals(command)) {
			CameraScreen screen = CameraSupport.find();
			if (screen == null) {
				Config.instance.activeScreen.showError(Localizer.getString("Your device does not support this function."), 0);
			} else if (screen != null) {
				screen.nextResolution();
			}
		} else if ("$:FONT_SIZE".equals(command)) {
			ConnectionSetting value = GeneralSettings
					.fontSizeChoice();
			value.setKey("$:FONT_SIZE");
			value.setListener(SettingsListener.instance);
			value.apply();
		} else if ("$:IMAGE_QUALITY".equals(command)) {
			WebBridge bridge = (WebBridge) ServiceRegistry.get("WebInterface");
			if (bridge != null) {
				ConnectionSetting value = bridge.getSettings();
				value.setKey("$:IMAGE_QUALITY");
				value.setListener(SettingsListener.instance);
				value.apply();
			}
		} else if ("$:AUTO_RUN".equals(command)) {
			MORANGE.autoRun = !MORANGE.autoRun;
			Settings.put("AUTO_RUN", MORANGE.autoRun ? "1" : "0");
		} else if ("$:LANG".equals(command)) {
			// A fresh lock is passed because nothing waits here; the listener's notifyAll simply
			// has no waiter.
			showLanguageMenu(true, new Object());
		} else if ("$:APN".equals(command) || "$:CONNECTION".equals(command)) {
			// Runs on a separate thread because it blocks in wait() until an access point is
			// picked or the menu is cancelled.
			Thread thread = new Thread() {
				public void run() {
					Object lock = new Object();
					synchronized(lock) {
						waitForApnSelection(lock);
						try {
							lock.wait();
						} catch (Exception ex) {
						}
						if (item != null) {
							item.onDone();
						}
					}
				}
			};
			thread.start();
		}
		
		if (item != null) {
			item.onDone();
		}
		return true;
	}

	/**
	 * When platformRequest returns true, the app is destroyed so that the request can go ahead. An
	 * exception shows an unsupported-function error and returns false.
	 */
	public static boolean platformRequestUrl(String url) {
		try {
			if (instance.platformRequest(url)) {
				instance.destroyApp(true);
			}
		} catch (Exception ex) {
			Config.instance.activeScreen.showError(Localizer.getString("Your device does not support this function."), 1);
			return false;
		}
		return true;
	}
	
	/**
	 * Public entry point that the language menu's listener calls to apply its choice.
	 */
	public static void setLanguageIndex(int i) {
		setLanguage(i);
	}
	
	/**
	 * Public entry point that the access-point menu's listener calls with the chosen position.
	 */
	public static void selectApnIndex(int i) {
		selectApn(i);
	}
}
