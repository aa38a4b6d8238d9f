// Stand-in for androidx.appcompat.app.ActionBarDrawerToggle (appcompat is not served): the
// toolbar's navigation button opens and closes the served support DrawerLayout.
package androidx.appcompat.app;

import android.app.Activity;
import android.view.Gravity;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle {

	private final DrawerLayout drawerLayout;
	private final Toolbar toolbar;
	private final int openDrawerContentDescRes;
	private final int closeDrawerContentDescRes;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		this.drawerLayout = drawerLayout;
		this.toolbar = toolbar;
		this.openDrawerContentDescRes = openDrawerContentDescRes;
		this.closeDrawerContentDescRes = closeDrawerContentDescRes;
		toolbar.setNavigationOnClickListener(v -> {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}
			syncState();
		});
	}

	/** Shows the drawer button with the description of what a tap does now. */
	public void syncState() {
		toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
		toolbar.setNavigationContentDescription(drawerLayout.isDrawerOpen(Gravity.START)
				? closeDrawerContentDescRes : openDrawerContentDescRes);
	}
}
