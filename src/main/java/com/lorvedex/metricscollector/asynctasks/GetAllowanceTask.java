package com.lorvedex.metricscollector.asynctasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.GetAllowanceListener;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

public class GetAllowanceTask extends AsyncTask<Void, Void, Void> {
	
	private Activity activity;
	boolean success = false;
	private boolean unauthorized = false;
	private boolean networkError = false;
	private GetAllowanceListener listener;
	private Constants.AllowanceUpdatedState state;
	
	public GetAllowanceTask(Activity activity, GetAllowanceListener listener, Constants.AllowanceUpdatedState state){
		this.activity = activity;
		this.listener = listener;
		this.state = state;
	}
	
	public void loginAndCheckAllowance(){
		String accountType = activity.getString(R.string.authenticator_account_type);
		AccountManager mAccountManager = AccountManager.get(activity);
		
		Account[] accountsToTry = mAccountManager.getAccountsByType(accountType);
		if (accountsToTry.length >0){
			Account account = accountsToTry[0];
			String username = account.name;
			String password = mAccountManager.getPassword(account);
			
			ServerManager manager = new ServerManager(activity);
			Server selectedServer = manager.getSelectedServer();
			if (selectedServer != null){
				Log.d("LorveDex1", "Trying to log in after timeout");
				success = GBUserManager.getInstance().loginAndGetAllowance(selectedServer, username, password, activity.getBaseContext());
				unauthorized = GBUserManager.getInstance().isUnauthorized();
                networkError = GBUserManager.getInstance().isNetworkError();
			}
		}else{
			success = false;
		}		
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {

		if (!GBUserManager.getInstance().isUserLoggedIn()){
			//User not logged in at the moment - check user credentials to see if user is logged in on timeout
			loginAndCheckAllowance();
			
		}else{
			//Update allowance to ensure we are up-to-date.
			success = GBUserManager.getInstance().getUserAllowanceFromServer(activity);
            networkError = GBUserManager.getInstance().isNetworkError();
			
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		listener.allowanceUpdated(state, success,networkError, unauthorized);	
	}

}
