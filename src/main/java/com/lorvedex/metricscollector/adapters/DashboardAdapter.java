/*
 * Feeds the dashboard list. Each row shows an app's title, its package name and its icon, looked
 * up by package name with a default fallback, plus a play button. Callers hand over the app list
 * and the icon map through setters, and getView reads them when rows are drawn. A play press
 * reports the row's package name to the registered listener. Rows are recycled through a view
 * holder kept in each view's tag.
 */
package com.lorvedex.metricscollector.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.interfaces.LateralButtonsPressedListener;

import java.util.HashMap;
import java.util.List;

public class DashboardAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<App> mApps;
	Context context;
	private Drawable mStdImg;
	/**
	 * Keyed by package name. It may be null or lack entries, and then the default icon is used.
	 */
	private HashMap<String, Drawable> mIcons;
	private LateralButtonsPressedListener listener;


	public void setLatButtonListener(LateralButtonsPressedListener listener) {
		this.listener = listener;
	}

	/**
	 * One listener is shared by every row. The package name comes from the tag that getView puts
	 * on the play button, so the press reports the row's current app even after recycling.
	 */
	private View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String url = (String) v.getTag();

			// With no listener registered, play presses are ignored.
			if(listener != null)
				listener.playButtonPressed(url);
		}
	};

	public DashboardAdapter(Context c, Resources res){
		mInflater = LayoutInflater.from(c);
		
		context = c;
		// The fallback icon for rows whose package has no entry in mIcons.
		mStdImg = context.getResources().getDrawable(R.drawable.icon);
	}
	
	/**
	 * A list that has not been set yet counts as empty.
	 */
	public int getCount(){
		if(mApps != null){
			return mApps.size();

		}else{
			return 0;
		}
		
	}

	public List<App> getApps(){
		return mApps;
	}
	
	public Object getItem(int position) {
		// Positions past the end of the list give null instead of throwing.
		if(mApps != null && mApps.size() > position){
			return mApps.get(position);
	
		}else{
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void setIcons(HashMap<String, Drawable> l){
		mIcons = l;
	}
	
	public HashMap<String, Drawable> getIcons(){
		return mIcons;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {		
		DashboardListItemViewHolder holder;

		// Inflates and looks up the child views only for new rows. A recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			holder = new DashboardListItemViewHolder();
			convertView = mInflater.inflate(R.layout.dashlist_item_bevel, null);
			holder.appName = (TextView) convertView.findViewById(R.id.appName);
			holder.packageName = (TextView) convertView.findViewById(R.id.packageNameAppList);
			holder.appIcon = (ImageView) convertView.findViewById(R.id.appicon);
			holder.cardText = (RelativeLayout) convertView.findViewById(R.id.textAppList);
			holder.playButton = (ImageView) convertView.findViewById(R.id.play_arrow);
			convertView.setTag(holder);
		} else {
			holder = (DashboardListItemViewHolder) convertView.getTag();
		}

		// When the position has no app, the recycled row keeps whatever it showed before.
		if(mApps != null && mApps.size() > position && mApps.get(position) != null){
			App app = mApps.get(position);
			// setTitle ignores a null title, so an app without one keeps the previous text of a
			// recycled row.
			holder.setTitle(app.getTitle());
			holder.appIcon.setVisibility(View.VISIBLE);
			if(mIcons!= null && mIcons.containsKey(app.getPackageName())){
				holder.setIcon(mIcons.get(app.getPackageName()));
			}
			else{
				holder.setIcon(mStdImg);
			}

			holder.packageName.setText(mApps.get(position).getPackageName());
			// The tag must be set on each bind, because the recycled button otherwise still
			// carries the old row's package name.
			holder.playButton.setTag(mApps.get(position).getPackageName());
			holder.playButton.setOnClickListener(mPlayOnClickListener);
		}		

		return convertView;
	}
	
	
	public void setListItems(List<App> list) {
		mApps = list;
	}

	/**
	 * Caches the row's child views. Its setters skip null values and leave the view unchanged.
	 */
	public class DashboardListItemViewHolder{
		
		private TextView appName;
		private TextView packageName;
		private ImageView appIcon;
		private RelativeLayout cardText;
		private ImageView playButton;

		public void setIcon(Drawable icon) {
			if(icon != null){
				appIcon.setImageDrawable(icon);
			}
		}

		public void setTitle(String text) {
			if(text != null){
				appName.setText(text);
			}
		}

		public void setPackageName(String tag){
			if(tag != null){
				packageName.setText(tag);
			}
		}
	}
}
