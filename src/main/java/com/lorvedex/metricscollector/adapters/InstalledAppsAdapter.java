/*
 * Feeds the list of installed apps. Each row has a check box that mirrors the app's checked state,
 * a background tinted for checked apps, a title, and a second line that shows the genre when one
 * is known and otherwise the package name. The icon and genre maps are keyed by package name and
 * are supplied through setters. Rows are recycled through a view holder stored in each view's tag.
 */
package com.lorvedex.metricscollector.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.App;

import java.util.HashMap;
import java.util.List;

public class InstalledAppsAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private List<App> mApps;

	private Context context;

	private Drawable mStdImg;
	private HashMap<String, Drawable> mIcons;
	/**
	 * Starts empty rather than null, so before setGenres every row shows its package name.
	 */
	private HashMap<String, String> mGenres;


	public InstalledAppsAdapter(Context cx){
		mInflater = LayoutInflater.from(cx);
		context = cx;
		mStdImg = context.getResources().getDrawable(R.drawable.icon);
		mGenres = new HashMap<String, String>();

	}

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

	public void setGenres(HashMap<String, String> g) {
		mGenres = g;
	}

	public HashMap<String, String> getGenres() {
		return mGenres;
	}

	public HashMap<String, Drawable> getIcons(){
		return mIcons;
	}

	public View getView(int position, View convertView, ViewGroup parent) {		
		AppViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.apk_listitem, null);
			holder = new AppViewHolder();

			holder.mTitle = (TextView) convertView.findViewById(R.id.apkname);
			holder.mPackageName = (TextView) convertView.findViewById(R.id.packagename);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.appicon);
			holder.mbgcard = (ConstraintLayout) convertView.findViewById(R.id.listcard);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox) ;
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();

		}

		// Rows whose position has no app, or holds a null app, are left as they were.
		if(mApps != null && mApps.size() > position){
			App app = mApps.get(position);
			if (app != null) {
				holder.setTitle(app.getTitle());
				// The check box is set from the app on each bind, so a recycled row never keeps
				// another app's tick.
				holder.mCheckBox.setChecked(app.getChecked());

				// A known genre replaces the package name in the second text line. For example, an
				// app with a genre entry shows that genre instead of its package id.
				if (mGenres != null && mGenres.containsKey(app.getPackageName())) {
					String genre = mGenres.get(app.getPackageName());
					holder.mPackageName.setText(genre);
				}
				else{
					holder.mPackageName.setText(app.getPackageName());
				}
				// Both branches set a colour, so recycled rows do not keep the previous row's
				// tint.
				if(app.getChecked()){

					holder.mbgcard.setBackgroundColor(context.getResources().getColor(R.color.pressed_lorvedex));
				}
				else{
					holder.mbgcard.setBackgroundColor(context.getResources().getColor(R.color.white));
				}

				// The default icon is used only when there is no icon map at all. A map without
				// this package gives null, which setIcon ignores, so the row keeps its previous
				// icon.
				if(mIcons != null)
					holder.setIcon(mIcons.get(app.getPackageName()));
				else
					holder.setIcon(mStdImg);

			}
		}		

		return convertView;
	}

	public void setListItems(List<App> list) {
		mApps = list;
	}

	public class AppViewHolder{

		private TextView mTitle;
		private TextView mPackageName;
		private ImageView mIcon;
		private ConstraintLayout mbgcard;
		private CheckBox mCheckBox;


		public void setIcon(Drawable icon) {
			if (icon != null) {
				mIcon.setImageDrawable(icon);
			}
		}

		/**
		 * Unlike setIcon, this setter passes null through to the text view.
		 */
		public void setTitle(String text) {
			mTitle.setText(text);
		}
		public void setPackageName(String tag){
			mPackageName.setText(tag);
		}
	}
}
