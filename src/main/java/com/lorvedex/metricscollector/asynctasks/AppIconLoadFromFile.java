package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.interfaces.IDashIconLoadedListener;
import com.lorvedex.metricscollector.utils.GenUtils;

public class AppIconLoadFromFile {

	/** variable containing the listener */
	private IDashIconLoadedListener mIconLoadedListener;

	/** icon that is loaded by the task */
	public Drawable mIcon;

	/** app that is being used to get the icon */
	private App mApp;

	private Context mContext;

	/** constructor used to set the icon loaded listener */
	public AppIconLoadFromFile(IDashIconLoadedListener listener) {
		mIconLoadedListener = listener;
	}

	public void loadIcon() {
        new LoadIconFromFileTask().execute();
	}

	/** assigning the app */
	public void setApp(App app) { mApp = app; }

	/** assigning the context */
	public void setContext(Context context) {
		mContext = context;
	}

	/** task to load the icons for the list */
	public class LoadIconFromFileTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			//get the sd card path
            String truePath ="/sdcard//lorvedex/dashboard/" + mApp.getPackageName() + "/appicon.png";

			//create an icon based on the true path
            mIcon = GenUtils.getDashIcon(mContext.getPackageManager(), mApp, truePath);

			return null;
		}

        @Override
        protected void onPostExecute(Void param) {
            mIconLoadedListener.dashIconLoaded(mApp.getPackageName(), mIcon);
        }
	}
}
