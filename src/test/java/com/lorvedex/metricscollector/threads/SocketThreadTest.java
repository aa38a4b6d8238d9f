package com.lorvedex.metricscollector.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage.DashboardItemMessage;
import com.lorvedex.metricscollector.protobuf.DiscoveryPBMessage.DiscoveryMessage;

import desktoptool.DesktopTool;
import hostshadows.ShadowLocalServerSocket;
import hostshadows.ShadowLocalSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Desktop mode: the desktop tool stand-in drives SocketThread over the local socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalServerSocket.class, ShadowLocalSocket.class})
public class SocketThreadTest {

    @Rule
    public TemporaryFolder socketDir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SocketThread socketThread;
    private DesktopTool tool;

    @Before
    public void connect() throws Exception {
        System.setProperty("localsocket.dir", socketDir.getRoot().getPath());
        socketThread = new SocketThread();
        socketThread.setmContext(context);
        socketThread.setHandler(handler);
        socketThread.start();
        tool = connectTool();
    }

    @After
    public void close() throws Exception {
        tool.close();
        socketThread.closeSockets();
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

        // The app stops reading this connection and serves the next one; the recording is told
        // to stop.
        try (DesktopTool next = connectTool()) {
            next.time();
        }
        assertTrue(handler.hasMessages(45));
    }
}
