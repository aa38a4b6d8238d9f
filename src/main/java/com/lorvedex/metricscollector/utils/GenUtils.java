package com.lorvedex.metricscollector.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.lorvedex.metricscollector.asynctasks.AssetsWriter;
import com.lorvedex.metricscollector.asynctasks.LogoutTask;
import com.lorvedex.metricscollector.authenticator.AuthenticationHandler;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.interfaces.GBLoginListener;
import com.lorvedex.metricscollector.interfaces.IAssetsWrittenListener;
import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage;
import com.shinobicontrols.charts.Axis;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.Range;
import com.shinobicontrols.charts.ShinobiChart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * General static helpers shared by the screens, loaders and collectors.
 */
public class GenUtils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	private static final Pattern CORE_FOLDER = Pattern.compile("cpu[0-9]+");
	/** Background of the selected button of the chart page menu. */
	private static final int MENU_HIGHLIGHT = Color.parseColor("#FFF7A35C");

	/** True when dir/name exists and holds at least one byte. */
	public static boolean fileExistsAndNotEmpty(String dir, String name) {
		File file = new File(dir, name);
		return file.isFile() && file.length() > 0;
	}

	/** The cpuN folders under /sys/devices/system/cpu, in core order; null if unreadable. */
	public static File[] getCoresFolder() {
		File[] cores = new File("/sys/devices/system/cpu/").listFiles(
				pathname -> CORE_FOLDER.matcher(pathname.getName()).matches());
		if (cores != null) {
			Arrays.sort(cores, (a, b) -> Integer.compare(Integer.parseInt(a.getName().substring(3)),
					Integer.parseInt(b.getName().substring(3))));
		}
		return cores;
	}

	/** Number of CPU cores, online or not; 0 if they cannot be listed. */
	public static int getNumCores() {
		File[] cores = getCoresFolder();
		return cores == null ? 0 : cores.length;
	}

	/** The launcher icon of an installed package, or the default icon when it is not installed. */
	public static Drawable getAppIcon(PackageManager pm, String packageName) {
		try {
			return pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return pm.getDefaultActivityIcon();
		}
	}

	/**
	 * Title, package and version of an installed package; for one that is gone, as its dashboard
	 * entry names it, since its sessions stay and still open.
	 */
	public static App getAppInfo(PackageManager pm, String packageName) {
		App app = new App();
		app.setPackageName(packageName);
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			app.setTitle(String.valueOf(pm.getApplicationLabel(info.applicationInfo)));
			app.setVersion(info.versionName);
			app.setInstalled(true);
		} catch (PackageManager.NameNotFoundException e) {
			try (FileInputStream in = new FileInputStream("/sdcard/lorvedex/dashboard/" + packageName + "/dash.msg")) {
				DashboardItemPBMessage.DashboardItemMessage dash = DashboardItemPBMessage.DashboardItemMessage.parseFrom(in);
				app.setTitle(dash.getAppName());
				app.setVersion(dash.getAppVersion());
			} catch (IOException notOnDashboard) {
				app.setTitle(packageName);
			}
		}
		return app;
	}

	public static boolean appInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** True when the app's data folder holds at least one session folder. */
	public static boolean appHasData(File appDir, String packageName) {
		File[] sessions = appDir.listFiles(File::isDirectory);
		return sessions != null && sessions.length > 0;
	}

	/**
	 * Dashboard icon of an app: the icon saved with its dashboard entry, else the installed app's
	 * icon, else the default icon.
	 */
	public static Drawable getDashIcon(PackageManager pm, App app, String iconPath) {
		if (new File(iconPath).length() > 0) {
			Drawable icon = Drawable.createFromPath(iconPath);
			if (icon != null) {
				return icon;
			}
		}
		return getAppIcon(pm, app.getPackageName());
	}

	/** A grey copy of the icon at the given alpha (0..255); the drawable itself is changed. */
	public static Drawable convertToGrayscale(Drawable drawable, int alpha) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		drawable.mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
		drawable.setAlpha(alpha);
		return drawable;
	}

	public static void enableImageButton(ImageButton button) {
		button.setEnabled(true);
		Drawable d = button.getDrawable();
		if (d != null) {
			d.setColorFilter(null);
			d.setAlpha(255);
		}
	}

	public static void disableImageButton(ImageButton button) {
		button.setEnabled(false);
		Drawable d = button.getDrawable();
		if (d != null) {
			button.setImageDrawable(convertToGrayscale(d, 60));
		}
	}

	/** Marks the button of the page shown in a page menu. */
	public static void highlightMenu(ImageButton button) {
		button.setBackgroundColor(MENU_HIGHLIGHT);
	}

	public static void clearMenu(ImageButton button) {
		button.setBackgroundColor(Color.TRANSPARENT);
	}

	/** Gives the chart its title and its two axes with their titles. */
	public static void stylechart(ShinobiChart chart, Axis<?> yAxis, Axis<?> xAxis, String title, String yTitle,
			String xTitle) {
		chart.setTitle(title);
		yAxis.setTitle(yTitle);
		xAxis.setTitle(xTitle);
		chart.setYAxis(yAxis);
		chart.setXAxis(xAxis);
	}

	public static void setLegendOnChart(ShinobiChart chart, boolean show) {
		chart.getLegend().setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Time labels with hours once the data on the axis runs past one hour. */
	public static void updateDateFormatSessionLongerOneHour(DateTimeAxis axis) {
		Range<Date> range = axis.getDataRange();
		if (range != null && range.getMaximum().getTime() >= 3600000L) {
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			axis.setLabelFormat(format);
		}
	}

	/**
	 * Shows that the chart can be dragged: one finger moves 100 px to the left of the chart's centre
	 * and back, and the gesture is then cancelled, so the shown range ends where it began.
	 */
	public static void dragOnChart(View view, ShinobiChart chart) {
		long downTime = SystemClock.uptimeMillis();
		long eventTime = downTime;
		float x = chart.getCanvasRect().centerX();
		float y = chart.getCanvasRect().centerY();
		MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(event);
		for (int i = 1; i <= 100; i++) {
			eventTime += 10;
			float moved = i <= 50 ? -2 * i : -2 * (100 - i);
			event.recycle();
			event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x + moved, y, 0);
			view.dispatchTouchEvent(event);
		}
		event.recycle();
		event = MotionEvent.obtain(downTime, eventTime + 10, MotionEvent.ACTION_CANCEL, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Stars coloured by the rating: red below 2, amber below 3.5, green from 3.5. */
	public static void colourRatings(RatingBar ratingBar) {
		float rating = ratingBar.getRating();
		int colour = rating < 2.0f ? Color.rgb(0xE5, 0x39, 0x35)
				: rating < 3.5f ? Color.rgb(0xFB, 0x8C, 0x00) : Color.rgb(0x43, 0xA0, 0x47);
		ratingBar.setProgressTintList(ColorStateList.valueOf(colour));
	}

	/** Decodes an image file scaled down by a power of two to at least the size asked for. */
	public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		while (reqWidth > 0 && reqHeight > 0
				&& (halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** PNG bytes of the bitmap; null for no bitmap. */
	public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static byte[] sha1(String text) {
		return digest("SHA-1", text);
	}

	public static byte[] md5(String text) {
		return digest("MD5", text);
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex of the bytes, two digits each. */
	public static String bytesToHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(hex);
	}

	/** Installs a process-wide cookie store so the web service's session cookie is kept. */
	public static void createCookieManager() {
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}

	/** True when external storage still has to be granted (API 23 and up). */
	public static boolean needToRequestStoragePermission(Activity activity) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	}

	/** True for the answer to the storage request (code 0) when every permission was granted. */
	public static boolean storagePermissionGranted(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 0 || grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Logs the user out of the web service and clears the stored password of the account, then
	 * asks for the account's sign-in again; the listener hears how that sign-in went.
	 */
	public static void logout(Activity activity, GBLoginListener listener, boolean blah) {
		new LogoutTask(activity).execute();
		AuthenticationHandler handler = new AuthenticationHandler(activity, AccountManager.get(activity));
		Account account = handler.logout(PlayAccountUtil.getDatasetInPreferences(activity));
		if (account != null) {
			handler.startAuthTokenFetch(account, listener, blah);
		} else {
			handler.addAccount(listener);
		}
	}

	/** Copies the daemons, and on a first install the sample and dashboard data, to storage. */
	public static void writeAssets(Context context, IAssetsWrittenListener listener, boolean appAlreadyInstalled) {
		AssetsWriter writer = new AssetsWriter(listener);
		writer.setContext(context.getApplicationContext());
		writer.setAppAlreadyInstalled(appAlreadyInstalled);
		writer.write();
	}

	/** Closes every screen of the app. */
	public static void exitApp(Activity activity) {
		activity.finishAffinity();
	}
}
