package com.lorvedex.metricscollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.User;
import com.lorvedex.metricscollector.service.UnplugDeviceMonitorService;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.ProcessUtils;

import java.io.File;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The setup tutorial: the fragment wizard, the USB debugging step and the permission monitors. */
@RunWith(RobolectricTestRunner.class)
public class TutorialFlowTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static final File SAMPLE_DASH = new File("/sdcard/lorvedex/dashboard/com.example.sampleapp");
    private static final File SAMPLE_DATA = new File("/sdcard/lorvedex/community_data/com.example.sampleapp");
    private static final File DAEMONS = new File("/sdcard/lorvedex/daemons.zip");

    /** The assets that a first run writes: none are on the phone's storage yet. */
    private static void clearAssets() {
        FileUtil.deleteRecursive(SAMPLE_DASH);
        FileUtil.deleteRecursive(SAMPLE_DATA);
        DAEMONS.delete();
    }

    /** Waits for the daemons and the sample, then opens the sample's sessions as the dashboard does. */
    private void sampleIsWrittenAndOpens() throws Exception {
        for (int i = 0; i < 200 && !(DAEMONS.exists() && new File(SAMPLE_DASH, "dash.msg").exists()
                && new File(SAMPLE_DATA, "20240101_120000_000/SummaryMessage").exists()); i++) {
            Thread.sleep(50);
            idle(50);
        }
        GBUserManager.getInstance().setUser(new User("tester@example.com"));
        DetailedLogsActivity logs = Robolectric.buildActivity(DetailedLogsActivity.class, new Intent(app, DetailedLogsActivity.class)
                .putExtra("com.lorvedex.metricscollector.PackageName", "com.example.sampleapp")
                .putExtra("com.lorvedex.metricscollector.AppName", "Sample")).setup().get();
        ListView list = logs.findViewById(R.id.loglist);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        // The sample's app is not installed: its sessions open all the same.
        assertFalse(logs.isFinishing());
        assertEquals(1, list.getAdapter().getCount());
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tutorial_page_title)).getText().toString();
    }

    /** Runs the monitor service the screen started: it waits until grant runs, then opens the next screen. */
    @SuppressWarnings("unchecked")
    private Intent monitorAfter(Runnable grant) throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
        Robolectric.buildService(cls, service).create().startCommand(0, 1);
        idle(2000);
        assertNull(shadowOf(app).getNextStartedActivity());
        grant.run();
        idle(1000);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void wizardWalksFromWelcomeToSetUpDone() throws Exception {
        // The daemon is looked up among this machine's processes: let one that another run started end first.
        for (int i = 0; i < 1200 && ProcessUtils.helperDaemonRunning() != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("a helper daemon is already running", 0, ProcessUtils.helperDaemonRunning());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setAdbEnabled(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Intent start = new Intent(app, TutorialActivity.class)
                .putExtra("tut_start_screen", Constants.TutorialScreen.WELCOME).putExtra("isitpartoftutorial", true);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, start).setup().get();

        assertEquals(app.getString(R.string.welcome_to_lorvedex), title(activity));
        activity.findViewById(R.id.actionButton).performClick();
        idle(500);
        assertEquals(app.getString(R.string.tutorial_title_2), title(activity));
        // Storage is granted and ADB is on, so both steps pass on to "continue on computer".
        activity.findViewById(R.id.actionButton).performClick();
        idle(500);
        assertEquals(app.getString(R.string.tutorial_title_4), title(activity));

        // The page waits for the helper daemon, found by its process name.
        Process daemon = new ProcessBuilder("sh", "-c", "sleep 30; :", "gbhelperdaemon").start();
        try {
            for (int i = 0; i < 100 && !title(activity).equals(app.getString(R.string.tutorial_title_5)); i++) {
                Thread.sleep(50);
                idle(100);
            }
        } finally {
            daemon.destroy();
        }
        assertEquals(app.getString(R.string.tutorial_title_5), title(activity));
        assertEquals(UnplugDeviceMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.actionButton).performClick();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageGrantedOnTheWizardWritesTheSample() throws Exception {
        clearAssets();
        Intent start = new Intent(app, TutorialActivity.class)
                .putExtra("tut_start_screen", Constants.TutorialScreen.STORAGE).putExtra("isitpartoftutorial", true);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, start).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(0, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        sampleIsWrittenAndOpens();
    }

    @Test
    public void showUrlScreenEndsTheSetUpOnceTheHelperRuns() throws Exception {
        ShowUrlActivity activity = Robolectric.buildActivity(ShowUrlActivity.class).setup().get();
        Process daemon = new ProcessBuilder("sh", "-c", "sleep 30; :", "gbhelperdaemon").start();
        Intent next = null;
        try {
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                idle(50);
                next = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            daemon.destroy();
        }
        assertEquals(UnplugDeviceActivity.class.getName(), next.getComponent().getClassName());
        // Later launches go to the dashboard.
        assertFalse(app.getSharedPreferences("onlaunch", 0).getBoolean("firstsetupdone", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usbStepWaitsWhileAdbIsOff() throws Exception {
        ShadowSettings.setAdbEnabled(false);
        ActivityController<UsbActivity> controller = Robolectric.buildActivity(UsbActivity.class).setup();
        assertFalse(controller.get().isFinishing());

        controller.get().findViewById(R.id.next).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Intent next = monitorAfter(() -> ShadowSettings.setAdbEnabled(true));
        assertEquals(ShowUrlActivity.class.getName(), next.getComponent().getClassName());

        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void storageScreenMovesOnOnceItsMonitorSeesThePermission() throws Exception {
        clearAssets();
        ActivityController<StoragePermissionActivity> controller =
                Robolectric.buildActivity(StoragePermissionActivity.class).setup();
        controller.get().findViewById(R.id.next).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Intent next = monitorAfter(() -> shadowOf(app).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals(UsbActivity.class.getName(), next.getComponent().getClassName());
        sampleIsWrittenAndOpens();
    }

    @Test
    public void storageScreenAsksAgainAfterARefusal() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        StoragePermissionActivity activity = Robolectric.buildActivity(StoragePermissionActivity.class).setup().get();
        // The prompt is built on the task's thread and shown on the main thread.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void overlayScreenReturnsOkOnceItsCheckServiceSeesThePermission() throws Exception {
        ActivityController<DrawOverOtherAppsPermissionActivity> controller =
                Robolectric.buildActivity(DrawOverOtherAppsPermissionActivity.class).setup();
        controller.get().findViewById(R.id.next).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        Intent back = monitorAfter(() -> ShadowSettings.setCanDrawOverlays(true));
        assertEquals(DrawOverOtherAppsPermissionActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back);
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }
}
