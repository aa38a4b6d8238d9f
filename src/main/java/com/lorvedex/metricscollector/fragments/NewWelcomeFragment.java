/*
 * First welcome page: it shows new_welcome_fragment and forwards its button press to the host
 * activity. Attaching requires OnNextFragmentPressedListener on the host, throwing
 * ClassCastException if it is missing, and stores the host through setListener; onDetach clears
 * it. The R.id.button handler is set in onActivityCreated, after onCreateView has built the view
 * that getView() returns, and a click calls onNextFragmentButtonPressed.
 */
package com.lorvedex.metricscollector.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.OnNextFragmentPressedListener;

public class NewWelcomeFragment extends WelcomeFragment
{
    public NewWelcomeFragment()
    {
    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (!(activity instanceof OnNextFragmentPressedListener))
        {
            throw new ClassCastException(activity.toString() + " must implement OnNextFragmentPressedListener");
        }
        setListener((OnNextFragmentPressedListener)activity);
    }
    @Override
    public void onAttach(Context context)
    {
        // super.onAttach(context) already runs onAttach(Activity) for an activity host, so the
        // same check and assignment happen twice.
        super.onAttach(context);
        if (!(context instanceof OnNextFragmentPressedListener))
        {
            throw new ClassCastException(context.toString() + " must implement OnNextFragmentPressedListener");
        }
        setListener((OnNextFragmentPressedListener)context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The listener is dereferenced without a null check in onNextFragmentButtonPressed, so it
        // must be present whenever a click can arrive.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.new_welcome_fragment, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance)
    {
        super.onActivityCreated(savedInstance);
        getView().findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onNextFragmentButtonPressed();
            }
        });
    }
}
