package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage.DashboardItemMessage;
import com.lorvedex.metricscollector.utils.GenUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This thread gets all the applications installed on the device and writes them, with their icons,
 * to the data output stream.
 *
 */
public class ListAppsThread extends Thread {

    /** The data output stream the application info is written to */
    private DataOutputStream dataOutputStream;

    /** A list of applications installed on the device */
    private List<DashboardItemMessage> messageList;

    /** The application context required for accessing package names and such */
    private Context mContext;

    /**
     * Both setters must be called before start(), because run() uses the context and the stream
     * without checking them.
     */
    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    /** The data output stream required by this thread */
    public void setDataOutputStream(DataOutputStream dataOutputStream) {
        this.dataOutputStream = dataOutputStream;
    }

    @Override
    public void run() {

        Thread.currentThread().setName(this.getClass().getSimpleName());

        messageList = new ArrayList<>();

        // true keeps system apps. The flag test in loadInstalledApps only filters when false is
        // passed.
        loadInstalledApps(true);

        // The count is taken before icons are loaded. It includes apps later skipped for lacking
        // an icon, so the end marker (2), not the count, closes the list.
        sendAppNum();

        for (DashboardItemMessage dashboardItem : messageList) {
            byte[] appIconByteArray = getAppIcon(dashboardItem.getPackageName());

            // Apps whose icon could not be loaded are not sent at all.
            if (appIconByteArray != null) {
                sendApp(dashboardItem, appIconByteArray); // Send installed app info
            }
        }

        sendEndOfAppInfo(); // Notify the receiver after all packages were sent
    }

    /**
     * Get the application package info for the specified package name and use it to retrieve the icon, converting that to
     * a byte array.
     *
     * @param packageName - The package name of the application that the icon is needed for.
     * @return A byte array is returned that represents a bitmap or null if an error occurred.
     */
    private byte[] getAppIcon(String packageName) {

        PackageManager packageManager = mContext.getPackageManager();

        // The icon edge is 32 scaled by display density. For example, density 2.0 gives a 64 x 64
        // bitmap request.
        Float dpi = mContext.getResources().getDisplayMetrics().density;
        int size = (int) (32 * dpi);
        ApplicationInfo info;

        byte[] iconData = null;
        try {
            // The result is unused. An unknown package throws NameNotFoundException here, before
            // any resources are loaded.
            packageManager.getApplicationIcon(packageName);
            Resources res = packageManager.getResourcesForApplication(packageName);
            info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bitmap iconBitmap = GenUtils.decodeSampledBitmapFromResource(res, info.icon, size, size);
            iconData = GenUtils.convertBitmapToByteArray(iconBitmap);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return iconData;
    }

    /* Takes ApplicationInfo and finds apps installed on the system
    *  Key elements:
    *  ApplicationInfo object: packageName, loadLabel, flags
    *
    *  If there is an app name needed, then use 'loadLabel'
    */
    private void loadInstalledApps(boolean includeSystemAppsFlag) {
        // The collector's own package is compared case-insensitively and never listed.
        String ourPackageName = mContext.getPackageName();  // exclude current - the metrics collector app.

        PackageManager packageManager = mContext.getPackageManager();

        List<ApplicationInfo> appList = packageManager.getInstalledApplications(0);

        for (int i = 0; i < appList.size(); i++) {

            ApplicationInfo ai = appList.get(i);

            // Flag indicating whether this is a system app or not: 1 (yes, system), 0 (no)
            if (includeSystemAppsFlag == true || (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {

                // Only packages with a launch intent are listed, so services and libraries without
                // a launcher entry drop out.
                Intent intent = packageManager.getLaunchIntentForPackage(ai.packageName);

                // This package is not our metric collector app, and has a launch intent
                if (!(ai.packageName.equalsIgnoreCase(ourPackageName)) && (intent != null)) {

                    DashboardItemMessage.Builder builder = DashboardItemMessage.newBuilder();

                    try {
                        // A null versionName skips the app through the continue below. If
                        // getPackageInfo throws instead, the app is still added, just without a
                        // version.
                        PackageInfo info = packageManager.getPackageInfo(ai.packageName, 0);

                        // Skip applications that have no versionName
                        if (info.versionName != null) {
                            builder.setAppVersion(info.versionName);
                        } else {
                            // Continue : in order to exclude this application from the list
                            continue;
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // loadLabel gives the user-visible name rather than the package name.
                    String appName = ai.loadLabel(packageManager).toString();
                    builder.setAppName(appName);
                    builder.setPackageName(ai.packageName);

                    DashboardItemMessage dashboardMessage = builder.build();

                    // Add the application settings to the list of messages to send
                    messageList.add(dashboardMessage);

                }
            }
        }
    }

    /**
     * Send the applications installed on the device.
     *
     * @param dashboardMessage Metrics message describing a single game/app on the device.
     * @param appIconByteArray A byte array representing the app icon image for the dashboard message.
     */
    private void sendApp(DashboardItemMessage dashboardMessage, byte[] appIconByteArray) {
        try {
            // Record layout: int 1, a length-delimited DashboardItemMessage, an int icon length,
            // then exactly that many icon bytes.
            dataOutputStream.writeInt(1); // the first command: indicates this message is about one installed app
            dashboardMessage.writeDelimitedTo(dataOutputStream); // dashboard message that contains this one installed app

            // Length of the byte array that represents the app bitmap: so it can be read precisely from the stream
            dataOutputStream.writeInt(appIconByteArray.length);
            dataOutputStream.write(appIconByteArray);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Notifies the receiver of the number of applications being sent. */
    private void sendAppNum() {
        try {
            // the command, then the num of apps installed as an Int32.
            dataOutputStream.writeInt(11);
            dataOutputStream.writeInt(messageList.size()); // num of apps installed
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Notifies the receiver that all applications have been sent. */
    private void sendEndOfAppInfo() {
        try {
            dataOutputStream.writeInt(2); // Notify the receiver after all apps sent
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
