package com.lorvedex.metricscollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorvedex.metricscollector.activities.DashboardActivity;
import com.lorvedex.metricscollector.activities.LoginActivity;
import com.lorvedex.metricscollector.activities.ShowFlowChartActivity;
import com.lorvedex.metricscollector.activities.TutorialActivity;
import com.lorvedex.metricscollector.activities.UpdateToCommunityAppActivity;
import com.lorvedex.metricscollector.activities.WhatsNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher: sign-in through the account authenticator, then the first run's setup or the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashScreen launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /** An account the authenticator signed in before, with its token kept by the account manager. */
    private void signedInAccount() {
        Account account = new Account("user@example.com", app.getString(R.string.authenticator_account_type));
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(account, "secret", null);
        accounts.setAuthToken(account, "Default Account", "token");
    }

    @Test
    public void aNewUserSeesWhatsNewThenIsAskedToSignIn() {
        SplashScreen splash = launch();
        Intent whatsNewIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(WhatsNewActivity.class.getName(), whatsNewIntent.getComponent().getClassName());
        // Its five pages, then the register-or-sign-in choice, which hands back OK.
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, whatsNewIntent).setup().get();
        for (int page = 0; page < 5; page++) {
            whatsNew.buttonPressed();
        }
        assertEquals(ShowFlowChartActivity.class.getName(),
                shadowOf(whatsNew).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(splash).receiveResult(whatsNewIntent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IS_ADDING_ACCOUNT", false));
        assertFalse(splash.isFinishing());

        // What's new was seen to its end: the next launch asks for the sign-in at once.
        launch();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFirstRunGoesThroughTheEditionChoiceToTheTutorial() {
        signedInAccount();
        SplashScreen splash = launch();
        Intent choice = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(UpdateToCommunityAppActivity.class.getName(), choice.getComponent().getClassName());

        shadowOf(splash).receiveResult(choice, Activity.RESULT_OK, new Intent().putExtra("freeUser", false));
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(Constants.TutorialScreen.WELCOME_PRO, tutorial.getSerializableExtra("tut_start_screen"));
        assertTrue(tutorial.getBooleanExtra("isitpartoftutorial", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSetUpUserGoesToTheDashboard() {
        signedInAccount();
        app.getSharedPreferences("onlaunch", 0).edit().putBoolean("firstsetupdone", false).commit();
        SplashScreen splash = launch();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSignedOutUserConfirmsTheAccountOnTheSignInScreen() throws Exception {
        // A logout keeps the account but clears its token and password.
        Account account = new Account("user@example.com", app.getString(R.string.authenticator_account_type));
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        launch();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IS_CONFIRMING_ACCOUNT", false));
        assertEquals("user@example.com", next.getStringExtra("ACCOUNT_NAME"));
    }
}
