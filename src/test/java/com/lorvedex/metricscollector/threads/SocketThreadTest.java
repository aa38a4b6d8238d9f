package com.lorvedex.metricscollector.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorvedex.metricscollector.dataclasses.User;
import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage.DashboardItemMessage;
import com.lorvedex.metricscollector.protobuf.DiscoveryPBMessage.DiscoveryMessage;
import com.lorvedex.metricscollector.service.MetricsService;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.ProcessUtils;

import desktoptool.DesktopTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Desktop mode: START_DESKTOP_PROFILING goes to the receiver and the service, whose SocketThread the
 * desktop tool stand-in then drives over the local socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketThreadTest {

    @Rule
    public TemporaryFolder socketDir = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<MetricsService> service;
    private SocketThread socketThread;
    private DesktopTool tool;

    @Before
    public void connect() throws Exception {
        System.setProperty("localsocket.dir", socketDir.getRoot().getPath());
        // As the desktop tool does: broadcast START_DESKTOP_PROFILING to the receiver, which starts
        // the service.
        context.sendBroadcast(new Intent("com.lorvedex.metricscollector.START_DESKTOP_PROFILING")
                .setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(MetricsService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
        socketThread = service.get().getSocketThread();
        tool = connectTool();
    }

    @After
    public void close() throws Exception {
        tool.close();
        service.destroy();
        socketThread.join(5000);
        System.clearProperty("localsocket.dir");
    }

    private static DesktopTool connectTool() throws Exception {
        // The thread binds the socket in the background: retry until it listens.
        for (int i = 0; ; i++) {
            try {
                return new DesktopTool(DesktopTool.defaultSocket());
            } catch (IOException e) {
                if (i == 200) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }

    private void install(String pkg, String label, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void appListListsTheInstalledLaunchableApps() throws Exception {
        install("com.example.game", "Game", true);
        install("com.example.service", "Service", false);

        List<String> listed = new ArrayList<>();
        for (DesktopTool.App app : tool.apps()) {
            DashboardItemMessage item = DashboardItemMessage.parseFrom(app.item());
            listed.add(item.getPackageName() + " " + item.getAppName() + " " + item.getAppVersion());
            assertTrue(app.icon().length > 0);
        }
        // Neither the collector itself nor an app without a launcher entry is listed.
        assertEquals(List.of("com.example.game Game 1.2"), listed);
    }

    @Test
    public void deviceInfoReturnsTheDiscoveryMessage() throws Exception {
        context.getSharedPreferences("GPUinfo", 0).edit().putString("VENDOR", "Qualcomm")
                .putString("RENDERER", "Adreno").putString("VERSION", "OpenGL ES 3.2")
                .putString("EXTENSIONS", "GL_OES_EGL_image").putBoolean("SAMSUNGSTDSYSFS", true).commit();

        DesktopTool.DeviceInfo info = tool.info();
        DiscoveryMessage discovery = DiscoveryMessage.parseFrom(info.discovery());
        assertEquals(Build.MODEL, discovery.getModel());
        assertEquals(Build.VERSION.SDK_INT, discovery.getVerSdk());
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, discovery.getScwidth());
        assertEquals("Qualcomm", discovery.getGpuvendor());
        assertEquals("Adreno", discovery.getGpurenderer());
        assertTrue(info.samsungSysfs());
        assertEquals(4, info.end());
    }

    @Test
    public void startOfAPackageNotInstalledAnswersMinusOne() throws Exception {
        assertEquals(-1, tool.start("com.example.absent"));
    }

    @Test
    public void unknownCommandAnswersMinusTwoAndEndsTheSession() throws Exception {
        assertEquals(-2, tool.command("unknown", 77, true));

        // The app stops reading this connection and serves the next one.
        try (DesktopTool next = connectTool()) {
            next.time();
        }
    }

    @Test
    public void recordingStreamsMetricFramesUntilStopped() throws Exception {
        // The helper daemon stand-in as its own process, the recorded app installed and running here,
        // and a signed-in user with allowance left. Desktop mode keeps no session folder, so the
        // daemon is told the folder "null": it runs in target/ to keep that there.
        Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), "gbhelperdaemon.HelperDaemon")
                .directory(new File("target")).redirectErrorStream(true)
                .redirectOutput(new File("target/helperdaemon-desktop.log")).start();
        try {
            install("com.example.game", "Game", true);
            int pid = (int) ProcessHandle.current().pid();
            ShadowProcess.setPid(pid);
            shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                    Collections.singletonList(new ActivityManager.RunningAppProcessInfo("com.example.game", pid,
                            new String[]{"com.example.game"})));
            User user = new User("tester@example.com");
            user.getUserAllowance().setTimeBased(true);
            user.getUserAllowance().setSecondsLeft(3600);
            GBUserManager.getInstance().setUser(user);
            GBUserManager.getInstance().setToken("token");
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            // The web service setting points at this machine, where nothing listens.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("gb_enterprise_login", true)
                    .putString("gbServers", "[{\"name\":\"here\",\"ip\":\"127.0.0.1\",\"bPort\":9,\"selected\":true,\"https\":false}]")
                    .commit();
            waitFor(() -> ProcessUtils.helperDaemonRunning() != 0 && daemonListens());

            assertEquals(1, tool.start("com.example.game"));
            List<List<Integer>> frames = new ArrayList<>();
            Thread reader = new Thread(() -> {
                try {
                    frames.add(tool.frames());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            reader.start();
            long stopAt = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > stopAt); // records for 3 s
            tool.command("stop", 45, false);
            waitFor(() -> !reader.isAlive());

            // The discovery frame first, then the collectors' frames (FPS among them) until the
            // end frame that the stop sends.
            assertEquals(15, (int) frames.get(0).get(0));
            assertTrue(frames.get(0).contains(6));
        } finally {
            GBUserManager.getInstance().setUser(null);
            GBUserManager.getInstance().setToken(null);
            daemon.destroy();
            daemon.waitFor();
        }
    }

    private static boolean daemonListens() {
        try (Socket s = new Socket(InetAddress.getLocalHost(), 16116)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits for the condition, running meanwhile what the threads hand to the service. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
