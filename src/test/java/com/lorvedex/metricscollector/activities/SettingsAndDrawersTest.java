package com.lorvedex.metricscollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.Server;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebServiceStandIn;

/** Settings, the two navigation drawers and the premium survey. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndDrawersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickRow(ListView list, int position) {
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static int rowOf(ListView list, Object item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == item) return i;
		}
		throw new AssertionError("not listed: " + item);
	}

	@Test
	public void settingsChangedOnTheScreenAreThePreferencesTheServiceReads() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		PreferenceFragment shown = null;
		for (android.app.Fragment f : settings.getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment) shown = (PreferenceFragment) f;
		}
		ListView list = shown.getView().findViewById(android.R.id.list);

		clickRow(list, rowOf(list, shown.findPreference("enable_fps_overlay")));
		clickRow(list, rowOf(list, shown.findPreference("fps_overlay_pos")));
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		clickRow(choices, 4);

		// Read back the way MetricsServiceBase reads them.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertFalse(prefs.getBoolean("enable_fps_overlay", true));
		assertEquals(4, (int) Integer.valueOf(prefs.getString("fps_overlay_pos", "0")));
	}

	@Test
	public void navigationViewItemsOpenTheirScreens() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		NavigationView nav = help.findViewById(R.id.nav_view);
		Class<?>[] screens = {DashboardActivity.class, SettingsActivity.class, TermsOfServiceActivity.class, AboutActivity.class};
		for (int i = 0; i < screens.length; i++) {
			clickRow(nav, i);
			assertEquals(screens[i].getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		}
		clickRow(nav, 4);
		assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());

		// Each drawer screen checks its own item; the terms screen shows its text from raw/tos_page.
		TermsOfServiceActivity terms = Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();
		NavigationView termsNav = terms.findViewById(R.id.nav_view);
		assertEquals(2, termsNav.getCheckedItemPosition());
		assertTrue(((TextView) terms.findViewById(R.id.content)).getText().toString().contains("Terms of Service"));
		clickRow(termsNav, 2);
		assertNull(shadowOf(terms).getNextStartedActivity());
	}

	@Test
	public void drawerMenuItemsOpenTheirScreens() {
		ShowPremiumActivity premium = Robolectric.buildActivity(ShowPremiumActivity.class).setup().get();
		ListView drawer = premium.findViewById(R.id.left_drawer_top);
		Class<?>[] screens = {DashboardActivity.class, TutorialWelcomeActivity.class, SettingsActivity.class,
				HelpActivity.class, AboutActivity.class};
		for (int i = 0; i < screens.length; i++) {
			clickRow(drawer, i);
			assertEquals(screens[i].getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void premiumSurveyIsPostedOnceToTheSignedInServer() throws Exception {
		WebServiceStandIn standIn = new WebServiceStandIn(0, tmp.newFolder().toPath());
		standIn.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Server server = new Server();
			server.name = "stand-in";
			server.ip = "127.0.0.1";
			server.port = standIn.getPort();
			server.protocol = "http://";
			Field instance = GBUserManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			post(server, "/v1/auth/register", "username=pat@example.com&password=pw&confirmPassword=pw&firstName=Pat&lastName=Lee");
			assertTrue(GBUserManager.getInstance().login(server, "pat@example.com", "pw", context));
			shadowOf(AccountManager.get(context)).addAccount(new Account("pat@example.com", "com.google"));

			ShowPremiumActivity premium = Robolectric.buildActivity(ShowPremiumActivity.class).setup().get();
			((CheckBox) premium.findViewById(R.id.FPSCheckBox)).setChecked(true);
			((CheckBox) premium.findViewById(R.id.AutomatedTouchEventsCheckBox)).setChecked(true);
			Button send = premium.findViewById(R.id.premiumRegisterBtn);
			send.performClick();
			long end = System.currentTimeMillis() + 20000;
			while (!premium.getString(R.string.premium_register_btn_post_1).equals(send.getText().toString())) {
				assertTrue("no answer", System.currentTimeMillis() < end);
				Thread.sleep(20);
				idle();
			}

			assertEquals(1, standIn.getSurveys().size());
			Map<String, String> survey = standIn.getSurveys().get(0);
			assertEquals("pat@example.com", survey.get("email"));
			assertEquals("gbapppro", survey.get("verify"));
			assertEquals("true", survey.get("FPS"));
			assertEquals("true", survey.get("TouchEvents"));
			assertEquals("false", survey.get("Threads"));

			// A second press, even from a new screen, sends nothing more.
			premium = Robolectric.buildActivity(ShowPremiumActivity.class).setup().get();
			premium.findViewById(R.id.premiumRegisterBtn).performClick();
			Thread.sleep(200);
			idle();
			assertEquals(premium.getString(R.string.premium_email_sent_msg), ShadowToast.getTextOfLatestToast());
			assertEquals(1, standIn.getSurveys().size());
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void premiumSurveyThatFailsIsNotMarkedSent() throws Exception {
		// Nobody signed in: there is no server to post to.
		Field instance = GBUserManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShowPremiumActivity premium = Robolectric.buildActivity(ShowPremiumActivity.class).setup().get();
		premium.findViewById(R.id.premiumRegisterBtn).performClick();
		long end = System.currentTimeMillis() + 20000;
		while (!premium.getString(R.string.premium_email_sent_error_msg).equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("no answer", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
		assertFalse(premium.getSharedPreferences("PremiumFeedback", 0).getBoolean("PremiumFeedback", false));
	}

	private static void post(Server server, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.protocol + server.ip + ":" + server.port + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}
}
