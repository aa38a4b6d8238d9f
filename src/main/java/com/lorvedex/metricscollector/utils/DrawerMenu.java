/*
 * Wraps the host Activity's navigation drawer. setNavDrawerSetup fills the left drawer list from a
 * string array and an icon array, finds the drawer layout, and attaches an ActionBarDrawerToggle.
 * setNavMenu then installs the tap handler, which closes the drawer and starts the chosen screen.
 * The toggle, layout and list fields are set only in setNavDrawerSetup, so it must run before
 * setNavMenu, openDrawer, syncMenu, configurationChanged or isOptionsItemSelected, or those
 * dereference null. The last three only pass the call through to the toggle.
 */
package com.lorvedex.metricscollector.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.legacy.app.ActionBarDrawerToggle;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.AboutActivity;
import com.lorvedex.metricscollector.activities.DashboardActivity;
import com.lorvedex.metricscollector.activities.HelpActivity;
import com.lorvedex.metricscollector.activities.SettingsActivity;
import com.lorvedex.metricscollector.activities.TutorialWelcomeActivity;
import com.lorvedex.metricscollector.adapters.DrawerAdapter;

public class DrawerMenu {

	private Activity activity;
	private ActionBarDrawerToggle actionBarDrawerToggle;
	private EditedDrawerLayout drawerLayout;
	private ListView menuDrawerListTop;
	private String[] menuDrawerListTopItems;
	private TypedArray menuDrawerListTopIcons;
	private SharedPreferences eula;
	
    public DrawerMenu(Activity activity){
    	this.activity = activity;
    }
    
    public void configurationChanged(Configuration config){
    	actionBarDrawerToggle.onConfigurationChanged(config);
    }
    
    public void syncMenu(){
    	actionBarDrawerToggle.syncState();
    }
    
    public boolean isOptionsItemSelected(MenuItem item){
    	// Returns true when the toggle handled the item (the home/up button), so the caller can
    	// stop processing it.
    	return actionBarDrawerToggle.onOptionsItemSelected(item);
    }
    
    public void openDrawer(){
		drawerLayout.openDrawer(Gravity.LEFT);
    }
    
    /**
     * Positions 0 to 4 are tied to the order of entries in the drawer_menu_top_community array;
     * reordering that array without changing these cases sends taps to the wrong screen.
     */
    public void setNavMenu(){
    	
		menuDrawerListTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The host's fully qualified class name is matched by substring below, so tapping
        		// the entry for the current screen only closes the drawer, e.g. position 0 inside
        		// DashboardActivity starts nothing.
        		String name = activity.getClass().getName();
        		switch (position) {
        		case 0:
        			drawerLayout.closeDrawer(Gravity.LEFT);
        			if(!name.contains("DashboardActivity")){
        				Intent dashboardActivity = new Intent(activity, DashboardActivity.class);
        				// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
        				// instance of the target in the task, instead of stacking a second copy.
        				dashboardActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				activity.startActivity(dashboardActivity);
        			}
                    break;
        			
        		case 1:
        			drawerLayout.closeDrawer(Gravity.LEFT);
        			if(!name.contains("TutorialWelcomeActivity")){
        				Intent tutorial = new Intent(activity, TutorialWelcomeActivity.class);
        				tutorial.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				activity.startActivity(tutorial);
        			}
                    break;
        			
                // Settings has no current-screen check, so tapping it from SettingsActivity starts
                // it again.
                case 2:
                	drawerLayout.closeDrawer(Gravity.LEFT);
                	Intent intent = new Intent(activity, SettingsActivity.class);
                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				activity.startActivity(intent);
        			break;
        			
                case 3:
        			drawerLayout.closeDrawer(Gravity.LEFT);
        			if(!name.contains("HelpActivity")){
        				Intent helpActivity = new Intent(activity, HelpActivity.class);
        				helpActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				activity.startActivity(helpActivity);
        			}
    			    break;
    			    
                case 4:
                	drawerLayout.closeDrawer(Gravity.LEFT);
        			if(!name.contains("AboutActivity")){
        				Intent about = new Intent(activity, AboutActivity.class);
        				about.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				activity.startActivity(about);
        			}
                    break;
                    
        		}
        		
        		

            }
        });
    }
    
    
    public void setNavDrawerSetup(android.app.ActionBar actionBar){
    	// Enabling home/up shows the toggle's icon, and presses on it reach isOptionsItemSelected.
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	
      	// Labels and icons come from two separate resource arrays and are handed to DrawerAdapter
      	// together; the list position of each row is what setNavMenu switches on.
      	menuDrawerListTopItems = activity.getResources().getStringArray(R.array.drawer_menu_top_community);
    	menuDrawerListTopIcons = activity.getResources().obtainTypedArray(R.array.drawer_icons_top_community);
  	    menuDrawerListTop = (ListView) activity.findViewById(R.id.left_drawer_top);
  	    
        DrawerAdapter adapter = new DrawerAdapter(activity, menuDrawerListTopItems, menuDrawerListTopIcons);
        menuDrawerListTop.setAdapter(adapter);
 
		// The menudrawer_layout view must be an EditedDrawerLayout, or this cast throws
		// ClassCastException.
		drawerLayout = (EditedDrawerLayout) activity.findViewById(R.id.menudrawer_layout);
		actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout,
		R.drawable.drawer_open, R.string.drawer_open, R.string.drawer_close);
		// As drawer listener, the toggle updates the action bar indicator as the drawer opens and
		// closes.
		drawerLayout.setDrawerListener(actionBarDrawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    }
}
