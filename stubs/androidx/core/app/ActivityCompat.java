// Stand-in for androidx.core.app.ActivityCompat (androidx is not served): its static calls
// (requestPermissions, shouldShowRequestPermissionRationale) are the served support
// ActivityCompat's (support-compat 28.0.0).
package androidx.core.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

	protected ActivityCompat() {
	}
}
