package com.lorvedex.metricscollector.dataclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

/**
 * Only secondsLeft is guarded by this instance's monitor; the other fields are read and written
 * without locking.
 */
public class UserAllowance implements Serializable{

    private SubOptions subOptions;
    private boolean timeBased;
    private long endDate;
    private long periodEndDate;
    private boolean suspended;
    private boolean recording;
    private boolean autoSync; //default value to false
    private long secondsLeft;

    /**
     * Copies every field except secondsLeft, which keeps its old value until recomputed, as
     * User.updateUserAllowance does. subOptions is shared with the source, not copied.
     */
    public void update(UserAllowance updatedUserAllowance) {
        this.subOptions = updatedUserAllowance.subOptions;
        this.timeBased = updatedUserAllowance.timeBased;
        this.endDate = updatedUserAllowance.endDate;
        this.periodEndDate = updatedUserAllowance.periodEndDate;
        this.suspended = updatedUserAllowance.suspended;
        this.recording = updatedUserAllowance.recording;
        this.autoSync = updatedUserAllowance.autoSync;

    }


    /**
     * Stored under "automatic_syncing" in the default shared preferences. commit writes
     * synchronously on the calling thread.
     */
    public void updateAutosyncPreference(boolean value, Context context) {
        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("automatic_syncing", value);
        editor.commit();
    }

    /**
     * Without time-based billing only expiry matters. With it, at least one second must also
     * remain; zero left means no valid allowance.
     */
    public boolean hasValidAllowance() {
        if (!timeBased) {
            return !isSubscriptionExpired();
        } else {
            synchronized (UserAllowance.this) {
                return secondsLeft > 0 && !isSubscriptionExpired();
            }
        }
    }

    /**
     * An endDate of zero or below means no end, so it never expires. It is compared with
     * System.currentTimeMillis, so it is epoch milliseconds.
     */
    public boolean isSubscriptionExpired() {
        return (endDate > 0 && System.currentTimeMillis() > endDate);
    }

    /**
     * A free user counts minutes and has no paid seconds on top of the free ones.
     */
    public boolean isFreeUser() {
        return timeBased && (subOptions == null || subOptions.getSecsAllowance() == 0);
    }

    public SubOptions getSubOptions() {
        return subOptions;
    }

    public void setSubOptions(SubOptions subOptions) {
        this.subOptions = subOptions;
    }

    public boolean isTimeBased() {
        return timeBased;
    }

    public void setTimeBased(boolean timeBased) {
        this.timeBased = timeBased;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(long periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isAutosync() {
        return autoSync;
    }

    public void setAutosync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public long getSecondsLeft() {

        synchronized (UserAllowance.this) {
            return secondsLeft;
        }
    }

    public void setSecondsLeft(long secondsLeft) {
        synchronized (UserAllowance.this) {
            UserAllowance.this.secondsLeft = secondsLeft;
        }
    }

    /**
     * Values are set only in the constructor; there are no setters.
     */
    public static class SubOptions {

        long freeSecsAllowance;
        long secsAllowance;
        long secsUsed;

        public SubOptions(long freeSecsAllowance, long secsAllowance, long secsUsed) {
            this.freeSecsAllowance = freeSecsAllowance;
            this.secsAllowance = secsAllowance;
            this.secsUsed = secsUsed;
        }

        public long getFreeSecsAllowance() {
            return freeSecsAllowance;
        }

        public long getSecsAllowance() {
            return secsAllowance;
        }

        public long getSecsUsed() {
            return secsUsed;
        }
    }

}
