package com.lorvedex.metricscollector.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lorvedex.metricscollector.dataclasses.User;
import com.lorvedex.metricscollector.protobuf.DiscoveryPBMessage.DiscoveryMessage;
import com.lorvedex.metricscollector.protobuf.ZippingServicePBMessage.ZippingServiceMessage;
import com.lorvedex.metricscollector.service.ZipService;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.lorvedex.metricscollector.StandInServer;

import standin.WebServiceStandIn;

/** Sessions are zipped and uploaded to the web service stand-in chosen in the server setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipAndSyncTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private WebServiceStandIn standIn;
    private File appDir;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.startAndSelect(tmp.newFolder());
        // The sync sends every session on the phone's storage: only this test's are there.
        FileUtil.deleteRecursive(new File(Environment.getExternalStorageDirectory(), "lorvedex/community_data"));
        appDir = new File(Environment.getExternalStorageDirectory(), "lorvedex/community_data/com.example.game");
        appDir.mkdirs();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static List<String> entries(Path zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip.toFile()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void recordedSessionGetsItsSummaryIsUploadedAndMarkedSent() throws Exception {
        // A session whose recording stopped before its summary was written.
        File session = new File(appDir, "20240101_120000_000");
        session.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(session, "DiscoveryMessage"))) {
            DiscoveryMessage.newBuilder().setManufacturer("Acme").setAppname("Game")
                    .setApppackagename("com.example.game").setStarttime(1000L).build().writeDelimitedTo(out);
        }
        DataOutputStream cpu = new DataOutputStream(new FileOutputStream(new File(session, "CPUUsageMessage")));
        new NewCpuUsageWriterThread(new float[][]{{40f}, {60f}}, new float[]{0f, 0f}, new float[][]{{}, {}},
                new long[]{1000L, 3000L}, new NewCPUUsageThread.TmpThread[][]{{}, {}}, new boolean[][]{{}, {}}, 2)
                .setCpuUsageFile(cpu).run();
        cpu.close();
        new File(session, "RECORDING").createNewFile();

        new ZipAndSyncForegroundThread(Robolectric.buildActivity(Activity.class).setup().get()).run();

        assertEquals(1, standIn.getUploads().size());
        List<String> names = entries(standIn.getUploads().get(0));
        String prefix = "com.example.game/20240101_120000_000/";
        assertTrue(names.containsAll(Arrays.asList(prefix + "DiscoveryMessage", prefix + "CPUUsageMessage", prefix + "SummaryMessage")));
        assertTrue(new File(session, "SENT").exists());
        assertFalse(new File(session, "SENDING").exists());
        assertFalse(new File(session, "RECORDING").exists());
    }

    @Test
    public void rejectedSessionIsMarkedFailedAndReportedFromTheDialog() throws Exception {
        // Signed in with the stand-in: the issue report is posted with the user's token.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Server server = new ServerManager(activity).getSelectedServer();
        StandInServer.register("tester%40example.com");
        GBUserManager users = GBUserManager.getInstance();
        assertTrue(users.login(server, "tester@example.com", "pw", activity));
        users.setUser(new User("tester@example.com"));

        // A session folder with nothing in it zips to an archive the server cannot read.
        File session = new File(appDir, "20240101_130000_000");
        session.mkdirs();

        new ZipAndSyncForegroundThread(activity).run();

        assertTrue(new File(session, "FAILED").exists());
        assertTrue(standIn.getUploads().isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (standIn.getIssues().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, standIn.getIssues().size());
        assertEquals("tester@example.com", standIn.getIssues().get(0).get("user"));
        assertTrue(String.valueOf(standIn.getIssues().get(0).get("body")).contains("20240101_130000_000.zip"));
    }

    @Test
    public void zipServiceStartedByTheComputerLeavesItsStatusForIt() throws Exception {
        // The computer starts it from its shell, so it is exported.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName zipService = new ComponentName(app, ZipService.class);
        assertTrue(app.getPackageManager().getServiceInfo(zipService, 0).exported);
        File session = new File(appDir, "20240101_140000_000");
        session.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(session, "DiscoveryMessage"))) {
            DiscoveryMessage.newBuilder().setAppname("Game").build().writeDelimitedTo(out);
        }

        Robolectric.buildService(ZipService.class, new Intent().setComponent(zipService)).create().startCommand(0, 1);
        File status = new File(Environment.getExternalStorageDirectory(), "lorvedex/zipped/ZippingServiceMessage");
        for (long end = System.currentTimeMillis() + 20000; !status.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        ZippingServiceMessage message;
        try (FileInputStream in = new FileInputStream(status)) {
            message = ZippingServiceMessage.parseDelimitedFrom(in);
        }
        assertTrue(message.getSuccessfulZipping());
        assertEquals(Arrays.asList(session.getAbsolutePath()), message.getZippedFoldersList());
        assertTrue(entries(new File(status.getParentFile(), message.getZipFileName()).toPath())
                .contains("com.example.game/20240101_140000_000/DiscoveryMessage"));
    }
}
