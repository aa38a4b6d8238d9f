package com.lorvedex.metricscollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.utils.GBUserManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.WebServiceStandIn;

/** Sign-in and registration against the web service stand-in, reached through the server setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // a plain Application until GlobalClass is written
public class SignInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private WebServiceStandIn standIn;

	@Before
	public void startStandIn() throws Exception {
		standIn = new WebServiceStandIn(0, tmp.newFolder().toPath());
		standIn.start();
		// Enterprise login with one selected server: the stand-in on this machine, plain http.
		JSONObject server = new JSONObject().put("name", "stand-in").put("ip", "127.0.0.1")
				.put("bPort", standIn.getPort()).put("selected", true).put("https", false);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("gb_enterprise_login", true)
				.putString("gbServers", new JSONArray().put(server).toString()).commit();
		// GBUserManager is a process-wide singleton: each test starts from a new one.
		Field instance = GBUserManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static LoginActivity signIn(String email, String password) throws InterruptedException {
		Intent intent = new Intent().putExtra("ACCOUNT_TYPE", "com.lorvedex.metricscollector")
				.putExtra("IS_ADDING_ACCOUNT", true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(login, R.id.etEmail, email);
		type(login, R.id.etPass, password);
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.btnSignIn).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts || login.isFinishing());
		return login;
	}

	@Test
	public void registerThenSignInStopsAtTheRefusedAllowance() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_email, "new.user@example.com");
		type(register, R.id.register_pass, "s3cret");
		type(register, R.id.register_confirm_pass, "s3cret");
		type(register, R.id.register_first_name, "New");
		type(register, R.id.register_last_name, "User");
		register.findViewById(R.id.register_button).performClick();
		waitFor(register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// The sign-in screen shows the registration note once, and takes the address as typed.
		LoginActivity login = signIn(" New.User@example.com", "s3cret");
		assertEquals(View.VISIBLE, login.findViewById(R.id.registration_emai_message).getVisibility());

		// Sign-in succeeded, but the allowance is refused: the user stays on the sign-in screen
		// with the server's message, and no account is handed back.
		assertTrue(standIn.isSignedIn("new.user@example.com"));
		assertNotNull(GBUserManager.getInstance().getToken());
		assertEquals("No recording allowance is granted to new.user@example.com", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar2).getVisibility());
	}

	@Test
	public void wrongPasswordAndEmptyFieldShowTheirMessages() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_email, "someone@example.com");
		type(register, R.id.register_pass, "right");
		type(register, R.id.register_confirm_pass, "right");
		register.findViewById(R.id.register_button).performClick();
		assertEquals(register.getString(R.string.field_empty), ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_first_name, "Some");
		type(register, R.id.register_last_name, "One");
		register.findViewById(R.id.register_button).performClick();
		waitFor(register::isFinishing);

		LoginActivity login = signIn("someone@example.com", "wrong");
		assertEquals("Authentication Failed: Bad credentials", ShadowToast.getTextOfLatestToast());
		assertFalse(standIn.isSignedIn("someone@example.com"));
		assertFalse(login.isFinishing());

		signIn("someone@example.com", "");
		assertEquals(login.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
	}
}
