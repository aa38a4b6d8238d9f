/*
 * Performs the premium-interest POST on a background thread and reports the result to
 * ShowPremiumActivity on the UI thread.
 */
package com.lorvedex.metricscollector.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.lorvedex.metricscollector.activities.ShowPremiumActivity;
import com.lorvedex.metricscollector.utils.GBHttpURLConnection;

public class PremiumPostAsyncTask extends AsyncTask<Void, Void, Void> 
	{
		private ShowPremiumActivity paretnActivity;
		private boolean postSuccessful = false;
		private String urlParameters = null;
		
		public PremiumPostAsyncTask (Activity act)
		{
			// Casts to ShowPremiumActivity, so passing any other Activity throws
			// ClassCastException.
			paretnActivity = (ShowPremiumActivity)act;
		}
		
		public void setUrlParameters (String _urlParameters)
		{
			urlParameters = _urlParameters;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// setUrlParameters must be called before execute, since this line reads the body on
			// the worker thread.
			postSuccessful = new GBHttpURLConnection().sendPost(urlParameters);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			paretnActivity.httpPostFinished(postSuccessful);
		}
	}
