/*
 * Handles the account registration form, which runs from a button click to checks on the input,
 * then a background RegisterAccountThread, then a callback. The click handler validates the fields
 * first, and that also looks up the EditText fields; only then does register() read them and start
 * the thread with this activity as both context and listener. The thread reports back through
 * accountRegistered. Success finishes the activity with RESULT_OK, and failure shows the error and
 * unlocks the button for another try.
 */
package com.lorvedex.metricscollector.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.AccountRegisterListener;
import com.lorvedex.metricscollector.threads.RegisterAccountThread;

public class RegisterActivity  extends Activity implements AccountRegisterListener {

	/**
	 * These field references stay null until areDataValid() assigns them, so register() must only
	 * run after a validation pass.
	 */
	private EditText emailText;
	private EditText passwordText;
	private EditText confirmPasswordText;
	private EditText firstNameText;
	private EditText lastNameText;

	/**
	 * This is disabled while a request is in flight, and only accountRegistered() enables it again
	 * after a failure.
	 */
	View registerButton;
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_page);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		registerButton = findViewById(R.id.register_button);
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Validation shows its own toast for the first failed rule, so the click does
				// nothing more when it returns false.
				boolean ok = areDataValid();
				
				if (ok) {
					// Prevents from pressing the Register button a second time
					registerButton.setSelected(true);
					registerButton.setClickable(false);
					register();
				}
			}

		});

	}
	
	private void register() {
		
		String email = emailText.getText().toString();
		String password = passwordText.getText().toString(); 
		String confirmPassword = confirmPasswordText.getText().toString();
		String firstName = firstNameText.getText().toString();
		String lastName = lastNameText.getText().toString();
		
		// The activity is passed twice: as the Context and as the AccountRegisterListener that
		// receives accountRegistered().
		new RegisterAccountThread(this, email, password, confirmPassword, firstName, lastName, this).execute();
	}

	
	/**
	 * The abuse flag is accepted but does not change which branch runs; only registered decides
	 * it.
	 */
	public void accountRegistered(boolean registered, boolean abuse, String errorMessage) {
			if (registered) {
				// Flag the account tutorial to be shown.
				SharedPreferences prefs = getSharedPreferences("gbRegisterMessage", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				// The key is written exactly as spelled here, so any reader of this preference
				// must use the same key string and file name.
				editor.putBoolean("showAccountTutotial", true);
				editor.commit();

				Intent intent = new Intent();
				// The caller gets RESULT_OK; ShowFlowChartActivity forwards it to its own caller.
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
				toast.show();
				// Both calls undo the lock set in the click handler, so the user can correct the
				// input and submit again.
				registerButton.setSelected(false);
				registerButton.setClickable(true);
			}

	}
	
	private boolean areDataValid() {
		
		emailText = (EditText) findViewById(R.id.register_email);
		passwordText = (EditText) findViewById(R.id.register_pass);
		confirmPasswordText = (EditText) findViewById(R.id.register_confirm_pass);
		firstNameText = (EditText) findViewById(R.id.register_first_name);
		lastNameText = (EditText) findViewById(R.id.register_last_name);

		boolean fieldsEmpty = false;

		String email = emailText.getText().toString().replaceAll("\\s", "");
		String password = passwordText.getText().toString();
		String confirmPassword = confirmPasswordText.getText().toString();
		String firstName = firstNameText.getText().toString();
		String lastName = lastNameText.getText().toString();

		// The empty check runs first, so a form with several problems only reports the missing
		// fields.
		if (email.length() == 0 || 
		    password.length() == 0 || 
		   confirmPassword.length() == 0 || 
		   firstName.length() == 0 ||
		    lastName.length() == 0) {

			fieldsEmpty = true;
		}

		if (fieldsEmpty) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.field_empty, Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		
		
		boolean validEmail = true &&  email.contains("@") && email.contains(".");
		
		if (!validEmail) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.not_valid_email, Toast.LENGTH_LONG);
			toast.show();
			return false;
		}

		// The comparison is exact and case-sensitive, so "Pass" and "pass" count as different.
		if(!password.equals(confirmPassword)){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.passwords_not_equal, Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		
		return true;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	
}
