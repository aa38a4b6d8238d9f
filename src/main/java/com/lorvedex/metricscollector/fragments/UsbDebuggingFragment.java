/*
 * Concrete subclass that adds nothing; all its behavior comes from AbstractUsbDebuggingFragment.
 */
package com.lorvedex.metricscollector.fragments;

public class UsbDebuggingFragment extends AbstractUsbDebuggingFragment {

}
