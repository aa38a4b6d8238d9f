package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.Constants;

public interface GetAllowanceListener {
    /**
     * The state the request was made in and all three flags arrive in one call, so an implementer
     * sees them together.
     */
    void allowanceUpdated(Constants.AllowanceUpdatedState action, boolean success, boolean actionResult, boolean actionViaSettings);
}
