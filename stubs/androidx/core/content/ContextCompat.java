// Stand-in for androidx.core.content.ContextCompat (androidx is not served): its static calls
// (getColor) are the served support ContextCompat's (support-compat 28.0.0).
package androidx.core.content;

public class ContextCompat extends android.support.v4.content.ContextCompat {

	protected ContextCompat() {
	}
}
