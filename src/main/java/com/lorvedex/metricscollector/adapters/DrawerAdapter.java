/*
 * Supplies the navigation drawer rows. Each row shows the item name and the icon at the same index
 * in the given TypedArray. Recycled rows are reused and only their icon and text are reset.
 */
package com.lorvedex.metricscollector.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;

/**
 * Adapter to manage the items of the menu drawer
 */
public class DrawerAdapter extends BaseAdapter {

	private String[] navDrawerItems;
	private Context context;
	/**
	 * Indexed in parallel with navDrawerItems, so it must hold at least as many entries as there
	 * are items.
	 */
	private TypedArray icons;

	public DrawerAdapter (Context cx, String[] items, TypedArray ts){
		context = cx;
		icons = ts;
		navDrawerItems = items;
	}

	@Override
	public Object getItem(int position) {
		if(navDrawerItems != null)
			return navDrawerItems[position];
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) 
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.menu_listitem, null);
		}
		ImageView icon = (ImageView) v.findViewById(R.id.itemicon);
		TextView title = (TextView) v.findViewById(R.id.itemname);
		// An index with no resource id gives -1 here, which is passed on to setImageResource.
		icon.setImageResource(icons.getResourceId(position, -1));
		title.setText(navDrawerItems[position]);
		return v;
	}

	@Override
	public int getCount() {
		// With no items the count is -1, not 0.
		if(navDrawerItems != null)
			return navDrawerItems.length;
		
		return -1;
	}

}
