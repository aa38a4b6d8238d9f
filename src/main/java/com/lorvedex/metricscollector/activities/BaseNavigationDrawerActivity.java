/*
 * Connects the drawer menu to the app's screens. After onCreate has built the layout, onPostCreate
 * finds the drawer and navigation view, stores them in the inherited fields and installs a
 * listener that sends each menu item to its screen. For the dashboard item it also passes mApps
 * along as an extra. setSelectedItemInNavDrawer marks the item that matches the running class by
 * its fully qualified name.
 */
package com.lorvedex.metricscollector.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.App;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;

public class BaseNavigationDrawerActivity extends AbstractBaseNavigationDrawerActivity {

    /**
     * Sent to DashboardActivity as the "installedAppsBundle" extra; this class never assigns it.
     */
    protected HashMap<String, App> mApps;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        drawerLayout.closeDrawers();

                        switch (menuItem.getItemId()) {
                            // Handled inline instead of through goToActivity because this item
                            // also has to attach mApps to the intent.
                            case R.id.nav_dash:
                                drawerLayout.closeDrawer(Gravity.LEFT);

                                if(!activity.getClass().getName().contains(DashboardActivity.class.getName())) {
                                    Intent intent = new Intent(activity, DashboardActivity.class);

                                    intent.putExtra("installedAppsBundle", mApps);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                }
                                break;
                            case R.id.nav_settings:
                                goToActivity(SettingsActivity.class);
                                break;
                            case R.id.nav_tos:
                                goToActivity(TermsOfServiceActivity.class);
                                break;
                            case R.id.nav_about:
                                goToActivity(AboutActivity.class);
                                break;
                            // Last case, so it needs no break; it opens the web page in an
                            // external app.
                            case R.id.nav_pro:
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/solutions/tools/pro-tools"));
                                activity.startActivity(i);
                        }
                        // Returning true reports the selection as handled.
                        return true;
                    }
            });
    }

    @Override
    protected void setSelectedItemInNavDrawer() {
        // These string cases must match the fully qualified class names exactly. A renamed or
        // moved class matches no case, and the checked item stays as it was. That also holds for
        // any subclass not listed here.
        switch (this.getClass().getName()) {
            case "com.lorvedex.metricscollector.activities.DashboardActivity":
                navigationView.setCheckedItem(R.id.nav_dash);
                break;
            case "com.lorvedex.metricscollector.activities.SettingsActivity":
                navigationView.setCheckedItem(R.id.nav_settings);
                break;
            case "com.lorvedex.metricscollector.activities.TermsOfServiceActivity":
                navigationView.setCheckedItem(R.id.nav_tos);
                break;
            case "com.lorvedex.metricscollector.activities.AboutActivity":
                navigationView.setCheckedItem(R.id.nav_about);
                break;
        }
    }
}
