package com.lorvedex.metricscollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage.DashboardItemMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The dashboard on the phone's storage: entries live in /sdcard/lorvedex/dashboard/<pkg>/dash.msg,
 * as the app writes them, with apps installed in Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    // Other runs may use the same dashboard folder; only these apps are looked at.
    private static final String[] PKGS = {"com.example.dashtest.alpha", "com.example.dashtest.beta", "com.example.dashtest.gamma"};
    private static final File DASH_DIR = new File("/sdcard/lorvedex/dashboard");
    private static final File DATA_DIR = new File("/sdcard/lorvedex/community_data");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(context.getPackageManager());
    private ActivityController<DashboardActivity> dashboard;

    @Before
    public void setUp() {
        cleanUp();
        for (String pkg : PKGS) {
            install(pkg);
        }
    }

    @After
    public void tearDown() {
        if (dashboard != null) {
            dashboard.pause().stop().destroy();
        }
        cleanUp();
    }

    @Test
    public void appsAddedFromTheInstalledListShowAndOneIsRemoved() throws Exception {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();

        // Add: the installed apps screen lists the three apps; alpha and beta are picked.
        shadowOf(dashboard.get()).clickMenuItem(R.id.dash_add_apps);
        Intent request = shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
        InstalledAppsActivity installed = Robolectric.buildActivity(InstalledAppsActivity.class, request).setup().get();
        ListView allApps = installed.findViewById(R.id.allappList);
        waitFor(() -> allApps.getAdapter() != null && allApps.getAdapter().getCount() == 3);
        allApps.performItemClick(null, 0, 0);
        allApps.performItemClick(null, 1, 1);
        installed.getWindow().getDecorView().findViewById(R.id.addapps).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(installed).getResultCode());
        Intent result = shadowOf(installed).getResultIntent();
        assertEquals(Arrays.asList(PKGS[0], PKGS[1]), result.getSerializableExtra("selectedApps"));

        shadowOf(dashboard.get()).receiveResult(request, Activity.RESULT_OK, result);
        waitFor(() -> dashApps().size() == 2);
        assertEquals(Arrays.asList(PKGS[0], PKGS[1]), dashApps());
        for (int i = 0; i < 2; i++) {
            try (FileInputStream in = new FileInputStream(new File(DASH_DIR, PKGS[i] + "/dash.msg"))) {
                DashboardItemMessage msg = DashboardItemMessage.parseFrom(in);
                assertEquals(PKGS[i], msg.getPackageName());
                assertEquals("App " + PKGS[i], msg.getAppName());
                assertEquals("2.0", msg.getAppVersion());
            }
        }

        // Remove alpha.
        shadowOf(dashboard.get()).clickMenuItem(R.id.dash_remove_apps);
        ListView dashList = dashboard.get().findViewById(R.id.dashlist);
        int alpha = 0;
        while (!PKGS[0].equals(((App) dashList.getAdapter().getItem(alpha)).getPackageName())) {
            alpha++;
        }
        dashList.performItemClick(null, alpha, alpha);
        dashboard.get().getWindow().getDecorView().findViewById(R.id.remapps).performClick();
        waitFor(() -> dashApps().equals(Arrays.asList(PKGS[1])));
        assertFalse(new File(DASH_DIR, PKGS[0]).exists());
    }

    @Test
    public void uninstalledAppLeavesUnlessItHasSessions() throws Exception {
        dashEntry(PKGS[0]);
        dashEntry(PKGS[1]);
        assertTrue(new File(DATA_DIR, PKGS[1] + "/20240101_120000_000").mkdirs());
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor(() -> dashApps().size() == 2);
        TextView gauge = dashboard.get().findViewById(R.id.speedoAppName);
        waitFor(() -> gauge.getText().toString().equals("App " + PKGS[0]));

        for (String pkg : new String[]{PKGS[0], PKGS[1]}) {
            pm.deletePackage(pkg);
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)));
        }
        waitFor(() -> dashApps().equals(Arrays.asList(PKGS[1])));
        assertFalse(new File(DASH_DIR, PKGS[0]).exists());
        // The speedo gauge moves on from the app that left.
        waitFor(() -> gauge.getText().toString().equals("App " + PKGS[1]));
    }

    /** An installed app with an icon and a launcher activity, as a phone's package manager lists it. */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "App " + pkg;
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new BitmapDrawable(context.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    private static void dashEntry(String pkg) throws Exception {
        File dir = new File(DASH_DIR, pkg);
        assertTrue(dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "dash.msg"))) {
            DashboardItemMessage.newBuilder().setAppName("App " + pkg).setPackageName(pkg).setAppVersion("2.0")
                    .build().writeTo(out);
        }
    }

    /** This test's packages in the dashboard list, in their order. */
    private List<String> dashApps() {
        ListView list = dashboard.get().findViewById(R.id.dashlist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String pkg = ((App) list.getAdapter().getItem(i)).getPackageName();
            if (Arrays.asList(PKGS).contains(pkg)) {
                names.add(pkg);
            }
        }
        return names;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advancing the clock also runs the gauge's animations.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void cleanUp() {
        for (String pkg : PKGS) {
            deleteTree(new File(DASH_DIR, pkg));
            deleteTree(new File(DATA_DIR, pkg));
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
