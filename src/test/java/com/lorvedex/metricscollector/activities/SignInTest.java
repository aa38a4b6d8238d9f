package com.lorvedex.metricscollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.User;
import com.lorvedex.metricscollector.interfaces.GBLoginListener;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.PlayAccountUtil;
import com.lorvedex.metricscollector.utils.ServerManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.lorvedex.metricscollector.StandInServer;

import standin.WebServiceStandIn;

/** Sign-in and registration against the web service stand-in, reached through the server setting. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private WebServiceStandIn standIn;

	@Before
	public void startStandIn() throws Exception {
		standIn = StandInServer.startAndSelect(tmp.newFolder());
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
		// A second and a third sign-in in the same run each get their answer.
		signIn("someone@example.com", "right");
		assertEquals("No recording allowance is granted to someone@example.com", ShadowToast.getTextOfLatestToast());
		signIn("someone@example.com", "wrong");
		assertEquals("Authentication Failed: Bad credentials", ShadowToast.getTextOfLatestToast());

		signIn("someone@example.com", "");
		assertEquals(login.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutClearsTheAccount() throws Exception {
		// An account registered with the stand-in, signed in and kept by AccountManager.
		StandInServer.register("leaving@example.com");
		Context context = RuntimeEnvironment.getApplication();
		GBUserManager manager = GBUserManager.getInstance();
		assertTrue(manager.login(new ServerManager(context).getSelectedServer(), "leaving@example.com", "pw", context));
		manager.setUser(new User("leaving@example.com"));
		AccountManager accounts = AccountManager.get(context);
		Account account = new Account("leaving@example.com", context.getString(R.string.authenticator_account_type));
		shadowOf(accounts).addAuthenticator(account.type);
		accounts.addAccountExplicitly(account, "pw", null);
		accounts.setAuthToken(account, "Default Account", manager.getToken());
		PlayAccountUtil.setDatasetInPreferences(context, "leaving@example.com");

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GenUtils.logout(activity, new GBLoginListener() {
			public void onLoginSuccess() {
			}

			public void onLoginFailure() {
			}
		}, false);
		waitFor(() -> !standIn.isSignedIn("leaving@example.com") && !manager.isUserLoggedIn());
		assertNull(accounts.getPassword(account));
		assertNull(accounts.peekAuthToken(account, "Default Account"));
	}
}
