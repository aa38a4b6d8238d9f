/*
 * Holds a user's free-time balance and subscription state, and answers whether usage is allowed
 * right now. The expiry fields are compared with System.currentTimeMillis(), so they act as epoch
 * milliseconds, while freeSecondsLeft is only tested against zero.
 */
package com.lorvedex.metricscollector.dataclasses;

import java.io.Serializable;

public class MinutesAllowance implements Serializable
{
    private long id;
    private long freeSecondsLeft;
    private long freeSecondsExpiry;
    private boolean validSubscription;
    private long    subExpiryDate;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getFreeSecondsLeft()
    {
        return freeSecondsLeft;
    }

    public void setFreeSecondsLeft(long freeSecondsLeft)
    {
        this.freeSecondsLeft = freeSecondsLeft;
    }

    public long getFreeSecondsExpiry()
    {
        return freeSecondsExpiry;
    }

    public void setFreeSecondsExpiry(long freeSecondsExpiry)
    {
        this.freeSecondsExpiry = freeSecondsExpiry;
    }

    public boolean isValidSubscription()
    {
        return validSubscription;
    }

    public void setValidSubscription(boolean validSubscription)
    {
        this.validSubscription = validSubscription;
    }

    public long getSubExpiryDate()
    {
        return subExpiryDate;
    }

    public void setSubExpiryDate(long subExpiryDate)
    {
        this.subExpiryDate = subExpiryDate;
    }

    /**
     * Example: 30 free seconds whose expiry has already passed fail the first clause, yet a valid
     * subscription with a future subExpiryDate still makes this true.
     */
    public boolean hasValidMinAllowance()
    {
        // free minutes left and not yet expired, or a subscription that has not expired
        boolean result = (freeSecondsLeft > 0 && freeSecondsExpiry > System.currentTimeMillis()) ||
                (validSubscription && subExpiryDate > System.currentTimeMillis());
        return result;
    }
    /**
     * False whenever validSubscription is false, even with a past subExpiryDate.
     */
    public boolean isSubscriptionExpired()
    {
        return validSubscription && (System.currentTimeMillis() > subExpiryDate);
    }
    /**
     * Ignores freeSecondsExpiry, so unused seconds past their expiry do not count as finished.
     */
    public boolean areFreeMinutesFinished()
    {
        return freeSecondsLeft <= 0;
    }
}
