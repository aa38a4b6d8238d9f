/*
 * Base for preference screens that must run userIsLoggedIn only once a user is known.
 * checkUserLoggedIn calls the hook directly when GBUserManager already holds a user. Otherwise it
 * starts GetAllowanceTask with this activity as the listener, and allowanceUpdated later either
 * calls the hook or logs out.
 */
package com.lorvedex.metricscollector.activities;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.asynctasks.GetAllowanceTask;
import com.lorvedex.metricscollector.interfaces.GBLoginListener;
import com.lorvedex.metricscollector.interfaces.GetAllowanceListener;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.GenUtils;

abstract public class PreferencesBaseActivity extends BaseNavigationDrawerActivity implements GBLoginListener, GetAllowanceListener {

    abstract void userIsLoggedIn();

    @Override
    public void onLoginFailure() {
        // Do nothing
    }

    @Override
    public void allowanceUpdated(Constants.AllowanceUpdatedState allowanceUpdatedState, boolean hasAllowance, boolean restrictDurationValue, boolean isLoggedIn) {
        // Only hasAllowance decides the branch. The state, the duration flag and the isLoggedIn
        // argument are not consulted here.
        if (hasAllowance) {
            userIsLoggedIn();
        } else {
            GenUtils.logout(this, this, false);
        }
    }

    public void allowanceUpdatedBeforeRecording(boolean hasAllowance, boolean restrictDurationValue, boolean isLoggedIn) {

    }

    protected void checkUserLoggedIn() {
        if (GBUserManager.getInstance().getUser() == null) {
            // Not logged in yet, so refresh the allowance first
            ( new GetAllowanceTask(this, this, Constants.AllowanceUpdatedState.AFTER_RESUME) ).execute();
        } else {
            userIsLoggedIn();
        }

    }
}
