package com.lorvedex.metricscollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.StandInServer;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.dataclasses.User;
import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage.DashboardItemMessage;
import com.lorvedex.metricscollector.protobuf.SummaryPBMessage.SummaryMessage;
import com.lorvedex.metricscollector.threads.SummaryReaderThread;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.ShellCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.WebServiceStandIn;

/** The dashboard: apps added from the installed ones, removed, sorted by their scores, dropped when uninstalled. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final File DASH = new File("/sdcard/lorvedex/dashboard");
    /** Where the dashboard loader looks for an app's sessions. */
    private static final File DATA = new File("/sdcard/lorvedex/community_data");
    /** Other runs on this machine may use the shared dashboard folder; these tests look at their own apps only. */
    private static final String PKG = "com.example.dashtest.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        tearDown();
        install(PKG + "alpha", "Alpha");
        install(PKG + "beta", "Beta");
        install(PKG + "gamma", "Gamma");
    }

    @After
    public void tearDown() {
        for (String name : new String[] {"alpha", "beta", "gamma"}) {
            delete(new File(DASH, PKG + name));
            delete(new File(DATA, PKG + name));
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Lets background loaders finish and their results reach the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Advancing the clock also runs the speedo gauge's animations.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            App app = (App) list.getAdapter().getItem(i);
            if (app.getPackageName().startsWith(PKG)) titles.add(app.getTitle());
        }
        return titles;
    }

    private static int position(ListView list, String title) {
        int pos = 0;
        while (!title.equals(((App) list.getAdapter().getItem(pos)).getTitle())) pos++;
        return pos;
    }

    private static void clickRow(Activity activity, int listId, String title) {
        ListView list = activity.findViewById(listId);
        int pos = position(list, title);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private static void writeDashItem(String pkg, String name) throws Exception {
        File dir = new File(DASH, pkg);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "dash.msg"))) {
            DashboardItemMessage.newBuilder().setAppName(name).setPackageName(pkg).setAppVersion("2.0").build().writeTo(out);
        }
    }

    private static DashboardActivity dashboard(int rows) throws Exception {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> rows(dash, R.id.dashlist).size() == rows);
        return dash;
    }

    @Test
    public void addsTwoInstalledAppsThenRemovesOne() throws Exception {
        DashboardActivity dash = dashboard(0);
        ShadowActivity shadowDash = shadowOf(dash);
        shadowDash.clickMenuItem(R.id.dash_add_apps);
        Intent pick = shadowDash.getNextStartedActivityForResult().intent;
        assertEquals(InstalledAppsActivity.class.getName(), pick.getComponent().getClassName());

        InstalledAppsActivity installed = Robolectric.buildActivity(InstalledAppsActivity.class, pick).setup().get();
        waitFor(() -> rows(installed, R.id.allappList).size() == 3);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(installed, R.id.allappList));
        clickRow(installed, R.id.allappList, "Alpha");
        clickRow(installed, R.id.allappList, "Gamma");
        installed.getWindow().getDecorView().findViewById(R.id.addapps).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(installed).getResultCode());

        shadowDash.receiveResult(pick, Activity.RESULT_OK, shadowOf(installed).getResultIntent());
        waitFor(() -> rows(dash, R.id.dashlist).size() == 2);
        assertEquals(Arrays.asList("Alpha", "Gamma"), rows(dash, R.id.dashlist));
        try (FileInputStream in = new FileInputStream(new File(DASH, PKG + "gamma/dash.msg"))) {
            DashboardItemMessage item = DashboardItemMessage.parseFrom(in);
            assertEquals("Gamma", item.getAppName());
            assertEquals("2.0", item.getAppVersion());
        }

        shadowDash.clickMenuItem(R.id.dash_remove_apps);
        clickRow(dash, R.id.dashlist, "Alpha");
        dash.getWindow().getDecorView().findViewById(R.id.remapps).performClick();
        waitFor(() -> rows(dash, R.id.dashlist).size() == 1);
        assertEquals(Arrays.asList("Gamma"), rows(dash, R.id.dashlist));
        assertFalse(new File(DASH, PKG + "alpha").exists());
    }

    private static void writeSession(String pkg, float perfRating, int batScore) throws Exception {
        File session = new File(Environment.getExternalStorageDirectory(), "lorvedex/community_data/" + pkg + "/20240101_120000_000");
        session.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(session, "SummaryMessage"))) {
            SummaryMessage.newBuilder().setTimePlayed(20 * 60).setGbPerfRating(perfRating).setGbBatScore(batScore)
                    .build().writeDelimitedTo(out);
        }
    }

    @Test
    public void sortOrdersFollowTheScores() throws Exception {
        writeDashItem(PKG + "alpha", "Alpha");
        writeDashItem(PKG + "beta", "Beta");
        writeDashItem(PKG + "gamma", "Gamma");
        writeSession(PKG + "alpha", 2.0f, 90);
        writeSession(PKG + "beta", 4.5f, 40);
        DashboardActivity dash = dashboard(3);
        ListView list = dash.findViewById(R.id.dashlist);
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                App app = (App) list.getAdapter().getItem(i);
                if (app.getPackageName().startsWith(PKG) && !app.isScorePresent()) return false;
            }
            return true;
        });

        shadowOf(dash).clickMenuItem(R.id.dash_sort_perf);
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), rows(dash, R.id.dashlist));
        shadowOf(dash).clickMenuItem(R.id.dash_sort_bat);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(dash, R.id.dashlist));
    }

    @Test
    public void aRemovedPackageLeavesTheDashboardUnlessItHasSessions() throws Exception {
        writeDashItem(PKG + "alpha", "Alpha");
        writeDashItem(PKG + "beta", "Beta");
        assertTrue(new File(DATA, PKG + "beta/20240101_120000_000").mkdirs());
        DashboardActivity dash = dashboard(2);
        TextView gauge = dash.findViewById(R.id.speedoAppName);
        waitFor(() -> gauge.getText().toString().equals("Alpha"));

        for (String name : new String[] {"alpha", "beta"}) {
            shadowOf(app.getPackageManager()).deletePackage(PKG + name);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG + name)));
        }
        waitFor(() -> rows(dash, R.id.dashlist).equals(Arrays.asList("Beta")));
        assertFalse(new File(DASH, PKG + "alpha").exists());
        // The gauge moves on from the app that left.
        waitFor(() -> gauge.getText().toString().equals("Beta"));
    }

    /** The app's process runs in this one, and the battery and the server setting are as a phone has them. */
    private void recordingHost() throws Exception {
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(PKG + "alpha", pid, new String[] {PKG + "alpha"})));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The recording hooks go to this machine, where nothing listens on port 9.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_markers_capture", true)
                .putBoolean("gb_enterprise_login", true)
                .putString("gbServers", "[{\"name\":\"here\",\"ip\":\"127.0.0.1\",\"bPort\":9,\"selected\":true,\"https\":false}]").commit();
        writeDashItem(PKG + "alpha", "Alpha");
    }

    private static View overlay(int id) throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        for (Object view : new ArrayList<>((List<?>) views.get(global))) {
            if (((View) view).findViewById(id) != null) return ((View) view).findViewById(id);
        }
        return null;
    }

    private static void play(DashboardActivity dash, String title) {
        ListView list = dash.findViewById(R.id.dashlist);
        list.getAdapter().getView(position(list, title), null, list).findViewById(R.id.play_arrow).performClick();
    }

    @Test
    public void playRecordsTheAppWithItsOverlaysThenItsSummaryLeadsBack() throws Exception {
        recordingHost();
        GBUserManager.getInstance().setUser(new User("tester@example.com"));
        ShadowSettings.setCanDrawOverlays(true);
        Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "gbhelperdaemon.HelperDaemon").redirectErrorStream(true).redirectOutput(new File("target/helperdaemon.log")).start();
        try {
            waitFor(() -> {
                try (Socket listening = new Socket(InetAddress.getLocalHost(), 16116)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            DashboardActivity dash = dashboard(1);
            play(dash, "Alpha");
            // The app is launched and recorded, with the timer and the live FPS over it.
            Intent[] launched = new Intent[1];
            waitFor(() -> (launched[0] = launched[0] != null ? launched[0] : shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(PKG + "alpha", launched[0].getPackage());
            TextView[] fps = new TextView[1];
            waitFor(() -> {
                try {
                    fps[0] = (TextView) overlay(R.id.fpsText);
                    return fps[0] != null && overlay(R.id.chronometer1) != null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            waitFor(() -> fps[0].getText().toString().matches("[1-9][0-9]*"));
            overlay(R.id.marker).performClick();
            overlay(R.id.button1).performClick();

            Intent summary = null;
            for (int i = 0; i < 3000 && summary == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                summary = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(SessionSummaryActivity.class.getName(), summary.getComponent().getClassName());
            assertEquals(PKG + "alpha", summary.getStringExtra("com.lorvedex.metricscollector.PackageName"));
            File session = new File(DATA, PKG + "alpha/" + summary.getStringExtra("logName"));
            assertTrue(new File(session, "MarkersMessage").length() > 0);
            Summary[] written = new Summary[1];
            SummaryReaderThread reader = new SummaryReaderThread((log, s) -> written[0] = s);
            reader.setFileName(session.getPath());
            reader.run();

            // The summary shows the session's median FPS (on a bar up to 60); leaving it returns to the dashboard.
            SessionSummaryActivity shown = Robolectric.buildActivity(SessionSummaryActivity.class, summary).setup().get();
            ProgressBar bar = shown.findViewById(R.id.fpsBar);
            waitFor(() -> bar.getProgress() == Math.min((int) written[0].getFpsMedian(), 60));
            assertTrue(written[0].getFpsMedian() > 0);
            shown.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            daemon.destroy();
            daemon.waitFor();
        }
    }

    @Test
    public void playRefusesWithoutAllowanceOverlayPermissionOrHelper() throws Exception {
        recordingHost();
        for (int i = 0; i < 1200 && ProcessUtils.helperDaemonRunning() != 0; i++) {
            Thread.sleep(100);
        }
        // No user known yet: a kept account whose allowance the server refuses, on every press; then an expired one.
        WebServiceStandIn standIn = StandInServer.startAndSelect(Files.createTempDirectory("standin").toFile());
        DashboardActivity dash = dashboard(1);
        try {
            StandInServer.register("kept@example.com");
            AccountManager.get(app).addAccountExplicitly(new Account("kept@example.com", app.getString(R.string.authenticator_account_type)), "pw", null);
            ShadowSettings.setCanDrawOverlays(true);
            play(dash, "Alpha");
            waitFor(() -> ShadowToast.shownToastCount() == 1);
            play(dash, "Alpha");
            waitFor(() -> ShadowToast.shownToastCount() == 2);
        } finally {
            standIn.stop();
        }
        User expired = new User("tester@example.com");
        expired.getUserAllowance().setEndDate(System.currentTimeMillis() - 1000);
        GBUserManager.getInstance().setUser(expired);
        play(dash, "Alpha");
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.no_valid_allowance), ShadowToast.getTextOfLatestToast());

        GBUserManager.getInstance().setUser(new User("tester@example.com"));
        ShadowSettings.setCanDrawOverlays(false);
        play(dash, "Alpha");
        assertEquals(DrawOverOtherAppsPermissionActivity.class.getName(),
                shadowOf(dash).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // No helper runs, and root cannot start one here: the app says how to start it.
        ShadowSettings.setCanDrawOverlays(true);
        play(dash, "Alpha");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()
                .equals(app.getString(R.string.continue_on_computer_NotFirst)));
        assertFalse(new File(DATA, PKG + "alpha").exists());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void rootCommandWaitEndsWhenTheCommandCompletesJustAfterItsCheck() throws Exception {
        // The command completes between pause's first look and its wait, so no notify comes after the wait begins.
        boolean[] completed = {false};
        ShellCommand command = new ShellCommand(null, 0, "true") {
            @Override
            public boolean isFinished() {
                boolean was = completed[0];
                completed[0] = true;
                return was;
            }
        };
        Thread waiting = new Thread(command::pause);
        waiting.setDaemon(true);
        waiting.start();
        waiting.join(5000);
        assertFalse(waiting.isAlive());
    }
}
