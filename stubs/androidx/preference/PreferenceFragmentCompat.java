// Stand-in for androidx.preference.PreferenceFragmentCompat (androidx is not served): a support
// Fragment (so a support FragmentManager can place it) whose view holds the framework's
// android.preference.PreferenceFragment; that fragment inflates, shows and saves the preferences.
package androidx.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

	private final PreferencesHolder holder = new PreferencesHolder();

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	public void setPreferencesFromResource(int preferencesResId, String key) {
		holder.addPreferencesFromResource(preferencesResId);
		if (key != null) {
			holder.setPreferenceScreen((PreferenceScreen) holder.findPreference(key));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.setId(View.generateViewId());
		return frame;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		holder.owner = this;
		getActivity().getFragmentManager().beginTransaction().replace(view.getId(), holder).commit();
	}

	/** The framework fragment that does the work; it asks its owner for its preferences. */
	public static class PreferencesHolder extends PreferenceFragment {

		PreferenceFragmentCompat owner;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (owner != null) {
				owner.onCreatePreferences(savedInstanceState, null);
			}
		}
	}
}
