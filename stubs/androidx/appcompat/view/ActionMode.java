// Stand-in for androidx.appcompat.view.ActionMode and its Callback (appcompat is not served): wraps
// the framework's android.view.ActionMode, which does the work. The Callback is also a framework
// ActionMode.Callback, so it can be given to Activity.startActionMode as well.
package androidx.appcompat.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ActionMode {

	private final android.view.ActionMode mode;

	public ActionMode(android.view.ActionMode mode) {
		this.mode = mode;
	}

	public MenuInflater getMenuInflater() {
		return mode.getMenuInflater();
	}

	public void setTitle(int resId) {
		mode.setTitle(resId);
	}

	public void setTitle(CharSequence title) {
		mode.setTitle(title);
	}

	public void invalidate() {
		mode.invalidate();
	}

	public interface Callback extends android.view.ActionMode.Callback {

		boolean onCreateActionMode(ActionMode mode, Menu menu);

		boolean onPrepareActionMode(ActionMode mode, Menu menu);

		boolean onActionItemClicked(ActionMode mode, MenuItem item);

		void onDestroyActionMode(ActionMode mode);

		@Override
		default boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
			return onCreateActionMode(new ActionMode(mode), menu);
		}

		@Override
		default boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
			return onPrepareActionMode(new ActionMode(mode), menu);
		}

		@Override
		default boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
			return onActionItemClicked(new ActionMode(mode), item);
		}

		@Override
		default void onDestroyActionMode(android.view.ActionMode mode) {
			onDestroyActionMode(new ActionMode(mode));
		}
	}
}
