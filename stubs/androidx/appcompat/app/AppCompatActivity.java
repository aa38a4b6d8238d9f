// Stand-in for androidx.appcompat.app.AppCompatActivity (appcompat is not served). The served
// support FragmentActivity hosts the fragments; the action bar and action modes are the
// framework's own, wrapped in the appcompat types the callers use.
package androidx.appcompat.app;

import android.support.v4.app.FragmentActivity;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}

	public ActionMode startSupportActionMode(ActionMode.Callback callback) {
		android.view.ActionMode mode = startActionMode(callback);
		return mode == null ? null : new ActionMode(mode);
	}
}
