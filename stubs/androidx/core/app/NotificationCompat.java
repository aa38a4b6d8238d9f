// Stand-in for androidx.core.app.NotificationCompat (androidx is not served): its Builder is the
// served support NotificationCompat.Builder (support-compat 28.0.0).
package androidx.core.app;

import android.content.Context;

public class NotificationCompat {

	public static class Builder extends android.support.v4.app.NotificationCompat.Builder {

		public Builder(Context context, String channelId) {
			super(context, channelId);
		}

		public Builder(Context context) {
			super(context);
		}
	}
}
