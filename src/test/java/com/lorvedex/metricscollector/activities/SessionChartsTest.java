package com.lorvedex.metricscollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;


import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.dataclasses.User;
import com.lorvedex.metricscollector.protobuf.AndroidMemUsagePBMessage.AndroidMemUsageMessage;
import com.lorvedex.metricscollector.protobuf.BattInfoPBMessage.BattInfoMessage;
import com.lorvedex.metricscollector.protobuf.BatteryConsumptionPBMessage.BatteryConsumptionMessage;
import com.lorvedex.metricscollector.protobuf.CPUInfoPBMessage.CPUInfoMessage;
import com.lorvedex.metricscollector.protobuf.CPUUsagePBMessage.CPUUsageMessage;
import com.lorvedex.metricscollector.protobuf.DiscoveryPBMessage.DiscoveryMessage;
import com.lorvedex.metricscollector.protobuf.GPUUsagePBMessage.GPUUsageMessage;
import com.lorvedex.metricscollector.protobuf.SwapTimeStampsPBMessage.SwapTimeStampsMessage;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.MathUtil;
import com.google.protobuf.MessageLite;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.ShinobiChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sessions of an app, their chart pages and the summary after a recording, from behind the sign-in gate. */
@RunWith(RobolectricTestRunner.class)
public class SessionChartsTest {
	private static final String PKG = "com.example.game";
	private static final long T0 = 1700000000000L;
	private static final int[] FPS = {55, 60, 48, 52, 52, 58};
	private static final float[] CPU = {12.5f, 30f, 22f, 18f, 25f, 20f};
	private static final int[] MEM = {210, 215, 230, 228, 240, 236};
	private static final int[] BAT = {90, 90, 89, 89, 88, 88};
	private static final float[] TEMP = {30.5f, 31f, 31.5f, 32f, 32f, 32.5f};
	private static final float[] GPU = {40f, 45f, 50f, 35f, 60f, 55f};

	private final android.content.Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signInAndInstall() {
		// The phone's storage holds no earlier session of the app.
		FileUtil.deleteRecursive(FileUtil.getLogDir(PKG));
		// A signed-in user with a paid (not time-based) allowance, as the app keeps it after sign-in.
		GBUserManager.getInstance().setUser(new User("tester@example.com"));
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.versionName = "1.2";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		info.applicationInfo.nonLocalizedLabel = "Game";
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void sessionListShowsSessionAndOpeningMarksItRead() throws Exception {
		File session = writeSession("20240102_101500_000");
		ActivityController<DetailedLogsActivity> controller = Robolectric.buildActivity(DetailedLogsActivity.class, logsIntent()).setup();
		DetailedLogsActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.loglist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		View row = list.getAdapter().getView(0, null, list);
		assertEquals(context.getString(R.string.log_time) + " - 20m 0s", ((TextView) row.findViewById(R.id.timeplayed)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.new_notification).getVisibility());

		list.performItemClick(row, 0, 0);
		Intent chart = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
		assertEquals(session.getAbsolutePath(), chart.getStringExtra("logName"));
		assertTrue(new File(session, "lhbr").exists());
	}

	@Test
	public void chartPagesHoldTheSessionValues() throws Exception {
		File session = writeSession("20240102_101500_000");
		ChartActivity activity = Robolectric.buildActivity(ChartActivity.class, chartIntent(session)).setup().get();
		int[] charts = {R.id.fpschart, R.id.fpsdeviationchart, R.id.snapshotchart, R.id.cpuusagechart, R.id.cpupiethreadchart,
				R.id.memusagechart, R.id.batchart, R.id.battemperaturechart, R.id.gpuchart};
		waitFor(() -> {
			for (int id : charts)
				if (chart(activity, id).getShinobiChart().getSeries().isEmpty())
					return false;
			return true;
		});

		assertEquals(ints(FPS), yValues(activity, R.id.fpschart));
		assertEquals(ints(FPS), yValues(activity, R.id.snapshotchart));
		assertEquals(floats(CPU), yValues(activity, R.id.cpuusagechart));
		assertEquals(ints(MEM), yValues(activity, R.id.memusagechart));
		assertEquals(ints(BAT), yValues(activity, R.id.batchart));
		assertEquals(floats(TEMP), yValues(activity, R.id.battemperaturechart));
		assertEquals(floats(GPU), yValues(activity, R.id.gpuchart));
		// The thread pie is the first sample's threads, topped up to 100 with "Others".
		DataAdapter<?, ?> pie = chart(activity, R.id.cpupiethreadchart).getShinobiChart().getSeries().get(0).getDataAdapter();
		assertEquals("render", pie.get(1).getX());
		assertEquals(50f, pie.get(2).getY());
		// 2 points of battery over the x axis' 4 whole seconds (1 ms to 5000 ms): 1800 % per hour.
		assertEquals("Batt Drain: 1800% per hr", ((TextView) activity.findViewById(R.id.batinfodrain)).getText().toString());
		assertEquals("52 FPS ", ((TextView) activity.findViewById(R.id.fpsmedian1)).getText().toString());
	}

	@Test
	public void summaryPageGivesNoBatteryLifeWhenTheLevelHeldAndRoundsTheRating() throws Exception {
		ChartActivity activity = Robolectric.buildActivity(ChartActivity.class, chartIntent(writeSession("20240102_101500_000", 90, 3.755f))).setup().get();
		TextView life = activity.findViewById(R.id.batterydrainrate1);
		waitFor(() -> life.getText().length() > 0);
		assertEquals(context.getString(R.string.not_av), life.getText().toString());
		// Past three quarters the rating rounds up to the next whole star.
		assertEquals(4f, ((RatingBar) activity.findViewById(R.id.perfrate1)).getRating(), 0f);
	}

	@Test
	public void tappingAMomentShowsItsSnapshotBesideTheChart() throws Exception {
		ChartActivity activity = Robolectric.buildActivity(ChartActivity.class, chartIntent(writeSession("20240102_101500_000"))).setup().get();
		ShinobiChart chart = chart(activity, R.id.snapshotchart).getShinobiChart();
		waitFor(() -> !chart.getSeries().isEmpty());
		activity.findViewById(R.id.snapshot).performClick();
		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 320, 470);
		ImageView image = activity.findViewById(R.id.snapshotimageview);
		// The scroll hint shows over the chart and leaves the image its room.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollhelpersnapshot).getVisibility());
		assertTrue(image.getHeight() > 0);

		// A tap on the first second's point loads that second's screenshot.
		Rect plot = chart.getCanvasRect();
		float y = plot.bottom - plot.height() * FPS[0] / 70f;
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, plot.left, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, plot.left, y, 0));
		waitFor(() -> image.getDrawable() != null);
		assertEquals(4, image.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void freeUserGetsTheResourcesPageInsteadOfTheDetailPages() throws Exception {
		User free = new User("tester@example.com");
		free.getUserAllowance().setTimeBased(true); // minutes only, no paid seconds
		GBUserManager.getInstance().setUser(free);
		ChartActivity activity = Robolectric.buildActivity(ChartActivity.class, chartIntent(writeSession("20240102_101500_000"))).setup().get();
		waitFor(() -> !chart(activity, R.id.resourcescpuchart).getShinobiChart().getSeries().isEmpty()
				&& !chart(activity, R.id.resourcesgpuchart).getShinobiChart().getSeries().isEmpty()
				&& !chart(activity, R.id.snapshotchart).getShinobiChart().getSeries().isEmpty());

		assertEquals(floats(CPU), yValues(activity, R.id.resourcescpuchart));
		assertEquals(floats(GPU), yValues(activity, R.id.resourcesgpuchart));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.resourcesstats).getVisibility());
		for (int page : new int[] {R.id.cpustats, R.id.gpustats, R.id.batdrain, R.id.snapshot})
			assertEquals(View.GONE, activity.findViewById(page).getVisibility());
		assertTrue(chart(activity, R.id.fpschart).getShinobiChart().getSeries().isEmpty());
	}

	@Test
	public void sessionSummaryAnimatesTheMedianFps() throws Exception {
		writeSession("20240102_101500_000");
		App app = new App();
		app.setPackageName(PKG);
		app.setTitle("Game");
		Intent intent = new Intent(context, SessionSummaryActivity.class).putExtra("com.lorvedex.metricscollector.PackageName", PKG)
				.putExtra("logName", "20240102_101500_000").putExtra("com.lorvedex.metricscollector.ProfiledApp", app);
		SessionSummaryActivity activity = Robolectric.buildActivity(SessionSummaryActivity.class, intent).setup().get();
		ProgressBar bar = activity.findViewById(R.id.fpsBar);
		// The bar animates up to the median FPS read from the session's summary.
		waitFor(() -> bar.getProgress() == 52);
		assertEquals(60, bar.getMax());
	}

	@Test
	public void deletingASessionRemovesItsFolderAndUpdatesTheList() throws Exception {
		File older = writeSession("20240101_090000_000");
		File newer = writeSession("20240102_101500_000");
		DetailedLogsActivity activity = Robolectric.buildActivity(DetailedLogsActivity.class, logsIntent()).setup().get();
		ListView list = activity.findViewById(R.id.loglist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// A row checked in a delete mode that Back then ends is not deleted later.
		activity.findViewById(R.id.remlog).performClick();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.checkBoxLog).getVisibility());

		activity.findViewById(R.id.remlog).performClick();
		// In delete mode a row shows its check box, and its name and time beside it.
		View row = list.getAdapter().getView(0, null, list);
		row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 320, row.getMeasuredHeight());
		View names = (View) row.findViewById(R.id.logfilename).getParent();
		assertEquals(View.VISIBLE, row.findViewById(R.id.checkBoxLog).getVisibility());
		assertTrue(names.getLeft() >= row.findViewById(R.id.checkBoxLog).getRight() && names.getWidth() > 100);
		String first = ((com.lorvedex.metricscollector.dataclasses.LogInfo) list.getAdapter().getItem(0)).getLogName();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		activity.deleteLogs();
		waitFor(() -> list.getAdapter().getCount() == 1);

		File deleted = first.equals(older.getName()) ? older : newer;
		assertFalse(deleted.exists());
		assertTrue((first.equals(older.getName()) ? newer : older).exists());
		Intent broadcast = shadowOf((android.app.Application) context).getBroadcastIntents().get(0);
		assertEquals("LogsDeleted", broadcast.getAction());
		assertTrue(broadcast.getBooleanExtra("logsPresent", false));
	}

	private Intent logsIntent() {
		return new Intent(context, DetailedLogsActivity.class).putExtra("com.lorvedex.metricscollector.PackageName", PKG)
				.putExtra("com.lorvedex.metricscollector.AppName", "Game");
	}

	private Intent chartIntent(File session) {
		return new Intent(context, ChartActivity.class).putExtra("logName", session.getAbsolutePath())
				.putExtra("com.lorvedex.metricscollector.AppName", "Game").putExtra("com.lorvedex.metricscollector.PackageName", PKG);
	}

	private static ChartFragment chart(Activity activity, int id) {
		return (ChartFragment) activity.getFragmentManager().findFragmentById(id);
	}

	private static List<Object> yValues(Activity activity, int id) {
		DataAdapter<?, ?> data = chart(activity, id).getShinobiChart().getSeries().get(0).getDataAdapter();
		List<Object> ys = new ArrayList<>();
		for (int i = 0; i < data.size(); i++)
			ys.add(data.get(i).getY());
		return ys;
	}

	private static List<Object> ints(int[] values) {
		List<Object> list = new ArrayList<>();
		for (int v : values)
			list.add(v);
		return list;
	}

	private static List<Object> floats(float[] values) {
		List<Object> list = new ArrayList<>();
		for (float v : values)
			list.add(v);
		return list;
	}

	/** Runs the main looper until the condition holds; the app's loaders run on their own threads. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	/** A session folder as a recording leaves it: the summary through the app's writer, one record per second for the rest. */
	private File writeSession(String name) throws IOException {
		return writeSession(name, 80, 0f);
	}

	private File writeSession(String name, int lastBatReading, float perfRating) throws IOException {
		File dir = new File(FileUtil.getLogDir(PKG), name);
		assertTrue(dir.mkdirs());
		Summary summary = new Summary();
		summary.setFpsMedian(52);
		summary.setTimePlayed(1200);
		summary.setFirstBatReading(90);
		summary.setLastBatReading(lastBatReading);
		summary.setPerfRating(perfRating);
		summary.setCpuUsageMedian(21f);
		summary.setMinAbsTSCharts(T0);
		summary.setVersionCode(400);
		MathUtil.writePBFile(dir.getAbsolutePath(), summary);
		write(dir, "DiscoveryMessage", DiscoveryMessage.newBuilder().setAppname("Game").setAppversion("1.2")
				.setGpuvendor("Qualcomm").setGpurenderer("Adreno 640").build());
		write(dir, "CPUInfoMessage", CPUInfoMessage.newBuilder().setNumCores(4).setProcessor("Test CPU")
				.setMaxCpuFrequency(2000000f).setMinCpuFrequency(300000f).build());
		write(dir, "BattInfoMessage", BattInfoMessage.newBuilder().setVoltage(4100).setTechnology("Li-ion").build());
		for (int i = 0; i < FPS.length; i++) {
			long ts = T0 + i * 1000L;
			write(dir, "SwapTimeStampsMessage", SwapTimeStampsMessage.newBuilder().setLen(1).addTimeStamps(ts).addFpsVal(FPS[i]).build());
			write(dir, "CPUUsageMessage", CPUUsageMessage.newBuilder().setUsage(CPU[i]).setTimeStamp(ts)
					.addThreadsUsage(30f).addThreadsUsage(20f).setThreadName0("main").setThreadName1("render").build());
			write(dir, "AndroidMemUsageMessage", AndroidMemUsageMessage.newBuilder().setTotal(MEM[i]).setNative(80).setJava(60)
					.setGraphics(40).setTimeStamp(ts).build());
			write(dir, "BatteryConsumptionMessage", BatteryConsumptionMessage.newBuilder().setBatteryLevel(BAT[i])
					.setBatteryTemperature(TEMP[i]).setTimeStamp(ts).build());
			write(dir, "GPUUsageMessage", GPUUsageMessage.newBuilder().setUsage(GPU[i]).setTimeStamps(ts).build());
		}
		File shots = new File(dir, "fbsnapshots");
		assertTrue(shots.mkdirs());
		try (OutputStream out = new FileOutputStream(new File(shots, "0001.png"))) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return dir;
	}

	private static void write(File dir, String file, MessageLite message) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(dir, file), true)) {
			message.writeDelimitedTo(out);
		}
	}
}
