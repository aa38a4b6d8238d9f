/*
 * Shows a preference screen whose entries are inflated from the pref_fpsoverlay XML resource,
 * starting at whatever root key the host passes in.
 */
package com.lorvedex.metricscollector.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.lorvedex.metricscollector.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_fpsoverlay, rootKey);
    }
}
