/*
 * Base for the welcome pages: it holds the host's next-button listener and forwards presses to it.
 * setListener must run before any press.
 */
package com.lorvedex.metricscollector.fragments;

import android.app.Fragment;

import com.lorvedex.metricscollector.interfaces.OnNextFragmentPressedListener;

abstract public class WelcomeFragment extends Fragment
{
    public  OnNextFragmentPressedListener listener;

    public void setListener(OnNextFragmentPressedListener listener)
    {
        this.listener = listener;
    }

    public void onNextFragmentButtonPressed()
    {
        listener.buttonPressed();
    }
}
