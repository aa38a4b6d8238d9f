// Stand-in for androidx.core.view.GravityCompat (androidx is not served): hands on the served
// support GravityCompat's constant.
package androidx.core.view;

public final class GravityCompat {

	public static final int START = android.support.v4.view.GravityCompat.START;

	private GravityCompat() {
	}
}
