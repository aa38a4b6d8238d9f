// Stand-in for androidx.appcompat.app.ActionBar (appcompat is not served): hands each call on to
// the framework's android.app.ActionBar of the activity.
package androidx.appcompat.app;

public class ActionBar {

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}
}
