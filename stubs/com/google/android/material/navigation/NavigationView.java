// Stand-in for com.google.android.material.navigation.NavigationView (material is not served): the
// framework's ListView lists the titles of the menu named by the layout's app:menu attribute, and
// a tap hands the chosen MenuItem to the listener.
package com.google.android.material.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends ListView {

	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}

	private final Menu menu;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		menu = new PopupMenu(context, this).getMenu();
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if ("menu".equals(attrs.getAttributeName(i))) {
				new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
			}
		}
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle());
		}
		setChoiceMode(CHOICE_MODE_SINGLE);
		setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1, titles));
	}

	public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
		setOnItemClickListener((parent, view, position, id) -> {
			if (listener != null && listener.onNavigationItemSelected(menu.getItem(position))) {
				setItemChecked(position, true);
			}
		});
	}

	public void setCheckedItem(int id) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == id) {
				setItemChecked(i, true);
			}
		}
	}
}
