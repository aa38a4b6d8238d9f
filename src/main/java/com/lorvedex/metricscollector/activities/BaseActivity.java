/*
 * Gates a screen on the login state. When GBUserManager already holds a user, checkUserLoggedIn
 * calls the subclass's userIsLoggedIn at once. Otherwise it runs GetAllowanceTask, and the
 * allowanceUpdated callback either continues as a logged-in user or logs out.
 */
package com.lorvedex.metricscollector.activities;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.asynctasks.GetAllowanceTask;
import com.lorvedex.metricscollector.interfaces.GBLoginListener;
import com.lorvedex.metricscollector.interfaces.GetAllowanceListener;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.GenUtils;

public abstract class BaseActivity extends BaseNavigationDrawerActivity implements GBLoginListener, GetAllowanceListener {

    /**
     * Hook for the subclass's work once a user is known; it is reached either from
     * checkUserLoggedIn or from a successful allowanceUpdated.
     */
    abstract void userIsLoggedIn();

    @Override
    public void allowanceUpdated(Constants.AllowanceUpdatedState action, boolean success,
                                 boolean actionResult, boolean actionViaSettings) {
        // Continue as a logged in user, otherwise log out
        if (success) {
            userIsLoggedIn();
        } else {
            GenUtils.logout(this, this, false);
        }
    }

    @Override
    public void onLoginFailure() {
    }

    protected void checkUserLoggedIn() {
        if (GBUserManager.getInstance().getUser() == null) {
            new GetAllowanceTask(this, this, Constants.AllowanceUpdatedState.AFTER_RESUME).execute();
        } else {
            userIsLoggedIn();
        }
    }
}
