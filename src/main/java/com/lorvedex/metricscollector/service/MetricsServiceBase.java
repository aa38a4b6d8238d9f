/*
 * Runs one metrics recording session inside an Android service, for a target package set
 * beforehand by binding, a start intent, or a desktop socket command. startRecording creates a
 * timestamped output directory and reads the collection preferences, opens a socket to a local
 * native backend when frame data is wanted, and starts a capture thread for each enabled metric.
 * Each counted capture thread gets its own WaitObject and reports to one StopRecordingThread,
 * which is told how many metric streams to expect. Stopping goes through onUnbind, which uses
 * metricsYetStopped so the stop work runs once per session, then wakes the stop thread and
 * releases the wake lock. DAEMON_MODE and DESKTOP_MODE decide whether output goes to files on the
 * device and whether the overlay and foreground notification appear.
 */
package com.lorvedex.metricscollector.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.SplashScreen;
import com.lorvedex.metricscollector.asynctasks.UpdateTimeUsedDuringRecordingTask;
import com.lorvedex.metricscollector.broadcastreceivers.CollectMetricsReceiver;
import com.lorvedex.metricscollector.interfaces.FpsDataListener;
import com.lorvedex.metricscollector.interfaces.ICommandsSentListener;
import com.lorvedex.metricscollector.interfaces.IStopRecordingListener;
import com.lorvedex.metricscollector.interfaces.ITraceSupportedListener;
import com.lorvedex.metricscollector.interfaces.SummaryWriterListener;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.protobuf.DatasetPBMessage;
import com.lorvedex.metricscollector.protobuf.DiscoveryPBMessage;
import com.lorvedex.metricscollector.threads.AccessEventCapThread;
import com.lorvedex.metricscollector.threads.BatteryCaptureThread;
import com.lorvedex.metricscollector.threads.BatteryInfoThread;
import com.lorvedex.metricscollector.threads.CPUInfoThread;
import com.lorvedex.metricscollector.threads.CheckForegroundAppThread;
import com.lorvedex.metricscollector.threads.CheckFreeMinutesOverThread;
import com.lorvedex.metricscollector.threads.FPSCaptureThreadAlternate;
import com.lorvedex.metricscollector.threads.ImgGPUUtilThread;
import com.lorvedex.metricscollector.threads.MaliGPUUtilThread;
import com.lorvedex.metricscollector.threads.MaliHWCPipeThread;
import com.lorvedex.metricscollector.threads.MarkersCaptureThread;
import com.lorvedex.metricscollector.threads.MemUsageThread;
import com.lorvedex.metricscollector.threads.NetworkUsageThread;
import com.lorvedex.metricscollector.threads.NewCPUUsageThread;
import com.lorvedex.metricscollector.threads.NvidiaGPUUtilThread;
import com.lorvedex.metricscollector.threads.PowerCaptureThread;
import com.lorvedex.metricscollector.threads.PowerCaptureThreadN;
import com.lorvedex.metricscollector.threads.QcomGPUUtilThread;
import com.lorvedex.metricscollector.threads.SamsungGPUUtilThread;
import com.lorvedex.metricscollector.threads.SocketThread;
import com.lorvedex.metricscollector.threads.StartLogcatThread;
import com.lorvedex.metricscollector.threads.StopRecordingThread;
import com.lorvedex.metricscollector.threads.TouchEventThread;
import com.lorvedex.metricscollector.utils.CpuStateMonitor;
import com.lorvedex.metricscollector.utils.CustomizeLogger;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.GBOverlay;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.PlayAccountUtil;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.ServiceParams;
import com.lorvedex.metricscollector.utils.WaitObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * ===============================================================================
 *                        The Core Background Services
 * ===============================================================================
 */
@SuppressLint("SimpleDateFormat")
public abstract class MetricsServiceBase extends Service implements FpsDataListener,  ICommandsSentListener, 
																			IStopRecordingListener, ITraceSupportedListener
{
	/** ################## All the variables ################## */

	private boolean DAEMON_MODE = false;
	/**
	 * Set while a desktop socket session is active. With DAEMON_MODE (set by a start intent), it
	 * turns off the overlay, the notification and the stop toast; desktop mode also skips the
	 * device directory and output files and sends the discovery message through socketThread.
	 */
	private boolean DESKTOP_MODE = false;

	// Protobuf Buffer
	private DataOutputStream 		mFPSFile;
	/**
	 * The jank stream and the FPS stream above it are opened together in openFPSFile, only when
	 * FPS collection is on and not in desktop mode; otherwise they stay as they were and are still
	 * handed to the FPS thread.
	 */
	private DataOutputStream 		mJanksFile;
	/**
	 * The touch and accessibility streams are opened in openTouchEventFile only when touch
	 * collection is on and not in desktop mode.
	 */
	private DataOutputStream 		mTouchFile;
	private DataOutputStream 		mAccessFile;

	/**
	 * Per-recording directory built in init; desktop mode never assigns it, so there it keeps its
	 * earlier value, null on a first run.
	 */
	protected File 	mBaseDir;
	public static final String LOG_TAG			= "GBSERVICE";

	/**
	 * Loop flag for ConnectTask: reset to false before each connection run and set to true only
	 * after the socket connects and, on newer SDKs, the daemon handshake finishes.
	 */
	private boolean mConnectedBackEnd 			= false;
	/**
	 * Recomputed at each startRecording as SDK > 20; it decides whether the current activity is
	 * sent to the backend and whether the foreground checker runs.
	 */
	protected boolean androidLollipop 			= false;

	/**
	 * Same SDK > 20 test as androidLollipop, read by ConnectTask on its own thread to decide
	 * whether to do the daemon handshake.
	 */
	private boolean androidLollipopOrGreater 			= false;
	/**
	 * True only on SDK 23 exactly, unlike the other version flags, which are lower bounds.
	 */
	protected boolean androidM 					= false;
	/**
	 * Cached under SAMSUNGSTDSYSFS in the GPUinfo preferences; init loads the cached value only on
	 * SDK 23 or lower, and startRecording probes it again on newer Samsung devices once connected.
	 */
	private boolean samsungStdSysfsAvailable    = false;

	private ActivityManager			mActManager;
	/**
	 * Created only by the START_DESKTOP intent and cleared by stopSocketThread, so outside desktop
	 * mode every capture thread receives null from getSocketThread.
	 */
	private SocketThread			socketThread;
	/**
	 * Connection to the local backend on port 16116, replaced by ConnectTask after each failed
	 * attempt and shared with the FPS, touch, logcat, foreground-check and stop threads.
	 */
	private Socket					mHelpSocket;


	// Threads wait object - each should be configured with thier own.
	private WaitObject				mStopRecordingWaitObject;
	/**
	 * Each WaitObject here is created anew by its start helper and handed both to the capture
	 * thread and to stopRecordThread. The GPU one is reassigned by every GPU branch that runs, so
	 * when several vendor checks match, the last setGPUWaitObject call wins.
	 */
	private WaitObject				mGpuWaitObject;
	private WaitObject				mHwcWaitObject;
	private WaitObject				mMemUsageWaitObject;
	private WaitObject				mBatWaitObject;
	private WaitObject				mPowWaitObject;
	private WaitObject				mCpuUsageWaitObject;
	private WaitObject				mMarkersWaitObject;
	private WaitObject				mNetworkStatsWaitObject;
	private WaitObject				mCheckFGAppWaitObject;
	private WaitObject				mAccessEventsWaitObject;
	private WaitObject				mCheckTimeWaitObject;
	private WaitObject				mCpuFrequencyWaitObject;
	/**
	 * One-count latch made fresh in each startRecording; startThread counts it down, releasing the
	 * wait after the Imagination GPU thread starts.
	 */
	private CountDownLatch 			mStopThreadLatch;
	/**
	 * traceSupported counts this down after storing its flag.
	 */
	private CountDownLatch 			mTraceCountdownLatch;
	/**
	 * Counted down by commandsSent.
	 */
	private CountDownLatch			mActLatch;

	private PackageManager 			mPackageManager;
	private Resources 				mResources;
	/**
	 * Built only by initCPUStates when CPU state collection is on; stopRecordThread gets it early
	 * (possibly null) and again after initCPUStates.
	 */
	private CpuStateMonitor			mCPUStateMonitor;

	// Parameters checks
	private boolean 				mTraceSupported;

	/**
	 * Key in the default shared preferences that incrementTimesPlayed raises by one at each
	 * completed stop.
	 */
	public static final String TIMES_RECORDED= "times_recorded";

	// GPU details
	private String mRenderer;
	/**
	 * Vendor, and the renderer on the line above, come from the GPUinfo preferences in init. A
	 * null vendor skips all GPU utilization threads and leaves the GPU fields out of the discovery
	 * message.
	 */
	private String mVendor;

	/**
	 * Partial wake lock created at each startRecording and released in onUnbind only if still
	 * held.
	 */
	private PowerManager.WakeLock wakeLock;

	/* Global Data */
	private SummaryWriterListener mSummaryWriterListener;


	/**
	 * Read from preferences in getPreferences and MD5-hashed with PlayAccountUtil before it
	 * reaches the stop thread and the dataset message.
	 */
	protected String datasetName;


	/**
	 * Timestamp folder name from init, passed to the stop thread as the log name.
	 */
	private String mCurrentLogName;

	/**
	 * Returns null unless a desktop session created the socket thread.
	 */
	public SocketThread getSocketThread()
	{
		return this.socketThread;
	}

	/* Service Binder */
	private final IBinder mBinder 				= new LocalBinder(); 					// Binder given to clients

	/** Communication with Activities. Provide Service instance to Activity clients. */
	public class LocalBinder extends Binder  
	{
		/**
		 * Hands bound clients the running service itself, so an activity can call startRecording,
		 * addSummaryWriterListener and the other public methods directly.
		 */
		public MetricsServiceBase getService() 
		{
			return MetricsServiceBase.this; // Return this instance so clients can call public methods
		}
	}

	/** ################## All the preferences ################## */
	protected boolean mCollectCpuStates;
	/**
	 * Each collection flag is reloaded from the default preferences at every startRecording
	 * through init and getPreferences, so a change takes effect at the next recording.
	 */
	protected boolean mCollectCpuUsage;
	protected boolean mCollectCpuInfo;
	protected boolean mCollectInstPower;
	protected boolean mCollectGpuUsage;
	protected boolean mCollectDiscoveryMsg;
	protected boolean mCollectBatStats;											// Should we collect battery stats
	protected boolean mCollectBatteryDrain;
	/**
	 * CPU usage and CPU frequency share one NewCPUUsageThread; it starts if either flag is on.
	 */
	protected boolean mCollectCpuFrequency;
	protected boolean mCollectBatteryInfo;
	protected boolean mCollectMemUsage;
	protected boolean mCollectTouchEvents;
	protected boolean mCollectNetworkStats;
	protected boolean mLogChargingState;
	protected boolean mTakeScreenShots;
	/**
	 * Also one of the two flags, with screenshots, that makes startRecording connect to the
	 * backend.
	 */
	protected boolean mEnableFpsCollection;

	protected boolean mEnableThreadsCollection;
	protected boolean mEnableSelfProfile;
	protected boolean mEnableTotalCpu;
	protected boolean mEnableCaptureLogcat;
	protected boolean mEnableDebugLog;

	/**
	 * Passed to the FPS thread with setEnableJanks.
	 */
	protected boolean mEnableJanksCollection;
	/** Whether the option of UI analysis is enabled */
	protected boolean mStopProfiling;


	/**
	 * When on, a markers thread starts first and the overlay is given that thread.
	 */
	protected boolean mEnableMarkersCollection;

	// SharedPreferences
	protected SharedPreferences mSharedPrefs;
	/**
	 * Must be set before startRecording (by onBind, LaunchAndConnectToApp, onStartCommand or a
	 * socket message), because init builds the directory path from it and every package-aware
	 * thread receives it.
	 */
	protected String mPackageName;
	/**
	 * Defaults to the dataset name when no play_account preference exists; written unhashed into
	 * the dataset message.
	 */
	protected String playAccount;

	/**
	 * Set from the bind extras or to 0 in daemon and socket starts, then passed to the stop
	 * thread.
	 */
	private int mUserID;

	/**
	 * Forwarded unchanged to the stop thread.
	 */
	protected boolean strictTestingChecksEnabled;

	/** Parameters */
	protected Integer mFpsInterval;
	/**
	 * Dump interval, activity poll delay and buffer size are handed to the FPS capture thread's
	 * constructor in that order.
	 */
	protected int dumpInterval;
	/** Interval waiting after switching to a new activity to build Actitivy Manager */
	protected int actPollDelay;
	/**
	 * Read as an int preference, unlike the string-stored FPS interval and overlay position.
	 */
	protected int dumpBufferSize;

	/**
	 * Replaced by a new GBOverlay each time getPreferences runs, so only the instance from the
	 * latest recording is started and stopped.
	 */
	protected GBOverlay gbOverlay;
	protected boolean mEnableFpsOverlay;
	/**
	 * Stored as a string preference and parsed with Integer.valueOf in getPreferences.
	 */
	protected int fpsOverlayPos;

	/** ######### Initializes all the local vars ########## */
	private void init()
	{				
		// GPU vendor and renderer are read from a separate private GPUinfo preferences file, not
		// the default preferences.
		SharedPreferences mSharedPref = getSharedPreferences("GPUinfo", Context.MODE_PRIVATE);
		this.mVendor = mSharedPref.getString("VENDOR", null);
		this.mRenderer = mSharedPref.getString("RENDERER", null);
		// On SDK 24 and up the cached Samsung flag is not read here; the field keeps its value
		// until startRecording probes again.
		if (android.os.Build.VERSION.SDK_INT <= 23) {
			samsungStdSysfsAvailable = mSharedPref.getBoolean("SAMSUNGSTDSYSFS", false);
		}
		
		// Desktop mode writes nothing under /sdcard, so no directory, .nomedia file or RECORDING
		// marker is created.
		if (!DESKTOP_MODE) {
			// Obtain data structure where things will be stored.
			String dirFormat = "yyyyMMdd_HHmmss_SSS";
			File mExternalStorage = new File("/sdcard/");

			String lorvedexLocation = "lorvedex";
			String communityData = "community_data";

			String packageDirectory = mPackageName + "/";

			// The pattern yyyyMMdd_HHmmss_SSS gives eight date digits, an underscore, six time
			// digits, an underscore and three millisecond digits; the locale is fixed so the
			// folder name does not change with the device locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat(dirFormat, Locale.UK);
						
			// The directory name is the start time to the millisecond, giving each recording its
			// own folder under /sdcard/lorvedex/community_data/<package>/. mPackageName must be
			// set first, because a null name becomes the folder "null".
			mCurrentLogName = dateFormat.format(new Date());

			mBaseDir = new File(mExternalStorage.getAbsolutePath() + "/" + lorvedexLocation +
													"/" + communityData +  "/" + packageDirectory + mCurrentLogName);

			// The mkdirs result is not checked; a failure shows up later when files under mBaseDir
			// cannot be opened.
			mBaseDir.mkdirs();
			hideFolderAsMedia();
			// Empty RECORDING marker file in the new directory; an IOException is only printed.
			File recFile = new File(mBaseDir, "RECORDING");
			try {
				recFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		mActManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mPackageManager = getPackageManager();
		mResources = getResources();

	    // Preferences are read last, but before openFPSFile and openTouchEventFile, which depend
	    // on both mBaseDir and the flags loaded here.
	    getPreferences();
	}

	/**
	 * Loads every collection flag and parameter from the default shared preferences, then builds a
	 * new overlay with the overlay settings.
	 */
	protected void getPreferences()
	{
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mCollectCpuStates = mSharedPrefs.getBoolean("enable_cpu_states", false);
		mCollectCpuUsage = mSharedPrefs.getBoolean("enable_cpu_usage", true);
		mCollectCpuInfo = mSharedPrefs.getBoolean("enable_cpu_info", true);
		mCollectCpuFrequency = mSharedPrefs.getBoolean("enable_cpu_frequency", true);
		mCollectGpuUsage = mSharedPrefs.getBoolean("enable_gpu_usage", true);
		mCollectDiscoveryMsg = mSharedPrefs.getBoolean("enable_discovery_message", true);
		mEnableFpsCollection = mSharedPrefs.getBoolean("enable_fps_collection", true);
		mCollectBatteryDrain = mSharedPrefs.getBoolean("enable_battery_level", true);
		// Battery stats default to on only when no battery capacity is stored: a capacity of 0 or
		// a missing key gives true, while 3000 gives false unless the enable flag is set
		// explicitly.
		mCollectBatStats = mSharedPrefs.getBoolean("enable_battery_stats", 
				mSharedPrefs.getInt("battery_capacity", 0) == 0);
		mCollectInstPower = mSharedPrefs.getBoolean("enable_inst_power", true);
		mCollectBatteryInfo = mSharedPrefs.getBoolean("enable_battery_info", true);
		mCollectMemUsage = mSharedPrefs.getBoolean("enable_mem_usage", true);
		mCollectTouchEvents = mSharedPrefs.getBoolean("enable_touch_usage", false);
		mLogChargingState = mSharedPrefs.getBoolean("isCharging", true);
		mTakeScreenShots = mSharedPrefs.getBoolean("enable_framebuffer_capture", true);
		mStopProfiling = mSharedPrefs.getBoolean("enable_ui_analysis", false);

		// Above SDK 28, network stats are off whatever the preference says.
		if (android.os.Build.VERSION.SDK_INT > 28) {
			mCollectNetworkStats = false;
		} else {
			mCollectNetworkStats = mSharedPrefs.getBoolean("enable_networkstats_capture", true);
		}

		mEnableJanksCollection = mSharedPrefs.getBoolean("enable_janks_capture", false);
		mEnableThreadsCollection = mSharedPrefs.getBoolean("enable_threads_capture", false);
		mEnableSelfProfile = mSharedPrefs.getBoolean("enable_profile_self", false);
		mEnableMarkersCollection = mSharedPrefs.getBoolean("enable_markers_capture", false);
		mEnableTotalCpu = mSharedPrefs.getBoolean("enable_total_cpu", false);
		mEnableCaptureLogcat = mSharedPrefs.getBoolean("enable_logcat_capture", false);
		mEnableDebugLog = mSharedPrefs.getBoolean("enable_debug_log", false);

		// Parameters
		mFpsInterval = Integer.valueOf(mSharedPrefs.getString("socket_comm_delay", String.valueOf(7)));
		dumpInterval = mSharedPrefs.getInt("dump_interval", 1000);
		actPollDelay = mSharedPrefs.getInt("act_poll_delay", 1800);
		dumpBufferSize = mSharedPrefs.getInt("dump_buffersize", 256);
		datasetName = mSharedPrefs.getString("dataset_name", "PlayStore");
		// The playAccount default uses the datasetName just read, so this line must stay after it.
		playAccount = mSharedPrefs.getString("play_account", datasetName);

		// Internal Use
		strictTestingChecksEnabled = mSharedPrefs.getBoolean("enable_testing_checks", false);

		mEnableFpsOverlay = mSharedPrefs.getBoolean("enable_fps_overlay", true);
		fpsOverlayPos = Integer.valueOf(mSharedPrefs.getString("fps_overlay_pos", "0"));

        // The overlay is built here from the overlay preferences, so it is rebuilt at every
        // recording.
        gbOverlay = new GBOverlay(this, mEnableFpsOverlay, fpsOverlayPos);
	}

	/**
	 * Starts one recording session: wake lock, directory and preferences, output files, the
	 * backend connection, then one thread per enabled metric, each wired to a single
	 * StopRecordingThread. The stop thread starts last, once it knows numOfMetricsToWrite and all
	 * its wait objects.
	 */
	public void startRecording() {

		// The version flags are recomputed per call; androidNougat means SDK > 23 and selects
		// PowerCaptureThreadN and the Samsung GPU probe.
		androidLollipop = Build.VERSION.SDK_INT > 20;
		this.androidM = Build.VERSION.SDK_INT == 23;
		androidNougat = Build.VERSION.SDK_INT > 23;
		androidLollipopOrGreater = Build.VERSION.SDK_INT > 20;

		// Acquire unique WakeLock.
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock has no timeout and is held until onUnbind releases it.
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GBWakeLock");
		wakeLock.acquire();


		// init must run before the file openers, because they need mBaseDir and the freshly loaded
		// collection flags.
		init();
		openFPSFile();
		openTouchEventFile();

		// Marks the session as recording; onUnbind and the handler's stop message act only while
		// this is false.
		metricsYetStopped.set(false);
		mStopThreadLatch = new CountDownLatch(1);

		// Discovery details are written right after setup, before any capture thread starts.
		if (mCollectDiscoveryMsg)
			writeDeviceDetails();

		/** Start Thread that will record all metrics and write
		 *  to a protocol buffer at the end of recording */
		mStopRecordingWaitObject = new WaitObject();
		// The running condition stays true until onUnbind clears it; the overlay, the foreground
		// checker and the free-minutes thread also get this object.
		mStopRecordingWaitObject.setRunningCond(true);
		StopRecordingThread stopRecordThread = new StopRecordingThread();
		stopRecordThread.setStopRecordingWaitObject(mStopRecordingWaitObject);
		stopRecordThread.setBaseDir(mBaseDir);
		// Here mCPUStateMonitor may still be null or left from a previous recording; it is set
		// again after initCPUStates when CPU states are collected.
		stopRecordThread.setCPUStateMonitor(mCPUStateMonitor);
		stopRecordThread.setContext(getApplicationContext());
		stopRecordThread.setSocketThread(socketThread);
		stopRecordThread.setEnableBatStats(mCollectBatStats);

		// Without screenshots or FPS no connection is tried, which also turns off logcat capture,
		// screenshots, FPS capture and the Samsung probe.
		boolean connected = false;

		if(mTakeScreenShots || mEnableFpsCollection)
		{ // We can obtain the fps via framebuffer dump or sfdump.

			// connectBackEnd returns true unless interrupted, including when its 3 s wait ends
			// with ConnectTask still retrying, so mHelpSocket may not yet be connected.
			connected = connectBackEnd();

			if(connected)
			{
				stopRecordThread.setNativeSocket(mHelpSocket);
			}
		}

		// The Samsung probe runs only with a backend connection, on SDK > 23, when the lower-cased
		// manufacturer contains samsung; the result is saved under SAMSUNGSTDSYSFS.
		if (connected && this.androidNougat && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            samsungStdSysfsAvailable = SamsungGPUUtilThread.isSamsungStdSysfsAvailable();

            SharedPreferences pref = getSharedPreferences("GPUinfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("SAMSUNGSTDSYSFS", samsungStdSysfsAvailable);
            editor.apply();

            Log.i("GBDebug", "Samsung Gpu Sysfs available in metricsservice - " + samsungStdSysfsAvailable);
        }

		// Counts only threads registered with setMetricsWrittenListener on the stop thread; CPU
		// info, battery info and the accessibility thread are not counted. With FPS, battery drain
		// and CPU usage on and the rest off, the count is 3.
		int numOfMetricsToWrite = 0;
		MarkersCaptureThread markersCaptureThread;
		if(mEnableMarkersCollection){
			// The markers thread is started before anything else is counted so the overlay can be
			// given it.
			markersCaptureThread = startMarkersCapture();
			markersCaptureThread.setMetricsWrittenListener(stopRecordThread);
			markersCaptureThread.start();

			stopRecordThread.setmMarkersWaitObject(mMarkersWaitObject);

			numOfMetricsToWrite++;
			gbOverlay.setMarkersEnabled(mEnableMarkersCollection);
			gbOverlay.setMarkersCaptureThread(markersCaptureThread);
		}

		// Only an interactive session shows the overlay and a foreground notification; the overlay
		// gets the handler and the stop wait object.
		if(!DAEMON_MODE && !DESKTOP_MODE)
		{
			gbOverlay.setStopRecordingWaitObject(mStopRecordingWaitObject);
			gbOverlay.setHandler(handler);
			gbOverlay.start();
            NotificationCompat.Builder mBuilder;
            // From SDK 26 a notification needs a channel; its sound is cleared so the ongoing
            // notification is silent.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "lorvedex";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Metrics Service",
                        NotificationManager.IMPORTANCE_DEFAULT);

                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				channel.setSound(null, null);

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

                mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            } else {
                mBuilder = new NotificationCompat.Builder(this);
            }

            // The ongoing notification keeps the service in the foreground until onUnbind calls
            // stopForeground.
            startForeground(1337, mBuilder.setOngoing(true).setContentTitle("service").setSmallIcon(R.drawable.icon).build());
        }

		/** Capture Logcat if needed */
		if(connected && mEnableCaptureLogcat)
			startLogcatCapture();

		/** Capture Framebuffers if needed */
		if(connected && mTakeScreenShots)			
			startScreenShots();

		/** Capture FPS if needed */
		if(connected && mEnableFpsCollection)
		{
			// Before Lollipop the current activity is sent to the back-end first.
			if(!this.androidLollipop) {
				sendCurrentActivity();

			}

			// One FPS thread writes both swap timestamps and janks to the streams from openFPSFile
			// over the backend socket.
			FPSCaptureThreadAlternate fpsThreadNew = new FPSCaptureThreadAlternate(mHelpSocket, mFPSFile, mJanksFile, dumpInterval, actPollDelay, dumpBufferSize);

			fpsThreadNew.setMetricsWrittenListener(stopRecordThread);
			Log.i("GBDebug", "Recording for package - " + mPackageName);

			fpsThreadNew.setPackageName(mPackageName);
			fpsThreadNew.setActivityManager(mActManager);
			fpsThreadNew.addFpsDataListener(gbOverlay.getFPSDataListener());
			// This service registers as a listener but its fpsUpdated does nothing; the overlay
			// listener added above shows the values.
			fpsThreadNew.addFpsDataListener(this);
			fpsThreadNew.setEnableJanks(mEnableJanksCollection);
			fpsThreadNew.setSocketThread(getSocketThread());
			fpsThreadNew.setEnableBatStats(mCollectBatStats);
			fpsThreadNew.start();

			numOfMetricsToWrite++;
		}

		// This amounts to pre-Lollipop or UI analysis on; the foreground checker is not counted in
		// numOfMetricsToWrite.
		if(!this.androidLollipop || (this.androidLollipop && mStopProfiling)){
			checkingForegroudApp();
			stopRecordThread.setFGAppWaitObject(mCheckFGAppWaitObject);
		}

		if(mCollectBatteryDrain)
		{ // Add recording of battery information to be written with MetricsRecording

			// The battery interval comes from the battery_interval string preference, defaulting
			// to 30.
			BatteryCaptureThread batteryThread = startBatteryCapture();
			batteryThread.setMetricsWrittenListener(stopRecordThread);
			batteryThread.start();
			stopRecordThread.setBatWaitObject(mBatWaitObject);
			numOfMetricsToWrite++;
		}

		if(mCollectInstPower)
		{
			// Both power thread types share mPowWaitObject, and only one of them starts.
			if (this.androidNougat) {
				PowerCaptureThreadN powerCaptureThread = startPowerCaptureN();
				powerCaptureThread.setMetricsWrittenListener(stopRecordThread);
				powerCaptureThread.setContext(getApplicationContext());
				powerCaptureThread.start();
				stopRecordThread.setPowWaitObject(mPowWaitObject);
				numOfMetricsToWrite++;
			} else {
				// add recording of instantaneous power to be written with MetricsRecording
				PowerCaptureThread powerCaptureThread = startPowerCapture();
				powerCaptureThread.setMetricsWrittenListener(stopRecordThread);
				powerCaptureThread.start();
				stopRecordThread.setPowWaitObject(mPowWaitObject);
				numOfMetricsToWrite++;
			}
		}

		if(this.mCollectCpuUsage || this.mCollectCpuFrequency)
		{ // Add recording of cpu usage and frequency to be written with MetricsRecording
			// A single thread covers CPU usage and frequency, using the CPUinfo preferences and
			// the thread, self and total options.
			NewCPUUsageThread cpuUsageThread = startCPUUsageCapture();
			stopRecordThread.setCPUUsageWaitObject(mCpuUsageWaitObject);
			cpuUsageThread.setMetricsWrittenListener(stopRecordThread);
			
			cpuUsageThread.start();
			numOfMetricsToWrite++;
		}

		if(mCollectCpuInfo)
		{ // Add recording of cpu information
			// CPU info runs without a wait object and is not counted, so the stop thread does not
			// wait for it.
			CPUInfoThread cpuInfoThread = startCPUInfoCapture();
			cpuInfoThread.start();

		}

		if(mCollectTouchEvents)		
		{ // Add recording of touch events techniques
			// The touch thread is counted once; the accessibility thread below is passed to the
			// stop thread directly instead.
			TouchEventThread touchEventThread = new TouchEventThread(mHelpSocket,mTouchFile);
			touchEventThread.setMetricsWrittenListener(stopRecordThread);
			touchEventThread.setWindowManager((WindowManager) getSystemService(Context.WINDOW_SERVICE));
			touchEventThread.setContext(getApplicationContext());
			touchEventThread.start();

			numOfMetricsToWrite++;

			if(!DESKTOP_MODE)
			{ // The accessibility service hands its events to this thread until the stop thread interrupts it
				AccessEventCapThread accessEventCapThread = new AccessEventCapThread(mAccessFile);
				// The accessibility service is given the thread through a static setter, so only
				// one capture thread can receive its events at a time.
				MyAccessibilityService.setAccessThread(accessEventCapThread);
				stopRecordThread.setAccessEventCapThread(accessEventCapThread);
				accessEventCapThread.start();
			}
		}

		if(this.mCollectMemUsage)
		{ // Add recording of memory usage information to be written with MetricsRecording
			MemUsageThread memUsageThread = startMemUsageCapture();
			memUsageThread.setMetricsWrittenListener(stopRecordThread);
			memUsageThread.start();
			stopRecordThread.setMemUsageWaitObject(mMemUsageWaitObject);
			numOfMetricsToWrite++;
		}

		if(mCollectBatteryInfo)
		{ // Get device battery information for analysis - charging, capacity, percentage, etc
			BatteryInfoThread batteryInfoThread = startBatteryInfoCapture();
			batteryInfoThread.start();
		}

		if(mCollectCpuStates)
		{ // Start capturing CPU states
			// Baseline offsets are taken now, so the states reported at stop cover only this
			// recording.
			initCPUStates();
			stopRecordThread.setCPUStateMonitor(mCPUStateMonitor);
		}

		if(mCollectNetworkStats)
		{
			// Only reached at SDK 28 or lower, because getPreferences forces this flag off above
			// that.
			NetworkUsageThread netUsageThread = startNetworkUsageCapture();
			netUsageThread.setMetricsWrittenListener(stopRecordThread);

			netUsageThread.start();
			stopRecordThread.setmNetworkStatsWaitObject(mNetworkStatsWaitObject);			
			numOfMetricsToWrite++;
		}


		// GPU collection needs a known vendor from the GPUinfo preferences; the renderer string is
		// then used in the Qualcomm and Mali tests.
		if(mCollectGpuUsage && mVendor != null)
		{
			// For example, a vendor containing Qualcomm with a renderer containing Adreno gives
			// true; a Qualcomm vendor with any other renderer gives false.
			boolean isRenderQualcomm = (mVendor.contains("Qualcomm") && mRenderer.contains("Adreno")) ? true:false;

			// Start collecting GPU utilization through Samsung Specific method if available
			if (samsungStdSysfsAvailable && !isRenderQualcomm) {
				SamsungGPUUtilThread gpuThread = startGPUUtilizationSamsungStd();
				gpuThread.setMetricsWrittenListener(stopRecordThread);
				gpuThread.start();
				stopRecordThread.setGPUWaitObject(mGpuWaitObject);
				numOfMetricsToWrite++;
			} else {
				// Start collecting GPU utilization for Qualcomm Devices
				if (isRenderQualcomm) {
					QcomGPUUtilThread gpuThread = startGPUUtilizationQcom();
					gpuThread.setMetricsWrittenListener(stopRecordThread);
					gpuThread.start();
					stopRecordThread.setGPUWaitObject(mGpuWaitObject);
					numOfMetricsToWrite++;
				}

				// Start collecting GPU utilization for Imagination Devices
				if (mVendor.contains("Imagination")){
					ImgGPUUtilThread gpuThread = startGPUUtilizationImg();
					gpuThread.setMetricsWrittenListener(stopRecordThread);
					// The Imagination thread gets this service as its listener; its startThread
					// callback releases the latch awaited below.
					gpuThread.setStopRecThreadListener(this);
					gpuThread.start();
					stopRecordThread.setGPUWaitObject(mGpuWaitObject);
					numOfMetricsToWrite++;

					// Waiting for the thread started.
					try 
					{
						// Blocks with no timeout until startThread counts the latch down; an
						// interrupt just ends the wait.
						mStopThreadLatch.await();
					}
					catch (InterruptedException e)
					{
					}
				}

				// Start collecting GPU utilization for Mali Devices
				if(this.mVendor.contains("ARM") && mRenderer.contains("Mali"))
				{
					MaliHWCPipeThread gpuThread = startGPUUtilizationHwc();
					// The max-frequency JSON comes from an asset and is null if it cannot be read
					// or parsed.
					gpuThread.setMaxGpuFreqJson(getGPUMaxFrequencies());
					gpuThread.setMetricsWrittenListener(stopRecordThread);

					gpuThread.start();
					stopRecordThread.setHwcWaitObject(mHwcWaitObject);
					numOfMetricsToWrite++;
				}

				// Start collecting GPU utilization for NVIDIA Devices
				if(mVendor.toLowerCase().contains("nvidia"))
				{ // NVIDIA Device
					NvidiaGPUUtilThread gpuThread = startGPUUtilizationNv();
					gpuThread.setMetricsWrittenListener(stopRecordThread);

					gpuThread.start();
					stopRecordThread.setGPUWaitObject(mGpuWaitObject);
					numOfMetricsToWrite++;
				}

				// Start collecting GPU utilization for ARM Devices
				if(mVendor.toLowerCase().contains("arm"))
				{ // Other ARM Based Device
					MaliGPUUtilThread gpuThread = startGPUUtilizationMali();
					gpuThread.setMetricsWrittenListener(stopRecordThread);

					gpuThread.start();
					stopRecordThread.setGPUWaitObject(mGpuWaitObject);
					numOfMetricsToWrite++;
				}
			}
		}

		/** Check free minutes over */
		startCheckFreeMInutesOverThread(stopRecordThread);
		startTimeUsedDuringRecordingTask(stopRecordThread);
		stopRecordThread.setPackageName(mPackageName);
		stopRecordThread.setLogName(mCurrentLogName);

		// Pass summary writer handler during start recording step
		stopRecordThread.setSummaryWriterListener(mSummaryWriterListener);

		// The dataset name is MD5-hashed here, as in the dataset message.
		stopRecordThread.setDatasetName(PlayAccountUtil.md5ApacheCommonsCodec(datasetName));
        stopRecordThread.setUserID(mUserID);

        stopRecordThread.setStrictTestingChecksEnabled(strictTestingChecksEnabled);
		// The count must be set before start so the stop thread knows how many metric streams will
		// report.
		stopRecordThread.setNumOfMetricsToWrite(numOfMetricsToWrite);

		stopRecordThread.start();
	}

	/**
	 * Runs only for time-based user allowances; the thread posts to the handler and holds both its
	 * own timer wait object and the session stop wait object.
	 */
	protected void startCheckFreeMInutesOverThread(StopRecordingThread stopRecordThread) {
		if (GBUserManager.getInstance().getUser().getUserAllowance().isTimeBased()) {
			this.mCheckTimeWaitObject = new WaitObject();
			this.mCheckTimeWaitObject.setRunningCond(true);
			stopRecordThread.setCheckTimeWaitObject(this.mCheckTimeWaitObject);

			CheckFreeMinutesOverThread checkFreeMinutesOverThread = new CheckFreeMinutesOverThread();

			checkFreeMinutesOverThread.setHandler(this.handler);
			checkFreeMinutesOverThread.setTimerWaitObject(this.mCheckTimeWaitObject);
			checkFreeMinutesOverThread.setStopRecordingWaitObject(this.mStopRecordingWaitObject);

			checkFreeMinutesOverThread.start();
		}
	}

	/**
	 * Schedules a TimerTask every 30 s after a first 30 s delay on a new Timer for each recording;
	 * the stop thread keeps the task through setUpdateTimeUsedTask.
	 */
	protected void startTimeUsedDuringRecordingTask(StopRecordingThread stopRecordThread) {
		UpdateTimeUsedDuringRecordingTask updateTimeUsedDuringRecordingTask = new
				UpdateTimeUsedDuringRecordingTask(getBaseContext(), mPackageName,Build.FINGERPRINT, Build.SERIAL,
				GBUserManager.getInstance().getToken());
		updateTimeUsedDuringRecordingTask.setmHandler(this.handler);

		stopRecordThread.setUpdateTimeUsedTask(updateTimeUsedDuringRecordingTask);

		new Timer().schedule(stopRecordThread.getUpdateTimeUsedTask(), 30000, 30000);
	}

	/**
	 * Builds and starts the foreground-app checker with its own running WaitObject;
	 * setEnableUiAnalysis receives the inverse of mStopProfiling.
	 */
	private void checkingForegroudApp() {
		CheckForegroundAppThread checkFGAppThread = new CheckForegroundAppThread();
		this.mCheckFGAppWaitObject = new WaitObject();
		this.mCheckFGAppWaitObject.setRunningCond(true);
		checkFGAppThread.setWaitObject(this.mCheckFGAppWaitObject);
		checkFGAppThread.setStopRecordingWaitObject(this.mStopRecordingWaitObject);
		checkFGAppThread.setActivityManager(this.mActManager);
		checkFGAppThread.setContext(getApplicationContext());
		checkFGAppThread.setPackageName(mPackageName);
		checkFGAppThread.setHandler(this.handler);
		checkFGAppThread.setAndroidLollipop(this.androidLollipop);
		checkFGAppThread.setEnableUiAnalysis(!this.mStopProfiling);
		checkFGAppThread.setmSocket(mHelpSocket);
		checkFGAppThread.start();
	}

	/**
	 * Every GPU helper below makes a fresh WaitObject, stores it in the shared field and
	 * configures, but does not start, the thread.
	 */
	private SamsungGPUUtilThread startGPUUtilizationSamsungStd() {
		SamsungGPUUtilThread samsungStdGPUThread = new SamsungGPUUtilThread();
		this.mGpuWaitObject = new WaitObject();
		this.mGpuWaitObject.setRunningCond(true);
		samsungStdGPUThread.setBaseDir(this.mBaseDir);
		samsungStdGPUThread.setWaitObject(this.mGpuWaitObject);
		samsungStdGPUThread.setSocketThread(getSocketThread());
		return samsungStdGPUThread;
	}

	private QcomGPUUtilThread startGPUUtilizationQcom() {
		QcomGPUUtilThread qualcommGPUThread = new QcomGPUUtilThread();
		this.mGpuWaitObject = new WaitObject();
		this.mGpuWaitObject.setRunningCond(true);
		qualcommGPUThread.setBaseDir(this.mBaseDir);
		// The Qualcomm thread is also told whether the Samsung sysfs is available, though it is
		// chosen only when that branch is skipped.
		qualcommGPUThread.setSamsungSysFsAvailable(this.samsungStdSysfsAvailable);
		qualcommGPUThread.setWaitObject(this.mGpuWaitObject);
		qualcommGPUThread.setSocketThread(getSocketThread());
		return qualcommGPUThread;
	}

	private ImgGPUUtilThread startGPUUtilizationImg() {
		ImgGPUUtilThread imagiGPUThread = new ImgGPUUtilThread();
		this.mGpuWaitObject = new WaitObject();
		// Unlike the other capture helpers, the Imagination wait object starts with its running
		// condition false.
		this.mGpuWaitObject.setRunningCond(false);
		imagiGPUThread.setBaseDir(this.mBaseDir);
		imagiGPUThread.setWaitObject(this.mGpuWaitObject);
		imagiGPUThread.setSocketThread(getSocketThread());
		return imagiGPUThread;
	}

	/**
	 * Reads the whole asset into a buffer sized by available() in one read, then parses it; any IO
	 * or JSON error is printed and null is returned.
	 */
	private JSONObject getGPUMaxFrequencies() {

		JSONObject obj = null;
		try {
			InputStream is = getAssets().open("maliMaxFreq.json");

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			String json = new String(buffer, "UTF-8");

			obj = new JSONObject(json);
		} catch (IOException ex) {
			ex.printStackTrace();
		}  catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * The HWC pipe thread uses its own mHwcWaitObject, so it does not compete with the shared GPU
	 * wait object.
	 */
	private MaliHWCPipeThread startGPUUtilizationHwc() {
		MaliHWCPipeThread maliHWCPipeThread = new MaliHWCPipeThread();
		this.mHwcWaitObject = new WaitObject();
		this.mHwcWaitObject.setRunningCond(true);
		maliHWCPipeThread.setBaseDir(this.mBaseDir);
		maliHWCPipeThread.setWaitObject(this.mHwcWaitObject);
		maliHWCPipeThread.setSocketThread(getSocketThread());

		return maliHWCPipeThread;
	}

	private NvidiaGPUUtilThread startGPUUtilizationNv() {
		NvidiaGPUUtilThread nvGPUThread = new NvidiaGPUUtilThread();
		this.mGpuWaitObject = new WaitObject();
		this.mGpuWaitObject.setRunningCond(true);
		nvGPUThread.setBaseDir(this.mBaseDir);
		nvGPUThread.setWaitObject(this.mGpuWaitObject);
		nvGPUThread.setSocketThread(getSocketThread());

		return nvGPUThread;
	}

	private MaliGPUUtilThread startGPUUtilizationMali() {
		MaliGPUUtilThread maliGPUThread = new MaliGPUUtilThread();
		this.mGpuWaitObject = new WaitObject();
		this.mGpuWaitObject.setRunningCond(true);
		maliGPUThread.setBaseDir(this.mBaseDir);
		maliGPUThread.setWaitObject(this.mGpuWaitObject);
		maliGPUThread.setSocketThread(getSocketThread());

		return maliGPUThread;
	}

	/**
	 * Markers get a wait object and the directory but no socket thread.
	 */
	private MarkersCaptureThread startMarkersCapture() {
		MarkersCaptureThread markersCaptureThread = new MarkersCaptureThread();
		this.mMarkersWaitObject = new WaitObject();
		this.mMarkersWaitObject.setRunningCond(true);
		markersCaptureThread.setBaseDir(this.mBaseDir);
		markersCaptureThread.setWaitObject(this.mMarkersWaitObject);

		return markersCaptureThread;
	}

	/**
	 * Memory and CPU usage threads both receive the target package, this app's own package and
	 * mDaemonPid.
	 */
	private MemUsageThread startMemUsageCapture() {
		String packageSelf = getApplicationContext().getPackageName();
		MemUsageThread memUsageThread = new MemUsageThread();
		this.mMemUsageWaitObject = new WaitObject();
		this.mMemUsageWaitObject.setRunningCond(true);
		memUsageThread.setActivityManager(this.mActManager);
		memUsageThread.setProfiledPackageName(mPackageName);
		memUsageThread.setSelfPackageName(packageSelf);
		memUsageThread.setBaseDir(this.mBaseDir);
		memUsageThread.setDaemonPid(mDaemonPid);
		memUsageThread.setWaitObject(this.mMemUsageWaitObject);
		memUsageThread.setSocketThread(getSocketThread());

		return memUsageThread;
	}

	/**
	 * Gives the network thread the package manager and telephony manager, which it uses for the
	 * target package's traffic.
	 */
	private NetworkUsageThread startNetworkUsageCapture() {
		TelephonyManager mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		NetworkUsageThread networkStatsThread = new NetworkUsageThread();
		this.mNetworkStatsWaitObject = new WaitObject();
		this.mNetworkStatsWaitObject.setRunningCond(true);
		networkStatsThread.setPackageManager(mPackageManager);
		networkStatsThread.setProfiledPackageName(mPackageName);
		networkStatsThread.setBaseDir(this.mBaseDir);
		networkStatsThread.setWaitObject(this.mNetworkStatsWaitObject);
		networkStatsThread.setmTelManager(mTelManager);
		networkStatsThread.setSocketThread(getSocketThread());		

		return networkStatsThread;
	}

	private NewCPUUsageThread startCPUUsageCapture() {
		String packageSelf = getApplicationContext().getPackageName();
		// The constructor argument 1000 is used as given.
		NewCPUUsageThread cpuUsageThread = new NewCPUUsageThread(1000);
		this.mCpuUsageWaitObject = new WaitObject();
		this.mCpuUsageWaitObject.setRunningCond(true);
		cpuUsageThread.setActivityManager(this.mActManager);
		cpuUsageThread.setProfiledPackageName(mPackageName);
		cpuUsageThread.setSelfPackageName(packageSelf);
		cpuUsageThread.setDaemonPid(mDaemonPid);
		cpuUsageThread.setBaseDir(this.mBaseDir);
		cpuUsageThread.setWaitObject(this.mCpuUsageWaitObject);
		cpuUsageThread.setCollectThreads(this.mEnableThreadsCollection);
		cpuUsageThread.setCollectSelf(this.mEnableSelfProfile);
		cpuUsageThread.setCollectTotal(this.mEnableTotalCpu);
		cpuUsageThread.setCpuPref(getSharedPreferences("CPUinfo", MODE_PRIVATE));
		cpuUsageThread.setSocketThread(getSocketThread());
		return cpuUsageThread;
	}

	/**
	 * CPU info and battery info are fire-and-forget: no wait object and no metrics-written
	 * listener.
	 */
	private CPUInfoThread startCPUInfoCapture() {
		CPUInfoThread cpuInfoThread = new CPUInfoThread();
		cpuInfoThread.setBaseDir(this.mBaseDir);
		cpuInfoThread.setSocketThread(getSocketThread());
		return cpuInfoThread;
	}

	private BatteryInfoThread startBatteryInfoCapture() {
		BatteryInfoThread batteryInfoThread = new BatteryInfoThread(getBaseContext());
		batteryInfoThread.setBaseDir(this.mBaseDir);
		batteryInfoThread.setSocketThread(getSocketThread());
		return batteryInfoThread;
	}

	/**
	 * battery_interval is a string preference parsed with Integer.valueOf, so a non-numeric value
	 * throws NumberFormatException.
	 */
	private BatteryCaptureThread startBatteryCapture() {
		
		int batteryRecordingInterval = Integer.valueOf(mSharedPrefs.getString("battery_interval","30"));
		
		ConnectivityManager mConManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		BatteryCaptureThread batteryCaptureThread = new BatteryCaptureThread(mConManager,mAudioManager,getApplicationContext());
		this.mBatWaitObject = new WaitObject();
		this.mBatWaitObject.setRunningCond(true);
		batteryCaptureThread.setWaitObject(this.mBatWaitObject);
		batteryCaptureThread.setBaseDir(this.mBaseDir);
		batteryCaptureThread.setLoggingInterval(batteryRecordingInterval);
		batteryCaptureThread.setLogChargingState(mLogChargingState);
		batteryCaptureThread.setSocketThread(getSocketThread());
		
		return batteryCaptureThread;
	}

	private PowerCaptureThread startPowerCapture() {
		
		// The pre-Nougat power thread gets the same wiring as the Nougat variant below, which also
		// receives an application context from startRecording.
		PowerCaptureThread powerCaptureThread = new PowerCaptureThread();	
		this.mPowWaitObject = new WaitObject();
		this.mPowWaitObject.setRunningCond(true);
		powerCaptureThread.setWaitObject(this.mPowWaitObject);
		powerCaptureThread.setBaseDir(this.mBaseDir);
		powerCaptureThread.setSocketThread(getSocketThread());
		
		return powerCaptureThread;
	}

	private PowerCaptureThreadN startPowerCaptureN() {

		PowerCaptureThreadN powerCaptureThread = new PowerCaptureThreadN();
		this.mPowWaitObject = new WaitObject();
		this.mPowWaitObject.setRunningCond(true);
		powerCaptureThread.setWaitObject(this.mPowWaitObject);
		powerCaptureThread.setBaseDir(this.mBaseDir);
		powerCaptureThread.setSocketThread(getSocketThread());

		return powerCaptureThread;
	}

	/**
	 * Send current activity to the backend socket
	 */
	private void sendCurrentActivity() 
	{
		// Writes the integers 4 and 1024, then the activity length and the activity bytes. The
		// stream is not closed, since closing a socket's output stream closes the socket shared by
		// the other threads.
		DataOutputStream dataOutputStream = null;
		try 
		{
			dataOutputStream = new DataOutputStream(mHelpSocket.getOutputStream());
			String activity = getCurrPkgNameActivity();

			dataOutputStream.writeInt(4);
			dataOutputStream.writeInt(1024); 
			dataOutputStream.writeInt(activity.length());
			// writeBytes keeps only the low byte of each char, so the length written matches the
			// byte count only for single-byte names.
			dataOutputStream.writeBytes(activity);
		} 
		catch (IOException e)
		{
			Log.e("LorveDex", "Exception trying to get Output Stream");
		}
	}

	/**
	 * @return Package and class name of the foreground activity
	 */
	private String getCurrPkgNameActivity()
	{
		// Takes the top task from getRunningTasks(1) and formats its top activity as
		// package/className.
		List<ActivityManager.RunningTaskInfo> taskInfo = mActManager.getRunningTasks(1);
		
		ActivityManager.RunningTaskInfo topTaskInfo =  taskInfo.get(0);
		
		String currentPackage =  topTaskInfo.topActivity.getPackageName() +
								 "/" + topTaskInfo.topActivity.getClassName();
		
		return currentPackage;
	}

	/**
	 * Sends the frame capture command to the backend socket.
	 */
	private void startFrameCapture() 
	{
		// The snapshot directory is created under the recording directory before its path is sent
		// to the backend.
		String frameBufferPath = this.mBaseDir + "/fbsnapshots/";
		File frameBufferDir = new File(frameBufferPath);
		frameBufferDir.mkdirs();
		
		// Quality, file type and capture frequency are string preferences, with defaults 50, 0 and
		// 1000.
		int compressionQuality 	= Integer.valueOf(mSharedPrefs.getString("compQuality","50"));
		int compressionType		= Integer.valueOf(mSharedPrefs.getString("compFileType","0"));
		int captureFrequency	= Integer.valueOf(mSharedPrefs.getString("fps_capture_frequency","1000"));
		
		// Obtain display to get degrees of rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Obtain screen dimensions
		Point size = new Point();
		display.getSize(size);
		
		int width 	= size.x;
		int height 	= size.y;

		int maxScaleTo = 360;
		double percentChange = 1;
		// The target keeps the screen aspect with the short side at 360. For a 1080 x 1920 display
		// the ratio is 1.777…, so newSize = (int)(360 * 1.777…) = 640, giving width 640 and height
		// 360, swapped to 360 by 640 when rotated 90 or 270 degrees.
		percentChange *= ((double) height / (double) width);

		int newSize = (int) (maxScaleTo * percentChange);

		int realWidth = newSize;
		int realHeight = maxScaleTo;


		if(display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)
		{// Altering real width and height when screen in landscape mode
			
			realWidth = maxScaleTo;
			realHeight = newSize;
		}
		
		try 
		{
			// Without a backend socket nothing is sent and the method returns quietly.
			if(this.mHelpSocket != null)
			{
				DataOutputStream dataOutputStream = new DataOutputStream(this.mHelpSocket.getOutputStream());
			
				dataOutputStream.writeInt(4);
				
				dataOutputStream.writeInt(1); 

				// On the device the command carries the snapshot directory path; in desktop mode
				// the integers 2 and 3 are sent in place of a path.
				if(!DESKTOP_MODE){
					dataOutputStream.writeInt(1);
					dataOutputStream.writeInt(frameBufferPath.length()); 
					dataOutputStream.writeBytes(frameBufferPath);
				} else {
					dataOutputStream.writeInt(2);
					dataOutputStream.writeInt(3);
				}

				// The backend reads height before width, then frequency, quality, type and a
				// trailing boolean, so this order must not change.
				dataOutputStream.writeInt(realHeight);
				dataOutputStream.writeInt(realWidth);
				dataOutputStream.writeInt(captureFrequency);
				dataOutputStream.writeInt(compressionQuality);
				dataOutputStream.writeInt(compressionType);
				dataOutputStream.writeBoolean(false);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Method which writes all the various device information to a protocol buffer.
	 */
	private void writeDeviceDetails() 
	{
		// Get Device/Android details need to identify device
		DisplayMetrics displayMetrics = new DisplayMetrics();

		// These defaults stay in the message when the target package cannot be found.
		String versionName 	= "Not Found";
		String appName 		= "Not Found";
		String lastUpdate 	= "Not Found";
		int versionCode 	= -1;
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// The refresh rate is cut to an int, so 59.94 Hz becomes 59.
		int refreshRate = (int) windowManager.getDefaultDisplay().getRefreshRate();
		
		// Retrieve extensions and renderer
		SharedPreferences mPref = getSharedPreferences("GPUinfo", MODE_PRIVATE);
		String extensions = mPref.getString("EXTENSIONS", null);
		String version = mPref.getString("VERSION", null);
		
		// Attempt to get appname, version and last updated time
		try 
		{
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(mPackageName, 0);
			versionName = packageInfo.versionName; // obtain version Name
			versionCode = packageInfo.versionCode; // obtain version Code
			// A package with no versionName keeps the Not Found text rather than a null in the
			// message.
			if(versionName == null)
				versionName = "Not Found";
			
			appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString(); // app name
			lastUpdate = Long.toString(packageInfo.lastUpdateTime); // last update time
		    
			// Write application icon if required
			writeAppIcon();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		DiscoveryPBMessage.DiscoveryMessage.Builder discoveryBuilder = DiscoveryPBMessage.DiscoveryMessage.newBuilder()
					.setVerRel(Build.VERSION.RELEASE)
					.setVerInc(Build.VERSION.INCREMENTAL)
					.setVerSdk(Build.VERSION.SDK_INT)
					.setBoard(Build.BOARD)
					.setManufacturer(Build.MANUFACTURER)
					.setModel(Build.MODEL)
					.setBrand(Build.BRAND)
					.setDevice(Build.DEVICE)
					.setSerial(Build.SERIAL)
					.setFingerprint(Build.FINGERPRINT)
					.setBuildhost(Build.HOST)
					.setHardware(Build.HARDWARE)
					.setBuildid(Build.ID)
					.setScheight(height)
					.setScwidth(width)
					.setAppname(appName)
					.setApppackagename(mPackageName)
					.setAppversion(versionName)
					.setAppversioncode(versionCode)
					.setApplastupdated(lastUpdate)
					.setRefreshrate(refreshRate)
					.setStarttime(System.currentTimeMillis())
					.setWirelessready(true)
					.setRobustmode(false);

		TelephonyManager mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM operator is filled in only when the SIM is ready, otherwise it is empty; the
		// network operator name is always read.
		String simOperator = mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ? mTelephonyManager.getSimOperator() : "";
		discoveryBuilder.setNetworkOperator(mTelephonyManager.getNetworkOperatorName())
						.setSimOperator(simOperator);
		
		// Write gpu details if they are available - null if unavailable
		if(this.mVendor != null)
		{
			discoveryBuilder.setGpurenderer(mRenderer)
							.setGpuextensions(extensions)
							.setGpuversion(version)
							.setGpuvendor(this.mVendor);
		}
		
		DiscoveryPBMessage.DiscoveryMessage myDiscoveryMsg = discoveryBuilder.build();
		Log.i("METRICS", "refresh: " + myDiscoveryMsg.getRefreshrate());
		
		// Dataset message pairs the hashed dataset name with the raw play account.
		DatasetPBMessage.DatasetMessage myDatasetMsg = DatasetPBMessage.DatasetMessage.newBuilder()
								 	 .setDataset(PlayAccountUtil.md5ApacheCommonsCodec(datasetName))
								 	 .setPlayaccount(playAccount)
								 	 .build();
		
		// Write the messages to files unless in desktop mode
		if(!DESKTOP_MODE)
		{
			File discoveryFile = new File(mBaseDir, "DiscoveryMessage");
			File datasetFile = new File(mBaseDir, "DatasetMessage");

			try {
				DataOutputStream outBuf = new DataOutputStream(new FileOutputStream(discoveryFile));
				// writeDelimitedTo prefixes each message with its varint length, so a reader must
				// use parseDelimitedFrom.
				myDiscoveryMsg.writeDelimitedTo(outBuf);
				outBuf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				DataOutputStream outBuf = new DataOutputStream(new FileOutputStream(datasetFile));
				myDatasetMsg.writeDelimitedTo(outBuf);
				outBuf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// In desktop mode only the discovery message is sent, tagged 15; the dataset message
			// is not sent.
			this.socketThread.sendMessage(15, myDiscoveryMsg);
		}
	}

	/**
	 * Tries to copy an existing icon file into the recording directory first and falls back to
	 * rendering the installed app's icon drawable to a bitmap; skipped in desktop mode.
	 */
	protected void writeAppIcon(){
		if(!DESKTOP_MODE) {
			if (!FileUtil.copyIconFromDash(mPackageName, mBaseDir)) {
				Drawable icon = GenUtils.getAppIcon(this.getPackageManager(), mPackageName);
				FileUtil.drawableToBitmap(mBaseDir, icon);
			}
		}
	}
	
	/**
	 * Responsible for checking initial cpu states before we start collecting them
	 */
	private void initCPUStates()
	{
		// A failed setOffsets is only printed; the monitor is still handed to the stop thread.
		this.mCPUStateMonitor = new CpuStateMonitor();
		try 
		{
			this.mCPUStateMonitor.setOffsets();
		} 
		catch (CpuStateMonitor.CpuStateMonitorException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Holds a single listener, replaced by each call; it must be set before startRecording, which
	 * passes it to the stop thread.
	 */
	public void addSummaryWriterListener(SummaryWriterListener handler){
		this.mSummaryWriterListener = handler;
	}

	/**
	 * The debug logger is pointed at the recording directory. If the jank file cannot be opened,
	 * the FPS file may already be open while the jank stream keeps its old value.
	 */
	private void openFPSFile(){
		if(mEnableFpsCollection && !DESKTOP_MODE)
		{
			// Protocol buffer
			File fpsFile = new File(mBaseDir, "SwapTimeStampsMessage");

			// Add debugging mechanism
			CustomizeLogger.getInstance().SwitchLog(this.mEnableDebugLog);
			/** Config log path name to the recording directory. */
			CustomizeLogger.getInstance().ConfigLogPathAndFileName(mBaseDir.getPath(), CustomizeLogger.defaultFile);

			File jankFile  = new File(mBaseDir, "JankTimestampsMessage");

			try {
				mFPSFile = new DataOutputStream(new FileOutputStream(fpsFile));
				mJanksFile = new DataOutputStream(new FileOutputStream(jankFile));
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The touch and accessibility files are opened together, so a failure on the second can leave
	 * only the touch stream open.
	 */
	private void openTouchEventFile(){
		if(mCollectTouchEvents && !DESKTOP_MODE){
			File touchSFile  = new File(mBaseDir, "TouchEventsMessage");
			try {
				mTouchFile = new DataOutputStream(new FileOutputStream(touchSFile));
				mAccessFile = new DataOutputStream(new FileOutputStream(new File(mBaseDir, "AccessUsageMessage")));
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A .nomedia file in the shared community data folder keeps media scanners out of every
	 * recording beneath it; created once and left in place.
	 */
	private void hideFolderAsMedia() {
		File file = new File("/sdcard/lorvedex/community_data/.nomedia");
		// Create .nomedia file if one didn't already exist
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				// Exception Caught
				e.printStackTrace();
			}
		}
	}

	/**
	 * Existence check by package lookup: NameNotFoundException means not installed.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = getBaseContext().getPackageManager();
		try {
			pm.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	//////////////////////////////// Collect FPS callback /////////////////////////////////////
	/**
	 * Signaling thread that native callers started.
	 */
	@Override
	public synchronized void startThread()
	{
		// Releases startRecording, which waits on this latch after starting the Imagination GPU
		// thread.
		mStopThreadLatch.countDown();
	}

 	//////////////////////////////// Trace supported callback /////////////////////////////////////
	@Override
	public void traceSupported(boolean traceSupported)
	{
		// The flag is stored before the countdown, so a thread released by the latch reads the new
		// value.
		this.mTraceSupported = traceSupported;
		mTraceCountdownLatch.countDown();
	}

	/**
	 * Lets a thread waiting on mActLatch continue once the backend commands have gone out.
	 */
	@Override
	public void commandsSent()
	{
		mActLatch.countDown();
	}

	/**
	 * Intentionally empty; the service registers itself with the FPS thread but the overlay
	 * listener does the display.
	 */
	@Override
	public void fpsUpdated(int fps) {

	}


	/** ### <b>Send Screenshot Commands</b> - Runs on its own thread. */
	private class SendScreenShotCommandTask implements Runnable
	{
		/**
		 * The service instance whose monitor startScreenShots waits on.
		 */
		private Object callingObj;
		/**
		 * Constructor for class SendScreenShotCommandTask
		 */

		public SendScreenShotCommandTask(Object callingObj)
		{
			this.callingObj = callingObj;
		}
		/**
		 * Sends the frame-capture command, then notifies under the caller's lock, ending
		 * startScreenShots' wait before its 3 s timeout.
		 */
		@Override
		public void run() 
		{
			startFrameCapture();
			synchronized (this.callingObj) {
				this.callingObj.notify();
			}
		}
	}


	/**
	 * Stores package, user and daemon pid and launches the target app's launcher activity; it does
	 * not start recording. Returns false when the package has no launch intent.
	 */
	public boolean LaunchAndConnectToApp(ServiceParams params)
	{

		this.mPackageName = params.getPackageName();
		this.mUserID = params.getUserID();
		this.mDaemonPid = params.getDaemonPid();
		//Launch the other app
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(this.mPackageName);
		if (launchIntent != null)
		{
			Log.i("LorveDex1", "Launching app - " + this.mPackageName);
			startActivity(launchIntent);

			return true;
		}

		return false;
	}

	/**
	 * Connect to the native backend
	 *
	 * @return false if interrupted while waiting, true otherwise.
	 */
	private boolean connectBackEnd()
	{
		// The connect loop runs on its own thread while this one waits up to 3000 ms on the
		// service monitor for its notify.
		Thread connectThread = new Thread(new ConnectTask(this));

		connectThread.start();

		//wait for connectTask
		synchronized(MetricsServiceBase.this)
		{
			try
			{
				MetricsServiceBase.this.wait(3000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Retries the backend connection until it succeeds, then notifies the object it was given,
	 * which is the service waiting in connectBackEnd.
	 */
	private class ConnectTask implements Runnable
	{
		private Object callingObj;

		public ConnectTask(Object callingObj)
		{
			this.callingObj = callingObj;
		}

		@Override
		public void run()
		{
			// A Socket whose connect failed cannot be reused, which is why a new Socket is made on
			// every IOException below.
			mHelpSocket = new Socket();
			InetSocketAddress mSocketAddress = null;
			try
			{
				// If the local host lookup fails, the address stays null and each connect attempt
				// fails with an exception.
				mSocketAddress = new InetSocketAddress(InetAddress.getLocalHost(), 16116);
			} catch (UnknownHostException e1)
			{
				e1.printStackTrace();
			}

			mConnectedBackEnd = false;
			DataOutputStream dataOutputStream = null;

			// Keep trying until the connection succeeds.
			while (!mConnectedBackEnd)
			{
				try 
				{
					// Each attempt times out after 2000 ms, and the loop retries with no pause
					// until it connects.
					mHelpSocket.connect(mSocketAddress, 2000);

					/** For android 5 and above, also connect with the daemon */
					if (androidLollipopOrGreater) {
						dataOutputStream = new DataOutputStream(mHelpSocket.getOutputStream());
						dataOutputStream.writeInt(4);
						dataOutputStream.writeInt(16384);
						Thread.sleep(100);
						DaemonInterface.connectDaemon(16121);
					}

					mConnectedBackEnd = true;

					// Notify the waiting caller that we have connected.
					synchronized(this.callingObj){
						// Notifying after setting the flag lets connectBackEnd return early
						// instead of waiting out its 3 s.
						this.callingObj.notify();
					}
				} 
				catch (IOException e)
				{
					//trying again...
					mHelpSocket = new Socket();
				} catch (InterruptedException e) {
					//trying again...
				}
			}
		}
	}

	/** ### <b>Send Screenshot Commands</b> - Runs on its own thread. */
	private boolean startScreenShots()
	{
		// Same pattern as connectBackEnd: the command is sent on another thread while this one
		// waits up to 3 s, returning false only on interrupt.
		Thread sendScreenShotCommandThread = new Thread(new SendScreenShotCommandTask(this));

		sendScreenShotCommandThread.start();

		//wait for SendScreenShotCommandTask
		synchronized(MetricsServiceBase.this)
		{
			try
			{
				MetricsServiceBase.this.wait(3000);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();

				return false;
			}
		}
		return true;
	}

	/** ### <b>Launch GBMetricsRec logCat</b> - Runs on its own thread */
	private void startLogcatCapture()
	{

		// Waits at most 3 s for the logcat starter to finish; recording continues even if it is
		// still running.
		StartLogcatThread mStartLogcatThread = new StartLogcatThread(mHelpSocket, this.mBaseDir);
		mStartLogcatThread.start();
		try {
			mStartLogcatThread.join(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handle Metrics Recording (false) or Metrics Stopped (true).
	 *
	 */
	private AtomicBoolean metricsYetStopped = new AtomicBoolean(true);

	/**
	 * Runs on the looper of the thread that built the service. Message 0 stops only while
	 * recording, 45 stops unconditionally, 5 opens SplashScreen with a Messenger for replies, 6
	 * and 7 are forwarded to the socket thread, and 2 starts recording with the package in obj and
	 * the daemon pid in arg1.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					// We only manually stop the service if it is not yet stopped (still in metrics recording)
					if(!metricsYetStopped.get())
					{
						onUnbind(null);
					}
					break;
				case 45:
					stopRecordingFromSocket();
					break;
				case 5:
					Intent intent = new Intent(getBaseContext(), SplashScreen.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The Messenger wraps this handler, so the splash activity can send messages
					// back into this switch.
					intent.putExtra("Desktop", true);
					intent.putExtra("Messenger", new Messenger(this));
					startActivity(intent);
					break;
				case 6:
					socketThread.sendMessage(6, null);
					break;
				case 7:
					socketThread.sendMessage(7, null);
					break;
				case 2:
					// Ignored by startRecordingFromSocket if a recording is already running.
					startRecordingFromSocket((String)msg.obj, msg.arg1);
					break;
				default:
					break;
			}
		}
	};


	static {
		// All native libraries load in one try, so after a failure the remaining ones are not
		// attempted; the error is printed and class loading continues.
		try {
			System.loadLibrary("hwcounters"); //GBHWCOUNTERS
			System.loadLibrary("cpustats"); // CPUSTATS
			System.loadLibrary("GGPM");
			System.loadLibrary("c++_shared");

			System.loadLibrary("QProfilerInterface");
		} catch (java.lang.UnsatisfiedLinkError e) {
			System.err.println("One of the Native libraries failed to load in metrics service.\n" + e);
		}
	}

	/**
	 * Handles daemon and desktop start and stop intents by action substring, and always returns
	 * START_STICKY so the system may restart the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("GBSERVICE", "onStartCommand");
		if (intent != null && intent.getAction() != null) {
			// A stop intent acts only in daemon mode while recording; it clears DAEMON_MODE so
			// another start intent is accepted.
			if (intent.getAction().contains(CollectMetricsReceiver.STOP_INTENT) && DAEMON_MODE && !metricsYetStopped.get()) {
				onUnbind(null);
				DAEMON_MODE = false;
			} else if (intent.getAction().contains(CollectMetricsReceiver.START_INTENT) && intent.hasExtra("pkg") && !DAEMON_MODE && !DESKTOP_MODE && metricsYetStopped.get()) {

				// A return of 0 aborts the start before any state changes.
				int mDaemonPid = ProcessUtils.helperDaemonRunning();
				if (mDaemonPid == 0) {
					Log.i(LOG_TAG, "Aborting. Daemon isn't running.");
					return START_STICKY;
				}

				String packageData = intent.getStringExtra("pkg");
				// The package is checked before any state changes, so a bad name leaves daemon
				// mode off.
				if (!isPackageInstalled(packageData)) {
					Log.i(LOG_TAG, "Aborting. Package " + packageData + " does not exist");
					return START_STICKY;
				}

				Bundle extras = intent.getExtras();

				// DAEMON_MODE is set before startRecording so the overlay, notification and toast
				// are skipped for this session.
				DAEMON_MODE = true;
				mPackageName = extras.getString("pkg");
                datasetName = this.playAccount;
				mUserID = 0;
				this.mDaemonPid = mDaemonPid;
				// No activity binds in daemon mode; this listener lets the stop thread write the summary.
				addSummaryWriterListener((id, path, summary, score, serverResp) -> Log.i(LOG_TAG, "Summary written for " + id + "/" + path));

				Log.i(LOG_TAG, "Starting recording for " + mPackageName);
				startRecording();
			} else if (intent.getAction().contains(CollectMetricsReceiver.START_DESKTOP)) {
				if (!DESKTOP_MODE && !DAEMON_MODE && metricsYetStopped.get()) {
					DESKTOP_MODE = true;
					this.socketThread = new SocketThread();
					this.socketThread.setmContext(getApplicationContext());
					this.socketThread.setHandler(this.handler);
					this.socketThread.start();
				} else {
					Log.i(LOG_TAG, "Desktop Profiling already started");
				}

			} else if (intent.getAction().contains(CollectMetricsReceiver.STOP_DESKTOP)) {
				// Stops any running recording first, then closes the socket thread and leaves
				// desktop mode.
				if (DESKTOP_MODE && this.socketThread != null) {
					stopRecordingFromSocket();
					stopSocketThread();
				} else {
					Log.i(LOG_TAG, "Desktop Profiling is not running");
				}
			} else {
				// Also reached for a start intent without a pkg extra or one that arrives while
				// another session mode is active.
				Log.i(LOG_TAG, "Aborting. Please supply a package name in the intent. (extra key='pkg')");
			}
		}

		return START_STICKY;
	}

	/**
	 * Clears DESKTOP_MODE before closing sockets and drops the reference, so a later START_DESKTOP
	 * builds a new thread.
	 */
	private void stopSocketThread() {
		DESKTOP_MODE = false;
		this.socketThread.closeSockets();
		this.socketThread = null;
	}

	/**
	 * Ignores the request while a recording is active, so a duplicate start message does nothing.
	 */
	private void startRecordingFromSocket(String packageName, int daemonPid) {
		if (metricsYetStopped.get()) {
			mPackageName = packageName;
			mUserID = 0;
			this.mDaemonPid = daemonPid;

			Log.i(LOG_TAG, "Starting recording for " + mPackageName);
			startRecording();
		}
	}

	/**
	 * Goes through onUnbind like every other stop path, so the stop logic still runs at most once.
	 */
	private void stopRecordingFromSocket() {
		Log.e(LOG_TAG, "Stop from socket Received");
		onUnbind(null);
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	/**
	 * onUnbind does its stop work only while recording, so here it may do no more than release a
	 * held wake lock.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		onUnbind(null);
		if (DESKTOP_MODE && this.socketThread != null) {
			stopSocketThread();
		}

		Log.i("METRIC", "onDestroy");
	}


	/**
	 * Reads the target package, user id and daemon pid from the bind extras; recording starts only
	 * when the client calls startRecording through the binder.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Bundle extras = intent.getExtras();
		mPackageName = extras.getString("PackageInfo");
		mUserID = extras.getInt("UserID");
		int mDaemonPid = extras.getInt("DaemonPid");

		this.mDaemonPid = mDaemonPid;
		Log.i("METRIC", "onBind");
		return mBinder;
	}

	private void toastStopMetrics() {
		if (!DAEMON_MODE && !DESKTOP_MODE) {
			// The stop toast appears only in interactive sessions, not in daemon or desktop mode.
			Toast.makeText(this, this.mResources.getString(R.string.metricsrecstopped), Toast.LENGTH_LONG).show();
		}
	}

	public boolean getMetricsYetStopped() {
		return metricsYetStopped.get();
	}

	/**
	 * compareAndSet(false, true) lets only the first stop request on a running session do the stop
	 * work, which wakes the stop thread by clearing the running condition and notifying under its
	 * monitor. Returning false declines onRebind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i("GBSERVICE", "onUnBind");
		if (metricsYetStopped.compareAndSet(false, true))
		{
			synchronized (this.mStopRecordingWaitObject)
			{
				this.mStopRecordingWaitObject.setRunningCond(false);
				this.mStopRecordingWaitObject.notify();			
			}

			toastStopMetrics();
			incrementTimesPlayed();

			if (!DAEMON_MODE && !DESKTOP_MODE) {
				gbOverlay.stop();
				stopForeground(true);
			}
			Log.i("GBSERVICE", "Stopped");
		}

		// Checked outside the stop block, so a lock still held after the session flag is already
		// set is released too.
		if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {
			this.wakeLock.release();
		}

		return false;
	}

	/**
	 * Pid passed to the memory and CPU usage threads; set by every start path before
	 * startRecording.
	 */
	private int mDaemonPid;

	/**
	 * Read-modify-write of TIMES_RECORDED: a stored 4 becomes 5. commit writes synchronously on
	 * the calling thread.
	 */
	private void incrementTimesPlayed() {
		Context cntx = this;

		// Next read the current value of number of times recorded
		int recordings = PreferenceManager.getDefaultSharedPreferences(cntx).getInt(TIMES_RECORDED, 0);

		recordings = recordings + 1;

		// First get a handle to a sharedpreferenceseditor
		SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(cntx).edit();
		mEditor.putInt(TIMES_RECORDED, recordings);
		mEditor.commit();
	}

	/**
	 * True while either a daemon-intent session or a desktop socket session is active.
	 */
	public boolean isDesktopOrDaemonModeEnabled() {
		return (DESKTOP_MODE || DAEMON_MODE);
	}

	/**
	 * Set in startRecording as SDK > 23; it chooses the power thread variant and gates the Samsung
	 * probe.
	 */
	private boolean androidNougat;

}
