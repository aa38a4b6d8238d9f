package com.lorvedex.metricscollector.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.utils.GBUserManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LogFileAdapter extends BaseAdapter {

	private Resources mResources;
	private LayoutInflater mInflater;
	private ArrayList<LogInfo> mLogs;

	/** checked state of each list position */
	private SparseBooleanArray mCheckedPositions;

    /** boolean variable to determine whether to show the stats button or not */
	private boolean mShowChartIcon;

	/** boolean used to determine whether to show checkboxes or not */
	private boolean mShowCheckBox;
    private Context mContext;

	/** constructor used to set the necessary variables used to inflate the appropriate information */
	public LogFileAdapter(Resources resources, Context context) {
		mResources = resources;
		mCheckedPositions = new SparseBooleanArray();
        this.mContext = context;

	}
	public void setLogs(ArrayList<LogInfo> logs) {
		mLogs = logs;
	}

	public ArrayList<LogInfo> getLogs() {
		return mLogs;
	}

	public void setChecked(int position, boolean isChecked) {
		mCheckedPositions.put(position, isChecked);
	}

	public boolean getChecked(int position) {
		return mCheckedPositions.get(position, false);
	}

	public void setInflater(LayoutInflater layoutInflater){
		mInflater = layoutInflater;
	}

	@Override
	public int getCount() {
		if (mLogs!=null) {
			return mLogs.size();
		}
		else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return mLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** holder pattern implementation that keeps the views of a list item */
	public class LogListHolder {
		private TextView mLogName;
		private TextView mTimePlayed;
		private CheckBox mCheckBox;
		private String mFileName;
		private RelativeLayout mLogCard;
        public ImageView mNewlog;
		public ImageView mNotSyncedlog;
        private ImageView chartIcon;
		public void setText(TextView view, String text) {
			view.setText(text);
		}
	}


	@Override
	public View getView(int position, View listItem, ViewGroup parent) {
        LogListHolder holder;

		if (listItem == null) {

			listItem = mInflater.inflate(R.layout.detailed_log_listitem, null);

			holder = new LogListHolder();
			holder.mLogName = (TextView) listItem.findViewById(R.id.logfilename);
			holder.mTimePlayed = (TextView) listItem.findViewById(R.id.timeplayed);
			holder.mCheckBox = (CheckBox) listItem.findViewById(R.id.checkBoxLog);
            holder.chartIcon = (ImageView) listItem.findViewById(R.id.chart_icon);
            holder.mLogCard = (RelativeLayout) listItem.findViewById(R.id.logcard);
            holder.mNewlog = (ImageView) listItem.findViewById(R.id.new_notification);
			holder.mNotSyncedlog = (ImageView) listItem.findViewById(R.id.not_sync_notification);

			listItem.setTag(holder);
		}

		else {
			holder = (LogListHolder) listItem.getTag();
			// reset the checkbox of the recycled view

			holder.mCheckBox.setChecked(false);

		}
		if (mShowCheckBox) {
			holder.mCheckBox.setVisibility(View.VISIBLE);
			// see if checkbox is checked or not
			holder.mCheckBox.setChecked(mCheckedPositions.get(position));

			if (mCheckedPositions.get(position, false)) {
                holder.mLogCard.setBackgroundColor(mResources.getColor(R.color.pressed_lorvedex));
			} else {

                holder.mLogCard.setBackgroundColor(mResources.getColor(R.color.white));
			}
		}
		else {
			holder.mCheckBox.setVisibility(View.GONE);
			TypedValue outValue = new TypedValue();
			mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			holder.mLogCard.setBackgroundResource(outValue.resourceId);
		}

		if(mShowChartIcon) {
            holder.chartIcon.setVisibility(View.VISIBLE);
		} else {
            holder.chartIcon.setVisibility(View.GONE);
		}
		// set the text and icons from the loaded log
		LogInfo logInfo = mLogs.get(position);

		holder.mFileName = logInfo.getLogName();
		long timePlayed = logInfo.getSummary().getTimePlayed();
		logInfo.getSummary().getUserID();

		int seconds = (int) (timePlayed / 60);
		int hours = (int) (timePlayed % 60);

		String formattedTime = mResources.getString(R.string.log_time)+ " - " + seconds + "m " + hours + "s";

		holder.mTimePlayed.setText(formattedTime);

		if (logInfo.getLogSynced()) {
			holder.mNotSyncedlog.setVisibility(View.GONE);
		} else {
			holder.mNotSyncedlog.setVisibility(View.VISIBLE);
		}

		if (GBUserManager.getInstance().getUser().getUserAllowance().isAutosync()) {
			holder.mNotSyncedlog.setVisibility(View.GONE);
		}

		if (logInfo.getLogRead()) {
			holder.mNewlog.setVisibility(View.GONE);

		} else {
			holder.mNewlog.setVisibility(View.VISIBLE);
		}

		try{

			Calendar logDate = Calendar.getInstance();
			SimpleDateFormat fileNameformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			logDate.setTime(fileNameformat.parse(logInfo.getLogName()));
			SimpleDateFormat membersFormat = new SimpleDateFormat("MMM dd, yyyy - hh:mm\taa");
			String s = membersFormat.format(logDate.getTime());

			holder.setText(holder.mLogName, s);
		}catch(ParseException e) { e.printStackTrace();}

		return listItem;
	}
    /** sets whether to show the checkbox or not */
	public void showCheckBox(boolean visible) { mShowCheckBox = visible; }

    /** sets whether to show the stats button (the chevron) or not */
	public void showChevron(boolean visible) { mShowChartIcon = visible; }

	/** function used to clear all checkbox states */
	public void clearChecked() {
		mCheckedPositions.clear();
	}
}
