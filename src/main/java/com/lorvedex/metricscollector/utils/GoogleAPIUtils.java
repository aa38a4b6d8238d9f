package com.lorvedex.metricscollector.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

public class GoogleAPIUtils {

	/** True when the user has given this app usage access (Settings > Usage access). */
	public static boolean isUsageStatsEnabled(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
				context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}
}
