/*
 * Concrete subclass that adds nothing; all its behavior comes from
 * AbstractStoragePermissionFragment.
 */
package com.lorvedex.metricscollector.fragments;

public class StoragePermissionFragment extends AbstractStoragePermissionFragment {

}
