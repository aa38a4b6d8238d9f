package com.lorvedex.metricscollector.interfaces;

public interface GetAllowanceListener {
    /**
     * All three flags arrive in one call, so an implementer sees them together.
     */
    void allowanceUpdated(boolean isWhitelisted, boolean isBlocked, boolean isLimited);
}
