package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.interfaces.IAppIconLoadedListener;

public class AppIconLoader {
	
	/** variable containing the listener */
	private IAppIconLoadedListener mIconLoadedListener;
	
	/** app that is being used to get the icon */
	private App mApp;
	
	private Context mContext;
	
	/** constructor used to set the icon loaded listener */
	public AppIconLoader(IAppIconLoadedListener listener) {
		mIconLoadedListener = listener;
	}
	
	/** assigning the context */
	public void setContext(Context context) { mContext = context; }
	
	/** assigning the app */
	public void setApp(App app) { mApp = app; } 
	
	/** function used to start the task */
	public void load() {
		new LoadIconTask().execute();
	}	
	
	private class LoadIconTask extends AsyncTask<Void, Void, Void> {
		
		/** icon that is loaded by this task */
		private Drawable mIcon = null;
		
		
		@Override
		protected Void doInBackground(Void... params) {
			// assigning application's package manager
			PackageManager manager = mContext.getPackageManager();

		    String packageName = mApp.getPackageName();
		    float density = mContext.getResources().getDisplayMetrics().density;
		    
		    try { // getting the icon
				Drawable icon = manager.getApplicationIcon(packageName);
				int size = (int) (32 * density);
			    
			    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(bitmap);
			    
			    //resizing the icon
			    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			    
			    //mapping the icon into a new form
			    icon.draw(canvas);
				
				if (bitmap != null) mIcon = new BitmapDrawable(mContext.getResources(), bitmap);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
		    
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void param) {

			//calls listener to say that the icon has been loaded
			mIconLoadedListener.appIconLoaded(mApp.getPackageName(), mIcon);
	    }
		
	}
}
