/*
 * Signs a user in against the selected server and returns the outcome to the account manager as a
 * bundle holding the account name, account type, token and password. onCreate connects the
 * password field's editor action and the sign-in button to submit(). submit() runs an AsyncTask
 * that validates the input, calls GBUserManager, and builds an Intent of extras off the main
 * thread. onPostExecute then either shows that Intent's ERR_MSG extra as a toast, or sets the
 * authenticator result and finishes. A shared boolean preference, gb_enterprise_login, decides
 * whether the secondary button edits server settings or opens a registration page, and
 * changeLoginPage flips it.
 */
package com.lorvedex.metricscollector.activities;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.ServerManager;

public class LoginActivity extends AccountAuthenticatorActivity {

	/**
	 * Resolved from the runtime class, so the tag in submit's debug log names the concrete
	 * activity.
	 */
	private final String TAG = getClass().getSimpleName();

	private ServerManager serverManager;
	private Context mContext;
	private Button signInBtn;
	private EditText emailText;
	private EditText passText;
	private TextView registerBtn;
	private ProgressBar mProgressBar;
	private AccountManager mAccountManager;
	private String mAuthTokenType;
	/**
	 * Set from the ACCOUNT_NAME extra; submit compares it with the typed name to detect a rename.
	 */
	private String receivedAccountName;
	private TextView changeLoginScreenBtn ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);

		mContext = this;
		emailText = (EditText) findViewById(R.id.etEmail);
		passText = (EditText) findViewById(R.id.etPass);
		signInBtn = (Button) findViewById(R.id.btnSignIn);
		registerBtn = (TextView) findViewById(R.id.btnRegisterOrServerSettings);
		changeLoginScreenBtn = (TextView) findViewById(R.id.changeLoginScreen);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
		// Read here only to label the buttons; the click handler rereads the preference at tap
		// time, so a toggle made by changeLoginPage takes effect without recreating the activity.
		boolean enterpriseEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("gb_enterprise_login", false);

		if(enterpriseEnabled){
			registerBtn.setText(getResources().getString(R.string.server_settings));
			changeLoginScreenBtn.setText(mContext.getString(R.string.pro_user_login_here));
		}

		serverManager = new ServerManager(LoginActivity.this);

		passText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only editor action id 6 submits; returning false for any other action leaves it
				// to the field's default handling. Unlike the button path, this path does not show
				// the progress bar first.
				if (actionId == 6) {
					submit();
					return true;
				} else {
					return false;
				}
			}
		});

		signInBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bar is hidden again in onPostExecute, whatever the result.
				mProgressBar.setVisibility(View.VISIBLE);
				submit();
			}
		});

		registerBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean enterpriseEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("gb_enterprise_login", false);
				if(enterpriseEnabled) {
					serverManager.editServer();
				} else {
					showRegister();
				}
			}
		});

		changeLoginScreenBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeLoginPage();
			}
		});


		// Checking if the new user tutorials should be presented to the user
		SharedPreferences prefs = getSharedPreferences("gbRegisterMessage", Context.MODE_PRIVATE);
		// One-shot flag: it is cleared as soon as the message is shown, so the message appears
		// once. commit() writes synchronously, so onResume sees the cleared value.
		if (prefs.getBoolean("showAccountTutotial", false)) {
			findViewById(R.id.registration_emai_message).setVisibility(View.VISIBLE);
			Editor editor = prefs.edit();
			editor.putBoolean("showAccountTutotial", false);
			editor.commit();
		}

		// hold a reference to the Account Manager
		mAccountManager = AccountManager.get(getBaseContext());   
		// These extras prefill the fields when the activity is opened for an existing account; any
		// that are absent leave the fields empty.
		receivedAccountName = getIntent().getStringExtra("ACCOUNT_NAME");
		String accountPassword = getIntent().getStringExtra("USER_PASS");
		mAuthTokenType = getIntent().getStringExtra("AUTH_TYPE");

		if (receivedAccountName != null) {
			emailText.setText(receivedAccountName);		
		}
		if (accountPassword != null) {
			passText.setText(accountPassword);
		}

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// setStatusBarColor exists only from API 21 on.
		if (Build.VERSION.SDK_INT >= 21){
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.gbpaleorange));
		}
	}

	public void submit() {

		final String userName = emailText.getText().toString().toLowerCase().replaceAll("\\s","");
		final String userPass = passText.getText().toString();
		final String accountType = getIntent().getStringExtra("ACCOUNT_TYPE");

		new AsyncTask<String, Void, Intent>() {

			@Override
			protected Intent doInBackground(String... params) {

				Log.d("LorveDex", TAG + "> Started authenticating");

				String authToken = null; 
				Bundle data = new Bundle();

				// Checks run in order and the first failure sets ERR_MSG, leaving authToken null;
				// the login call is reached only when a server is selected and both fields are
				// non-empty.
				if (serverManager.getSelectedServer()== null) {
					data.putString("ERR_MSG", getResources().getString(R.string.add_valid_server));
				} else if (userName.length() <= 0) {
					data.putString("ERR_MSG", getResources().getString(R.string.username_empty));
				} else if (userPass.length() <= 0) {
					data.putString("ERR_MSG", getResources().getString(R.string.password_empty));
				} else if (GBUserManager.getInstance().loginAndGetAllowance(serverManager.getSelectedServer(), userName, userPass,mContext)) {
					authToken = GBUserManager.getInstance().getToken();

				} else {
					// The abuse case opens AbuseActivity and finishes this activity; returning
					// null makes onPostExecute do nothing beyond hiding the bar.
					if(GBUserManager.getInstance().isAbuse()){
						Intent i=new Intent(LoginActivity.this,AbuseActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						LoginActivity.this.finish();
						return null;
					}

					String errorMessage = GBUserManager.getInstance().getFailureMessage();
					if (errorMessage != null) {

						// Only this exact server text is replaced by a localized message; any
						// other failure text is shown as received.
						if(errorMessage.equals("Authentication Failed: Maximum sessions of 1 for this principal exceeded"))
							errorMessage = getString(R.string.already_connected_error_message_small);

						data.putString("ERR_MSG", errorMessage);
					} else {
						data.putString("ERR_MSG", getString(R.string.unknown_error));
					}
				}

				// These extras are added on success and on failure alike, so onPostExecute tells
				// the two apart only by whether ERR_MSG is present.
				data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
				data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
				data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
				data.putString("USER_PASS", userPass);
				data.putBoolean("IS_ADDING_ACCOUNT", getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false));
				data.putBoolean("IS_CONFIRMING_ACCOUNT", getIntent().getBooleanExtra("IS_CONFIRMING_ACCOUNT", false));

				if (mAuthTokenType != null) {
					data.putString("authenticator_types",mAuthTokenType);
				}
				// A rename is flagged only when an account name was passed in and differs from the
				// typed one, ignoring case.
				if (receivedAccountName != null && ! userName.equalsIgnoreCase(receivedAccountName)){
					data.putBoolean("IS_RENAMING_ACCOUNT", true);
				}

				final Intent res = new Intent();
				res.putExtras(data);
				return res;
			}

			@Override
			protected void onPostExecute(Intent intent) {
				mProgressBar.setVisibility(View.INVISIBLE);
				// A null Intent comes only from the abuse path, where the activity is already
				// finishing.
				if (intent == null) {
					return;
				}
				if (intent.hasExtra("ERR_MSG")) {
					Toast.makeText(getBaseContext(), intent.getStringExtra("ERR_MSG"), Toast.LENGTH_LONG).show();
				} else {
					hideRegistrationMessage();
					// The authenticator result must be set before finish() so the account manager
					// receives the bundle.
					setAccountAuthenticatorResult(intent.getExtras());
					setResult(RESULT_OK, intent);
					finish();
				}
			}

		}.execute();
	}

	private void showRegister() {
		hideRegistrationMessage();
		Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.lorvedex.net/solutions/lorvedex-tools/pro-tools"));
		startActivity(i);
	}

	/**
	 * Flips the preference and relabels both buttons to match the new mode; this path upper-cases
	 * the link text, while onCreate does not.
	 */
	private void changeLoginPage(){
		boolean enterpriseEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("gb_enterprise_login", false);
		if(enterpriseEnabled){
			setEnterpriseLoginEnabled(false);
			registerBtn.setText(getResources().getString(R.string.signUpForATrial));
			changeLoginScreenBtn.setText(mContext.getString(R.string.enterprise_user_login_here).toUpperCase());
		} else { // pro user
			setEnterpriseLoginEnabled(true);
			registerBtn.setText(getResources().getString(R.string.server_settings));
			changeLoginScreenBtn.setText(mContext.getString(R.string.pro_user_login_here).toUpperCase());
		}
	}

	public ServerManager getServerManager(){
		return serverManager;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes every activity in this task's affinity, then still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishAffinity();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume(){
		super.onResume();

		SharedPreferences prefs = getSharedPreferences("gbRegisterMessage", Context.MODE_PRIVATE);
		// The same one-shot check as in onCreate, so a flag set while the activity was paused
		// still shows the message on return.
		if (prefs.getBoolean("showAccountTutotial", false)) {
			findViewById(R.id.registration_emai_message).setVisibility(View.VISIBLE);
			Editor editor = prefs.edit();
			editor.putBoolean("showAccountTutotial", false);
			editor.commit();
		}

	}

	private void hideRegistrationMessage(){
		findViewById(R.id.registration_emai_message).setVisibility(View.GONE);
	}

	/**
	 * apply() writes to disk asynchronously, but the in-memory value is updated at once, so the
	 * reads in the click handlers see it immediately.
	 */
	private void setEnterpriseLoginEnabled(boolean enterpriseEnabled){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Editor editor = pref.edit();
		editor.putBoolean("gb_enterprise_login", enterpriseEnabled);
		editor.apply();
	}
}
