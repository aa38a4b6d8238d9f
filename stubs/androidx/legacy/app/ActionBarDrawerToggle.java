// Stand-in for androidx.legacy.app.ActionBarDrawerToggle (androidx is not served): the served
// support android.support.v4.app.ActionBarDrawerToggle (support-core-ui 28.0.0) does the work.
package androidx.legacy.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
