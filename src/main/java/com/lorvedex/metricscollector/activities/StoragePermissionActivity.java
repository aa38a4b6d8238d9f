/*
 * Storage-permission screen whose disableToolbar override clears the small toolbar's navigation
 * icon and locks the drawer closed, so the drawer can be opened neither by tapping nor by swiping.
 */
package com.lorvedex.metricscollector.activities;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvedex.metricscollector.R;

public class StoragePermissionActivity extends BaseStoragePermissionActivity {

    @Override
    protected void disableToolbar()  {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_small);
        toolbar.setNavigationIcon(null);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

}
