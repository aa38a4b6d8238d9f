package com.lorvedex.metricscollector.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.lorvedex.metricscollector.broadcastreceivers.CollectMetricsReceiver;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.dataclasses.User;
import com.lorvedex.metricscollector.protobuf.AccessEventsPBMessage.AccessEventMessage;
import com.lorvedex.metricscollector.threads.SummaryReaderThread;
import com.lorvedex.metricscollector.utils.GBUserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Recording by broadcast, with the helper daemon stand-in running as its own process (the service
 * only records while ProcessUtils finds a gbhelperdaemon process). Sessions land under
 * /sdcard/lorvedex/community_data/, as on the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetricsServiceTest {

    private static final String PKG = "com.example.recordedgame";
    private static final File APP_DIR = new File("/sdcard/lorvedex/community_data/" + PKG);

    private final Context context = RuntimeEnvironment.getApplication();
    private Process daemon;
    private ServiceController<MetricsService> service;

    @Before
    public void setUp() throws Exception {
        deleteTree(APP_DIR);
        daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "gbhelperdaemon.HelperDaemon").redirectErrorStream(true)
                .redirectOutput(new File("target/helperdaemon.log")).start();
        waitFor(() -> {
            try (Socket s = new Socket(InetAddress.getLocalHost(), 16116)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 20000);

        // The recorded app: installed, and running in this process.
        PackageInfo game = new PackageInfo();
        game.packageName = PKG;
        game.versionName = "1.0";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = PKG;
        shadowOf(context.getPackageManager()).installPackage(game);
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(new ActivityManager.RunningAppProcessInfo(PKG, pid, new String[]{PKG})));

        // The phone's battery, as Android keeps it in the sticky battery broadcast.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

        // Signed in, with an hour of time-based allowance left.
        User user = new User("tester@example.com");
        user.getUserAllowance().setTimeBased(true);
        user.getUserAllowance().setSecondsLeft(3600);
        GBUserManager.getInstance().setUser(user);
        GBUserManager.getInstance().setToken("token");
        // The web service setting points at this machine, on a port where nothing listens: the time-used
        // hooks are tried and fail there.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("gb_enterprise_login", true)
                .putString("gbServers", "[{\"name\":\"this machine\",\"ip\":\"127.0.0.1\",\"bPort\":" + closedPort
                        + ",\"selected\":true,\"https\":false}]")
                .putBoolean("enable_markers_capture", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        daemon.destroy();
        daemon.waitFor();
        deleteTree(APP_DIR);
    }

    @Test
    public void broadcastsRecordASessionThatTheLoadersRead() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enable_touch_usage", true).commit();
        broadcast(CollectMetricsReceiver.START_INTENT, PKG);
        File session = onlySession();
        assertTrue(new File(session, "RECORDING").exists());
        waitFor(() -> new File(session, "SwapTimeStampsMessage").length() > 0
                && new File(session, "CPUUsageMessage").length() > 0
                && new File(session, "MemUsageMessage").length() > 0, 20000);
        // A click the accessibility service sees while recording goes to the session's access usage file.
        MyAccessibilityService accessibility = Robolectric.buildService(MyAccessibilityService.class).create().get();
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setClassName("android.widget.Button");
        click.setPackageName(PKG);
        accessibility.onAccessibilityEvent(click);
        waitFor(() -> new File(session, "AccessUsageMessage").length() > 0, 5000);

        broadcast(CollectMetricsReceiver.STOP_INTENT, null);
        waitFor(() -> SummaryReaderThread.summaryFileExists(session.getPath()), 60000);
        accessibility.onAccessibilityEvent(click);
        try (FileInputStream in = new FileInputStream(new File(session, "AccessUsageMessage"))) {
            AccessEventMessage m = AccessEventMessage.parseDelimitedFrom(in);
            assertEquals(AccessEventMessage.EventType.VIEW_CLICKED, m.getEventType());
            assertEquals("android.widget.Button", m.getClassName());
            assertNull("no capture after the stop", AccessEventMessage.parseDelimitedFrom(in));
        }

        assertTrue(new File(session, "NOT_SENT").exists());
        assertFalse(new File(session, "RECORDING").exists());
        for (String name : new String[]{"DiscoveryMessage", "DatasetMessage", "CPUInfoMessage", "JankTimestampsMessage",
                "MarkersMessage", "batstats.txt", "ps.txt"}) {
            assertTrue(name, new File(session, name).exists());
        }
        assertTrue(new File(session, "fbsnapshots").list().length > 0);

        Summary[] read = new Summary[1];
        SummaryReaderThread reader = new SummaryReaderThread((log, summary) -> read[0] = summary);
        reader.setFileName(session.getPath());
        reader.run();
        assertTrue(read[0].getTimePlayed() > 0);
        assertTrue(read[0].getFpsMedian() > 0);
    }

    @Test
    public void packageNotInstalledIsRefused() {
        broadcast(CollectMetricsReceiver.START_INTENT, "com.example.notinstalled");
        assertTrue(service.get().getMetricsYetStopped());
        assertFalse(new File("/sdcard/lorvedex/community_data/com.example.notinstalled").exists());
    }

    @Test
    public void usedUpAllowanceStopsTheRecording() throws Exception {
        GBUserManager.getInstance().getUser().getUserAllowance().setSecondsLeft(0);
        broadcast(CollectMetricsReceiver.START_INTENT, PKG);
        File session = onlySession();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return new File(session, "NOT_SENT").exists();
        }, 30000);
        assertTrue(service.get().getMetricsYetStopped());
    }

    /** Sends the broadcast; the receiver's service start is handed to the one service instance, as Android does. */
    private void broadcast(String action, String pkg) {
        Intent intent = new Intent("com.lorvedex.metricscollector." + action).setPackage(context.getPackageName());
        if (pkg != null) {
            intent.putExtra("pkg", pkg);
        }
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(MetricsService.class.getName(), started.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(MetricsService.class, started).create();
        }
        service.withIntent(started).startCommand(0, 1);
    }

    private static File onlySession() {
        File[] sessions = APP_DIR.listFiles(File::isDirectory);
        assertEquals(1, sessions.length);
        return sessions[0];
    }

    private static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
