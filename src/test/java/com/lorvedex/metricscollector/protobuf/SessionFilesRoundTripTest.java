package com.lorvedex.metricscollector.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorvedex.config.SessionReport;
import com.lorvedex.errors.AppConstants;
import com.lorvedex.metricscollector.dataclasses.CpuUsageData;
import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.CPUUsageLoadedListener;
import com.lorvedex.metricscollector.interfaces.SummaryReaderListener;
import com.lorvedex.metricscollector.threads.BatteryStatsLoaderThread;
import com.lorvedex.metricscollector.threads.CPUUsageLoaderThread;
import com.lorvedex.metricscollector.threads.NewCPUUsageThread;
import com.lorvedex.metricscollector.threads.NewCpuUsageWriterThread;
import com.lorvedex.metricscollector.threads.SummaryReaderThread;
import com.lorvedex.metricscollector.utils.MathUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A session folder written by the app's own writers is read back by its own loaders, and by
 * SessionReport, whose summary the app reads in turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionFilesRoundTripTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static NewCPUUsageThread.TmpThread thread(String name, float usage) {
        NewCPUUsageThread.TmpThread t = new NewCPUUsageThread.TmpThread();
        t.name = name;
        t.usage = usage;
        return t;
    }

    @Test
    public void cpuSamplesWrittenByTheWriterAreLoadedBack() throws Exception {
        File dir = tmp.newFolder("20240101_120000_000");
        DataOutputStream usage = new DataOutputStream(new FileOutputStream(new File(dir, "CPUUsageMessage")));
        DataOutputStream cores = new DataOutputStream(new FileOutputStream(new File(dir, "CPUCoresUsageMessage")));
        // The second usage row is above 100 and is clamped; the third is negative and is left out
        // of CPUUsageMessage, while its total still reaches CPUCoresUsageMessage.
        new NewCpuUsageWriterThread(new float[][]{{40f, 5f, 2f}, {130f, 6f, 3f}, {-1f, 0f, 0f}},
                new float[]{55f, 70f, 10f}, new float[][]{{}, {}, {}}, new long[]{1000L, 2000L, 3000L},
                new NewCPUUsageThread.TmpThread[][]{{thread("main", 30f), thread("RenderThread", 8f)}, {null}, {}},
                new boolean[][]{{}, {}, {}}, 3)
                .setCpuUsageFile(usage).setCpuCoresFile(cores).setCollectSelf(true).setCollectTotal(true).run();
        usage.close();
        cores.close();

        final CpuUsageData[] loaded = new CpuUsageData[1];
        CPUUsageLoaderThread loader = new CPUUsageLoaderThread(new CPUUsageLoadedListener() {
            public void cpuUsageLoaded(CpuUsageData data) { loaded[0] = data; }
            public void cpuMedianLoaded() { }
            public void cpuCoresUsageLoaded() { }
            public void cpuRelativeTSLoaded() { }
        });
        loader.setFileName(dir.getPath());
        loader.setNumCores(1);
        loader.run();

        CpuUsageData data = loaded[0];
        assertEquals(Arrays.asList(40f, 100f), data.getCpuUsage());
        assertEquals(Arrays.asList(1000L, 2000L), data.getCpuUsageTimeStamps());
        assertEquals(Arrays.asList(5f, 6f), data.getCpuUsageMetrics());
        assertEquals(Arrays.asList(2f, 3f), data.getCpuUsageDaemon());
        assertTrue(data.isSelfMetrics());
        assertEquals(Arrays.asList(Arrays.asList("main", "RenderThread")), data.getThreadsName());
        assertEquals(Arrays.asList(Arrays.asList(30f, 8f)), data.getThreadsUsage());
        assertEquals(Arrays.asList(55f, 70f, 10f), data.getTotalCpuUsage());
        assertEquals(Arrays.asList(0L, 1000L), data.getRelativeCpuUsageTimeStamps());
    }

    @Test
    public void summaryWrittenByMathUtilIsReadBySummaryReader() throws Exception {
        File dir = tmp.newFolder("20240101_120000_001");
        Summary written = new Summary();
        written.setFpsMedian(58);
        written.setCpuUsageMedian(23.5f);
        written.setTimePlayed(95L);
        written.setFirstBatReading(80);
        written.setLastBatReading(78);
        written.setMinAbsTSCharts(1700000000123L);
        written.setVersionCode(400L);
        written.setDataSetName("community");
        written.setDevFpsPercentage(87.5);
        MathUtil.writePBFile(dir.getPath(), written);

        Summary s = readSummary(dir);
        assertEquals(58, s.getFpsMedian());
        assertEquals(23.5f, s.getCpuUsageMedian(), 0f);
        assertEquals(95L, s.getTimePlayed());
        assertEquals(80, s.getFirstBatReading());
        assertEquals(78, s.getLastBatReading());
        assertEquals(1700000000123L, s.getMinAbsTSCharts());
        assertEquals(400L, s.getVersionCode());
        assertEquals("community", s.getDataSetName());
        assertEquals(87.5, s.getDevFpsPercentage(), 0);
    }

    private static Summary readSummary(File dir) {
        final Summary[] read = new Summary[1];
        SummaryReaderThread reader = new SummaryReaderThread(new SummaryReaderListener() {
            public void summaryLoaded(LogInfo logInfo, Summary summary) { read[0] = summary; }
        });
        reader.setFileName(dir.getPath());
        reader.run();
        return read[0];
    }

    @Test
    public void sessionReportSummarisesTheAppsFilesForTheAppsSummaryReader() throws Exception {
        File dir = tmp.newFolder("20240101_120000_002");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "DiscoveryMessage"))) {
            DiscoveryPBMessage.DiscoveryMessage.newBuilder().setManufacturer("Acme").setAppname("Game")
                    .setBatteryCapacity(3000).setStarttime(1000L).build().writeDelimitedTo(out);
        }
        DataOutputStream usage = new DataOutputStream(new FileOutputStream(new File(dir, "CPUUsageMessage")));
        new NewCpuUsageWriterThread(new float[][]{{40f}, {30f}, {60f}}, new float[]{0f, 0f, 0f}, new float[][]{{}, {}, {}},
                new long[]{1000L, 2000L, 4000L}, new NewCPUUsageThread.TmpThread[][]{{}, {}, {}}, new boolean[][]{{}, {}, {}}, 3)
                .setCpuUsageFile(usage).run();
        usage.close();

        new SessionReport(dir.getPath(), AppConstants.PlatformType.ANDROID_APP).writeSummary();

        Summary s = readSummary(dir);
        assertEquals(40f, s.getCpuUsageMedian(), 0f);
        assertEquals(1000L, s.getMinAbsTSCharts());
        assertEquals(3L, s.getTimePlayed());
    }

    @Test
    public void batteryStatsNameTheAppFromPsAfterAnEndWithNoStart() throws Exception {
        File dir = tmp.newFolder("20240101_120000_003");
        // The history opens on the game already on top, so its end has no start; ps.txt names its uid.
        Files.write(new File(dir, "batstats.txt").toPath(), Arrays.asList("RESET:TIME: 2024-01-01-12-00-00",
                "  +1s000ms (2) 100 -top=u0a86:\"com.example.game\"", "", "Statistics since last charge",
                "  Estimated power use (mAh):", "    Capacity: 3000, Computed drain: 10, actual drain: 10",
                "    Uid u0a86: 30", ""));
        Files.write(new File(dir, "ps.txt").toPath(), Arrays.asList("u0_a86  4321  1  0 0 S com.example.game"));
        final int[] capacity = new int[1];
        BatteryStatsLoaderThread loader = new BatteryStatsLoaderThread(RuntimeEnvironment.getApplication(),
                c -> capacity[0] = c);
        loader.setFileName(dir.getPath());
        loader.run();

        assertEquals(3000, capacity[0]);
        try (FileInputStream in = new FileInputStream(new File(dir, "BatStatsMessage"))) {
            BatStatsPBMessage.BatStatsMessage message = BatStatsPBMessage.BatStatsMessage.parseDelimitedFrom(in);
            assertEquals("com.example.game", message.getInfoPerPackage(0).getPackageName());
        }
    }
}
