/*
 * Boots and supervises the whole app as its Android Application object. onCreate registers a
 * receiver for screen and Wi-Fi changes and starts a 30-second refresh loop. startup() does a full
 * initialisation on its first run: it loads logging, resets the license checker, installs a crash
 * handler and queues ServiceInitTask. Later runs only re-check the gateways, and repeat calls
 * within two minutes are ignored. Static fields hold the singleton and the list of live
 * activities, which lifecycle callbacks keep current until resetStartup removes them. shutdown and
 * restart tear services down and bring them back, and the class also publishes Refresh and
 * SleepMode event properties and dynamic system values.
 */
package ch.cec.ircontrol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.cec.ircontrol.bluesound.DeviceInfo;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Logger;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.TargetDescriptor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.license.LicenseChecker;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.homewidget.RemoteViewService;
import ch.cec.ircontrol.macro.ScheduleManager;
import ch.cec.ircontrol.mystrom.MyStromButton;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.net.ServiceEntry;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.MacroRecorder;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * The Android IRControl Application
 * 
 *
 */
public class IRControlApplication extends Application implements TargetDescriptor, PropertyProvider {
	/**
	 * Mode constants that isSetupMode and isActiveMode compare with the result of getMode.
	 */
	public static int MODE_STARTUP = 1;
	public static int MODE_NORMAL = 2;
	public static int MODE_REMOTE = 3;
	public static int MODE_SLEEP = 4;
	public static int MODE_SETUP = 5;
	public static int MODE_MAINTENANCE = 6;
	/**
	 * The two values getScreenMode can return.
	 */
	public static final int SCREEN_MODE_SMALL = 1;
	public static final int SCREEN_MODE_LARGE = 2;
	/**
	 * Switched on by enableFrogMode; nothing in this class sets it back to false.
	 */
	public static boolean frogMode = false;

	/**
	 * Assigned in the constructor, so getInstance returns null only before Android has created the
	 * Application object.
	 */
	private static IRControlApplication instance;
	/**
	 * Set by the lifecycle callbacks both on create and on resume, so it follows the activity most
	 * recently brought to the front.
	 */
	private static Activity currentActivity;
	/**
	 * Added to on activity create, removed on destroy, and emptied by finishActivities.
	 */
	private static ArrayList<Activity> activities = new ArrayList<Activity>();
	/**
	 * True once startup has run its full first-time branch; resetStartup and restartActivity clear
	 * it so that the next startup initialises everything again.
	 */
	private boolean started = false;
	/**
	 * Set by ServiceInitTask after the configuration files are built; the Wi-Fi receiver waits for
	 * it before it starts a network scan.
	 */
	boolean initialised = false;
	/**
	 * Set by ServiceInitTask when it queues the startup scan, so the Wi-Fi receiver does not queue
	 * a second one.
	 */
	boolean networkScanStarted = false;
	private boolean inBackground = false;

	/**
	 * Held for the body of startup and taken with tryLock, so a caller that cannot get it returns
	 * without running startup.
	 */
	private final ReentrantLock startupLock = new ReentrantLock();
	private Date installationDate;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Time in milliseconds of the last startup that got the lock; together with started it makes
	 * calls within the next 120000 ms return at once.
	 */
	private long lastStartTime;
	private BroadcastReceiver _screenReceiver;
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Non-null once startRefreshService has run; it stops a second refresh loop from being
	 * created.
	 */
	private ThreadPool.TaskThread refreshTask;

	/**
	 * In-memory extras for putExtra and getExtra; unlike getSetting and putSetting, which use the
	 * IRControlSettings preferences, they are lost when the process ends.
	 */
	private HashMap<String, String> settings = new HashMap<>();
	/**
	 * Registered once by startup, then unregistered and set to null by resetStartup, so each full
	 * startup registers a fresh set.
	 */
	private Application.ActivityLifecycleCallbacks activityCallbacks;

	public IRControlApplication() {
		instance = this;
	}

	public static IRControlApplication getInstance() {
		return instance;
	}

	public static File getExternalStorageDir() {
		// The path always ends in a slash, so callers can append a relative name directly.
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
	}

	/**
	 * Reduces the locale language to two letters: "de" stays "de", a longer code such as "fil"
	 * becomes "fi", and a null, empty or one-letter code falls back to "en".
	 */
	public static String getLanguageCode() {
		String lang = Locale.getDefault().getLanguage();
		if(lang != null && lang.length() == 2) {
			return lang;
		} else if(lang != null && lang.length()>2) {
			return lang.substring(0, 2);
		}
		return "en";
	}

	public static String getFilesDirPath() {
		// Needs getInstance to be set; the returned path ends in a slash.
		return getInstance().getApplicationContext().getFilesDir().getPath()+"/";
	}

	public static String getVersion() {
		return "3.13";
	}

	/**
	 * Replaces the default handler for every thread and is called again on each locked startup
	 * pass. A crash on the main thread goes to Logger.crash and exits with status 2. A crash on
	 * any other thread is only logged, and the process keeps running.
	 */
	private void installCrashHandler() {
		final Thread mainThread = Looper.getMainLooper().getThread();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if(thread.equals(mainThread)) {
					String msg = "Application Error: "+ ex.toString();
					Logger.crash(msg, LogCategory.APPLICATION, ex);
					System.exit(2);
				} else {
					String msg = "Application Error: "+ ex.toString();
					Log.logThrowable(msg, LogCategory.APPLICATION, ex);
				}
			}
		});
	}

	public static boolean isSetupMode() {
		return MODE_SETUP == getMode();
	}

	public static boolean isFrogMode() {
		return frogMode;
	}

	/** Phones get the small screen mode, tablets (or the Tablet override in About) the large one. */
	public static int getScreenMode() {
		return ScreenLayout.isLargeScreen() ? SCREEN_MODE_LARGE : SCREEN_MODE_SMALL;
	}

	/**
	 * Needs a valid license as well as one of four modes, so MODE_STARTUP and MODE_MAINTENANCE
	 * never count as active.
	 */
	public static boolean isActiveMode() {
		return LicenseChecker.isLicenseValid() && (MODE_NORMAL == getMode() || MODE_REMOTE == getMode() ||
				MODE_SETUP == getMode() || MODE_SLEEP == getMode());
	}

	/**
	 * Used by later startups in place of the full initialisation. On a pool thread just above
	 * minimum priority, it re-fires a page change for each Notification setup page and queues a
	 * start for each gateway found by checkGatewaysOf. If any gateway still has no IP, it queues
	 * an IP scan at priority 2.
	 */
	private void startGatewayInit() {
		BroadcastServiceManager.getInstance().init();
		ThreadPool.executeWithPriority(new NoOpTask() {
			public void run() {
				SetupPage2[] pages = DeviceStore.getInstance().getSetupsOfType(PageType2.Notification);
				for(SetupPage2 page : pages) {
					EventBus.fireSystemEvent(EventBus.EVENTTYPE_PAGECHANGE, page.getFileName());
				}
				checkGatewaysOf(BaseGateway2.class);
				// getUnresolvedGateways may read the ARP table and make DNS lookups, which is why
				// it runs here on the pool thread.
				if(getUnresolvedGateways().length > 0) {
					ThreadPool.executeWithPriority(new NoOpTask() {
						public void run() {
							NetworkManager.getInstance().updateConnectionState();
						}
					}, "Network IP Scan", 2);
				}
			}
		}, "Gateway Initialisation Process", ThreadPool.PRIORITY_MIN+1);
	}

	/**
	 * Turns screen on and off into SleepMode events with the values "false" and "true", which
	 * match the allowed values in getProperties. Wi-Fi state changes are passed on to
	 * NetworkManager.
	 */
	private void registerScreenReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		this._screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(Intent.ACTION_SCREEN_ON.equals(action)) {
					EventBus.fire(new Event("IRControlApplication", "SleepMode", "false"));
				} else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
					EventBus.fire(new Event("IRControlApplication", "SleepMode", "true"));
				} else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if(info != null) {
						if(info.isConnected()) {
							NetworkManager.getInstance().setConnected(true);
							// This scan only starts when ServiceInitTask found no network at
							// startup but has already loaded the configuration. It repeats
							// NetworkScanTask but always schedules the alarm. networkScanStarted
							// is not set here, so each reconnect while it stays false queues
							// another scan.
							if(!networkScanStarted && initialised) {
								ThreadPool.executeWithPriority(new NoOpTask() {
									@Override
									public void run() {
										DeviceStore.getInstance().refreshGateways(true);
										ScheduleManager.scheduleAlarm(getApplicationContext(), 0);
										DeviceStore.getInstance().markInitialized();
									}
								}, "NetworkScan", ThreadPool.PRIORITY_NORM);
							}
						} else {
							NetworkManager.getInstance().setConnected(false);
						}
					}
				}
			}
		};
		// Registered on the application context, and nothing in this class unregisters it, so it
		// stays active for the life of the process.
		getApplicationContext().registerReceiver(_screenReceiver, filter);
	}

	public static void enableFrogMode() {
		Log.logWarning("Switch to frog mode", LogCategory.APPLICATION);
		frogMode = true;
	}

	/**
	 * Runs forever on its own named thread and wakes every 30 s. Ticks while the screen is off are
	 * skipped completely. Each screen-on tick fires Refresh-30, and a tick that finds checksLeft
	 * at 0 also fires Refresh-500 and checks gateways and the thread pool. Starting from 10, the
	 * first heavy tick is the 11th screen-on tick (about 330 s); the counter then resets to 9, so
	 * later heavy ticks come every 10th screen-on tick (about 300 s).
	 */
	private void startRefreshService() {
		if(refreshTask != null) {
			return;
		}
		refreshTask = ThreadPool.newNamedTaskThread("Refresh Service");
		refreshTask.execute(new Runnable() {
			@Override
			public void run() {
				boolean resetRefresh = false;
				int checksLeft = 10;
				Log.log("Starting Refresh Thread", LogCategory.CORE);
				while(true) {
					try {
						// An interrupt or any other exception from sleep is ignored, and the loop
						// simply continues.
						Thread.sleep(30000);
					} catch (Exception e) {  }
					if(!isScreenOff()) {
						EventBus.fire(new Event("IRControlApplication", "Refresh-30", "refresh"));
						if (checksLeft == 0) {
							try {
								EventBus.fire(new Event("IRControlApplication", "Refresh-500", "refresh"));
								checkGateways();
								checkThreadPool();
							} catch (Exception e) {
								Log.logThrowable("Error while do refresh job", LogCategory.APPLICATION, e);
							}
							resetRefresh = true;
						} else {
							resetRefresh = false;
						}

						if (resetRefresh) {
							checksLeft = 9;
						} else {
							checksLeft--;
						}
					}
				}
			}
		});
	}

	/**
	 * Returns null when the key has never been stored. Needs getInstance to be set.
	 */
	public static String getSetting(String key) {
		IRControlApplication app = IRControlApplication.getInstance();
		SharedPreferences siteSettings = app.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		return siteSettings.getString(key, null);
	}

	public static void putSetting(String key, String value) {
		IRControlApplication app = IRControlApplication.getInstance();
		SharedPreferences siteSettings = app.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = siteSettings.edit();
		editor.putString(key, value);
		// commit writes to disk synchronously, so the caller waits for the write; its success flag
		// is ignored.
		editor.commit();
	}

	/**
	 * A path that already lies under external storage is returned unchanged. Any other path is
	 * resolved against the files directory and, if not found there, under its "int/" subfolder,
	 * whether or not that file exists. For example, "Pages.xml" becomes ".../files/Pages.xml" when
	 * that file exists, and ".../files/int/Pages.xml" otherwise. A null path returns null.
	 */
	public static String getFilePath(String path) {
		if(path == null) {
			return null;
		}
		if(path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
			return path;
		} else {
			String fullPath = getInstance().getApplicationContext().getFilesDir().getPath() + "/"+path;
			if (new File(fullPath).exists()) {
				return fullPath;
			} else {
				fullPath = getInstance().getApplicationContext().getFilesDir().getPath() + "/int/"+path;
			}
			return fullPath;
		}
	}

	private void initServices(boolean scheduleAlarm) {
		// If DeviceStore already holds gateways, the configuration is treated as loaded and
		// nothing is queued.
		if(DeviceStore.getInstance().getGateways().length > 0) {
			return;
		}
		BroadcastServiceManager.getInstance().init();

		// The XML loading runs on a pool thread; scheduleAlarm is passed through ServiceInitTask
		// to NetworkScanTask.
		ThreadPool.execute(new ServiceInitTask(this, scheduleAlarm), "Service Initialisation");

	}

	/**
	 * Runs in two phases on a pool thread. First it marks activated, connected gateways as
	 * connected and collects those that are not activated. After a 10 s wait, and only if the
	 * screen is on, it starts each collected gateway that is still inactive and refreshes its
	 * controls. The second isActivated check keeps a gateway that was started during the wait from
	 * being started twice.
	 */
	private void checkGateways() {
		ThreadPool.execute(new NoOpTask() {
			public void run() throws InterruptedException {
				Log.log("Check Gateway state", LogCategory.NETWORK);
				BaseGateway2[] gateways = DeviceStore.getInstance().getGateways();
				ArrayList<BaseGateway2> notInitialized = new ArrayList<BaseGateway2>();
				for(BaseGateway2 gateway : gateways) {
					if(gateway.isActivated() && gateway.isConnected()) {
						gateway.markConnected();
					}
					if(!gateway.isActivated()) {
						notInitialized.add(gateway);
					}
				}
				Thread.sleep(10000);
				if(!isScreenOff()) {
					for (BaseGateway2 g : notInitialized) {
						if (!g.isActivated()) {
							Log.log("Try to initialize Gateway " + g.getId(), LogCategory.NETWORK);
							g.start();
							DeviceStore.getInstance().refreshControlsFor(g);
						}
					}
				}
			}
		}, "Gateway Observer");
	}

	private void checkThreadPool() {
		Log.log("Check Thread Pool", LogCategory.THREADPOOL);
		// The pool is shrunk only when it has more than 30 threads; at exactly 30 it is left
		// alone.
		if(ThreadPool.getThreads().length > 30) {
			ThreadPool.shrink(10);
		}
	}

	public static void finishActivities() {
		// An exception from one activity is logged, so the rest are still finished; the list is
		// then emptied.
		for(Activity activity : activities) {
			try {
				activity.finish();
			} catch(Exception e) {
				Log.logThrowable("Error while finishing Activity", LogCategory.CORE, e);
			}
		}
		activities.clear();
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static PageView getCurrentMainActivity() {
		// The cast throws ClassCastException when the current activity is not a PageView, so call
		// this only while a PageView is in front.
		return (PageView) currentActivity;
	}

	public static Activity[] getActivities() {
		// Returns a snapshot array, so callers can iterate it while activities are added or
		// removed.
		return activities.toArray(new Activity[activities.size()]);
	}

	public static int getMode() {
		return MODE_MAINTENANCE;
	}

	/**
	 * Returns null for any path not listed in getDynamicProperties.
	 */
	public Object resolveSystemValue(DynamicProperty property) {
		// Accepts exactly the five paths published by getDynamicProperties. The dates use the
		// default locale's short and long formats, and "time" uses Android's DateUtils, which
		// follows the device's 12- or 24-hour setting.
		if("ip".equals(property.getPath())) {
			return NetworkManager.getInstance().getLocalIp();
		} else if("wlan#ssid".equals(property.getPath())) {
			return NetworkManager.getInstance().getSsid();
		} else if("date#short".equals(property.getPath())) {
			return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date());
		} else if("date#long".equals(property.getPath())) {
			return SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(new Date());
		} else if("time".equals(property.getPath())) {
			return android.text.format.DateUtils.formatDateTime(getInstance().getApplicationContext(),
															    new Date().getTime(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
		}
		return null;
	}

	public String getExtra(String key) {
		// Returns null for a key never passed to putExtra.
		return settings.get(key);
	}

	public void markPrivacyAccepted() {
		IRControlApplication app = IRControlApplication.getInstance();
		SharedPreferences siteSettings = app.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = siteSettings.edit();
		// This key must match the one read by isPrivacyAccepted.
		editor.putBoolean("privacyPolicyAccepted[0]", true);
		editor.commit();
	}

	/**
	 * Prompts only when write access is not yet granted, and asks for read and write together.
	 * Request code 0 is also used by requestLocationPermission, so the activity's result handler
	 * cannot tell the two requests apart by code. Any exception is logged, not thrown.
	 */
	public void requestStoragePermission(Activity activity) {
		try {
			int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE},
						0
				);
			}
		} catch (Exception e) {
			Log.logThrowable("Error while granting external data access", LogCategory.APPLICATION, e);
		}
	}

	/**
	 * Queues one minimum-priority pool task per gateway of the given type. HoldingTask carries the
	 * gateway, and each task starts it only if it is still not activated when the task runs.
	 */
	public void checkGatewaysOf(Class<? extends BaseGateway2> type) {
		BaseGateway2[] gw2 = DeviceStore.getInstance().getGatewaysOfType(type);
		for(final BaseGateway2 gateway : gw2) {
			ThreadPool.executeWithPriority(new HoldingTask<BaseGateway2>(gateway) {
				public void run() {
					if(!getValue().isActivated()) {
						Log.log("Try to initialize Gateway " + getValue().getId(), LogCategory.NETWORK);
						getValue().start();
					}
				}
			}, "Gateway Checker "+gateway.getId(), ThreadPool.PRIORITY_MIN);
		}
	}

	public void putExtra(String key, String value) {
		settings.put(key, value);
	}

	/**
	 * The wake lock and the Wi-Fi lock are taken and released as a pair. Enabling while already
	 * held, or disabling while not held, does nothing. If PowerManager is unavailable, neither
	 * lock is taken.
	 */
	public void setWakeLock(boolean enable) {
		if(enable && wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if(pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "IRControl");
				wakeLock.acquire();
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IRControl");
				wifiLock.acquire();
			}
		} else if(!enable && wakeLock != null) {
			wakeLock.release();
			wifiLock.release();
			wakeLock = null;
			wifiLock = null;
		}
	}

	/**
	 * Same pattern as requestStoragePermission: it prompts only if fine location is not granted,
	 * and uses the same request code 0.
	 */
	public void requestLocationPermission(Activity activity) {
		try {
			int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity,
						new String[]{
								Manifest.permission.ACCESS_FINE_LOCATION},
						0
				);
			}
		} catch (Exception e) {
			Log.logThrowable("Error while granting external data access", LogCategory.APPLICATION, e);
		}
	}

	public synchronized void startup(boolean doInit) {
		// Example: after a startup at t=0, a call at t=90000 ms returns here, while one at
		// t=130000 ms goes on. While started is false, which is the case after resetStartup, every
		// call goes on.
		if (started && lastStartTime != 0 && (new Date().getTime() - lastStartTime) < 120000) {
			return;
		}

		if(startupLock.tryLock()) {
			lastStartTime = new Date().getTime();
			try {
				if (!started) {
					started = true;
					// The app context and logger settings are set before anything else that might
					// log or use the context.
					MainActivity.setAppContext(getApplicationContext());
					Logger.loadSettings(this);
					LicenseChecker checker = new LicenseChecker();
					checker.reset();
					installCrashHandler();
					initServices(doInit);
					// Asks the widget service to refresh everything with the UPDATE_ALL action.
					Intent gwService = new Intent(getApplicationContext(), RemoteViewService.class);
					gwService.setAction("UPDATE_ALL");
					this.startService(gwService);
				} else {
					installCrashHandler();
					startGatewayInit();
				}
				CccReporter.reportStart();
				ServiceEntry entry = ServiceEntry.findByClass(RemoteViewService.class);
				// Starts the widget service again whenever its service entry exists but reports
				// itself as not activated.
				if(entry != null && !entry.isActivated()) {
					Intent gwService = new Intent(getApplicationContext(), RemoteViewService.class);
					gwService.setAction("UPDATE_ALL");
					this.startService(gwService);
				}

				// Callbacks are registered only once per started cycle; resetStartup clears them
				// so that the next full startup registers them again.
				if(activityCallbacks == null) {
					activityCallbacks = new Application.ActivityLifecycleCallbacks() {
						@Override
						public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
							IRControlApplication.activities.add(activity);
							IRControlApplication.currentActivity = activity;
							Log.log("onActivityCreated " + activity.getLocalClassName(), LogCategory.CORE);
						}

						@Override
						public void onActivityStarted(Activity activity) {
							Log.log("onActivityStarted "+activity.getLocalClassName(), LogCategory.CORE);
						}

						@Override
						public void onActivityResumed(Activity activity) {
							IRControlApplication.currentActivity = activity;
							inBackground = false;
							Log.log("onActivityResumed "+activity.getLocalClassName(), LogCategory.CORE);
						}

						@Override
						public void onActivityPaused(Activity activity) {
							Log.log("onActivityPaused "+activity.getLocalClassName(), LogCategory.CORE);
						}

						@Override
						public void onActivityStopped(Activity activity) {
							// This is an assignment, not an OR: stopping an activity that is not
							// the current one sets the flag back to false.
							inBackground = activity.equals(currentActivity);
							Log.log("onActivityStopped "+activity.getLocalClassName(), LogCategory.CORE);
						}

						@Override
						public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

						}

						@Override
						public void onActivityDestroyed(Activity activity) {
							IRControlApplication.activities.remove(activity);
							Log.log("onActivityDestroyed "+activity.getLocalClassName(), LogCategory.CORE);
						}
					};
					registerActivityLifecycleCallbacks(activityCallbacks);
				}
			} catch(Exception e) {
				// The exception is logged rather than thrown, and execution continues to the
				// unlock below.
				Log.logToFile("Error during startup process", LogCategory.APPLICATION, null);
			}
			startupLock.unlock();
		}
	}

	@Override
	public Property[] getProperties() {
		ArrayList<Property> props = new ArrayList<Property>();
		Property propRefresh = new Property(Property.PropertyOwner.System, "IRControl Application", "IRControlApplication", Property.PropertyType.String, "Refresh-30");
		propRefresh.addAllowedValue("refresh");
		props.add(propRefresh);
		Property propRefresh500 = new Property(Property.PropertyOwner.System, "IRControl Application", "IRControlApplication", Property.PropertyType.String, "Refresh-500");
		propRefresh500.addAllowedValue("refresh");
		props.add(propRefresh500);
		Property propSleepMode = new Property(Property.PropertyOwner.System, "IRControl Application", "IRControlApplication", Property.PropertyType.String, "SleepMode");
		propSleepMode.addAllowedValue("true");
		propSleepMode.addAllowedValue("false");
		props.add(propSleepMode);
		return props.toArray(new Property[props.size()]);
	}

	/**
	 * Finishes the calling activity, shuts the services down, finishes every tracked activity and
	 * clears started. It then launches MainActivity with CLEAR_TOP, whose startup runs the full
	 * initialisation again. A null activity is only logged.
	 */
	public void restartActivity(Activity activity) {
		if(activity != null) {
			activity.finish();
			shutdown();
			IRControlApplication.finishActivities();
			started = false;
			Intent intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		} else {
			Log.logToFile("No Activity found. Restart not possible", LogCategory.APPLICATION, null);
		}
	}

	/**
	 * Returns the GatewayDevice gateways whose IP could not be found. Without a network it only
	 * collects gateways with an empty current IP. With a network it loads the ARP table and, for
	 * each gateway without an IP, tries a MAC lookup and then DNS on its net name. Any IP found is
	 * set on the gateway, and the rest are returned.
	 */
	public GatewayDevice[] getUnresolvedGateways() {
		BaseGateway2[] mygateways = DeviceStore.getInstance().getGatewaysOfType(GatewayDevice.class);
		ArrayList<GatewayDevice> notResolved = new ArrayList<GatewayDevice>();
		if(!NetworkManager.getInstance().isNetworkAvailable()) {
			for(BaseGateway2 gw2 : mygateways) {
				if(gw2 instanceof GatewayDevice) {
					GatewayDevice gw = (GatewayDevice)gw2;
					if(StringUtils.isEmpty(gw.getCurrentIp())) {
						notResolved.add(gw);
					}
				}
			}
		} else {
			NetworkManager.getInstance().loadArpTable();
			for (BaseGateway2 gw2 : mygateways) {
				if(gw2 instanceof GatewayDevice) {
					GatewayDevice gw = (GatewayDevice)gw2;
					if (gw.getCurrentIp() == null) {
						String ip = NetworkManager.getInstance().lookupIp(gw.getConfiguredMac(), false);
						if (ip != null) {
							gw.setIp(ip);
						} else {
							if (!StringUtils.isEmpty(gw.getNetName())) {
								try {
									InetAddress address = InetAddress.getByName(gw.getNetName());
									// Only IPv4 results are used; an IPv6 address leaves ip null,
									// so the gateway is reported as unresolved.
									if (address instanceof Inet4Address) {
										ip = address.getHostAddress();
										gw.setIp(ip);
									}
								} catch (Exception e2) {
								}

							}

							if (ip == null) {
								notResolved.add(gw);
								Log.log("IP for gw " + gw.getId() + " not destroy, must determined in search process", LogCategory.NETWORK);
							}

						}
					}
				}
			}
		}
		return notResolved.toArray(new GatewayDevice[notResolved.size()]);
	}

	@Override
	public DynamicProperty[] getDynamicProperties() {
		ArrayList<DynamicProperty> props = new ArrayList<DynamicProperty>();
		props.add(new DynamicProperty(DynamicProperty.Source.System, getId(), "date#short"));
		props.add(new DynamicProperty(DynamicProperty.Source.System, getId(), "date#long"));
		props.add(new DynamicProperty(DynamicProperty.Source.System, getId(), "time"));
		props.add(new DynamicProperty(DynamicProperty.Source.System, getId(), "wlan#ssid"));
		props.add(new DynamicProperty(DynamicProperty.Source.System, getId(), "ip"));
		return props.toArray(new DynamicProperty[props.size()]);
	}

	@Override
	public String getTypeName() {
		return "IRControl Application";
	}

	public Date getInstallationDate() {
		// Loaded once from preferences and then cached; returns null while no positive
		// InstallationTime has been stored.
		if(installationDate == null) {
			SharedPreferences siteSettings = getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
			long time = siteSettings.getLong("InstallationTime", -1);
			if(time > 0) {
				installationDate = new Date(time);
			}
		}
		return installationDate;
	}

	public WifiManager getWifiManager() {
		return (WifiManager)getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public String getId() {
		return "IRControl";
	}

	@Override
	public String getName() {
		return "IRControl Application";
	}

	public boolean hasBackgroundSubsystems() {
		// Returns true as soon as any MyStromButton has a pressed macro set; ServiceInitTask then
		// holds the wake lock so that the device does not sleep.
		BaseGateway2[] gateways = DeviceStore.getInstance().getGatewaysOfType(MyStromButton.class);
		for (BaseGateway2 g : gateways) {
			MyStromButton b = (MyStromButton) g;
			if (!StringUtils.isEmpty(b.getPressedMacro()) || !StringUtils.isEmpty(b.getPressedMacro()) || !StringUtils.isEmpty(b.getPressedMacro())) {
				return true;
			}
		}
		return false;
	}

	public boolean isInitialised() {
		return initialised;
	}

	/** True from the moment the activity in front is stopped until an activity is resumed again. */
	public boolean isInBackground() {
		return inBackground;
	}

	public boolean isPrivacyAccepted() {
		IRControlApplication app = IRControlApplication.getInstance();
		SharedPreferences siteSettings = app.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		// Defaults to false until markPrivacyAccepted has stored the key.
		return siteSettings.getBoolean("privacyPolicyAccepted[0]", false);
	}

	/**
	 * Uses isInteractive on API 20 and above and isScreenOn on older versions. Without a
	 * PowerManager it reports the screen as on, so the refresh loop and gateway checks keep
	 * running.
	 */
	public boolean isScreenOff() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if(powerManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				if(!powerManager.isInteractive()) {
					return true;
				}
			} else {
				if(!powerManager.isScreenOn()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Wi-Fi drivers drop multicast packets unless a multicast lock is held. Each call creates a
	 * new lock and stores it in the field that releaseMulticastLock releases.
	 */
	public void acquireMulticastLock() {
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if(wm != null) {
			multicastLock = wm.createMulticastLock("IRControl");
			multicastLock.acquire();
		}
	}

	/**
	 * Names the main thread when it is called from it. It uses the stored install time if one
	 * exists; otherwise it takes the current time and saves it through SetupDataManager.
	 */
	public void initInstallationTime() {
		if(Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
			Thread.currentThread().setName("IRControl UI Main Thread");
		}
		SharedPreferences siteSettings = getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		long startTime = siteSettings.getLong("InstallationTime", -1);
		if(startTime > 0) {
			installationDate = new Date(startTime);
			Log.logVerbose("App installation "+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(installationDate), LogCategory.APPLICATION);
		} else {
			installationDate = new Date();
			SetupDataManager.getInstance().saveInstallationTime();
		}
	}

	/**
	 * Shuts down, rebuilds Pages.xml, queues every setup page as pending and runs startup(true).
	 * Because shutdown cleared started, the two-minute guard does not apply. It then blocks the
	 * calling thread, checking every 400 ms, until DeviceStore reports initialised or about 10 s
	 * have passed.
	 */
	public void restart() {
		Log.logVerbose("Restart IRControl System", LogCategory.APPLICATION);
		shutdown();
		PageBuilder builder = new PageBuilder("Pages.xml");
		builder.build((ScreenLayout)null, (RelativeLayout)null);
		SetupPage2[] setups = DeviceStore.getInstance().getSetups();
		for(SetupPage2 setup : setups) {
			SetupDataManager.addPendingPage(setup.getFileName());
		}
		getInstance().startup(true);
		long startTime = new Date().getTime();
		while(new Date().getTime()-startTime < 10000) {
			if(DeviceStore.getInstance().isInitialized()) {
				// Setting the start time to 0 makes the elapsed time huge, which ends the loop at
				// once.
				startTime = 0;
			} else {
				try {
					Thread.sleep(400);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Resets the stores, stops recording and the services, and closes dialogs. resetStartup runs
	 * last, so startup only does its full initialisation again after everything else has been torn
	 * down.
	 */
	public void shutdown() {
		DeviceStore.getInstance().reset();
		if(MacroRecorder.getInstance().isRecording()) {
			MacroRecorder.getInstance().stopRecording();
		}
		Intent rwService = new Intent(this, RemoteViewService.class);
		rwService.setAction("SHUTDOWN");
		// The shutdown request reaches the widget service as a SHUTDOWN action through
		// startService.
		startService(rwService);
		SetupDataManager.getInstance().reset();
		stopService(new Intent(this, ScheduleManager.class));
		DeviceInfo.reset();
		MulticastDnsService.getInstance().stop();
		SocketBroker.stopAll();
		BroadcastServiceManager.getInstance().reset();
		DialogActivity.dismissAll();
		getInstance().resetStartup();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Logger settings are loaded before the first log line. The receiver and refresh loop
		// start here rather than in startup, so they run even before startup is called.
		Logger.loadSettings(getApplicationContext());
		Log.logVerbose("Start IRControl Application", LogCategory.APPLICATION);
		registerScreenReceiver();
		startRefreshService();
	}

	public void resetStartup() {
		started = false;
		unregisterActivityLifecycleCallbacks(activityCallbacks);
		activityCallbacks = null;
	}

	public void releaseMulticastLock() {
		// Does nothing when no lock is held, so repeated calls are harmless.
		if(multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}
	}
}
