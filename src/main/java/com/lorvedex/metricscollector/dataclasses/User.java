package com.lorvedex.metricscollector.dataclasses;

import android.content.Context;

import java.io.Serializable;

public class User implements Serializable {

    private String userPlayAccount;
    private UserAllowance userAllowance;
    private MinutesAllowance userMinAllowance;

    /**
     * Leaves both fields null. updateUserAllowance and getFormatedTimeLeft need a non-null
     * allowance, which only the other constructor creates here.
     */
    public User() {
    }

    /**
     * Stored lowercased, so accounts differing only in case end up equal. A null account throws
     * NullPointerException, as does setUserPlayAccount(null).
     */
    public User(String userPlayAccount) {
        this.userPlayAccount = userPlayAccount.toLowerCase();
        userAllowance = new UserAllowance();
    }

    public void updateUserAllowance(UserAllowance updatedUserAllowance, Context context) {
        userAllowance.update(updatedUserAllowance);
        // Writes the autosync flag just copied from the update into shared preferences.
        userAllowance.updateAutosyncPreference(userAllowance.isAutosync(), context);

        if (userAllowance.isTimeBased()) {
            long sumSeconds;
            // Free seconds always count, paid seconds on top. Example: 3600 paid + 600 free - 4500
            // used = -300, stored as 0.
            if (userAllowance.getSubOptions().getSecsAllowance() == 0) {
                sumSeconds = userAllowance.getSubOptions().getFreeSecsAllowance();
            } else {
                sumSeconds = userAllowance.getSubOptions().getSecsAllowance()
                        + userAllowance.getSubOptions().getFreeSecsAllowance();
            }
            long remainingSeconds = sumSeconds - userAllowance.getSubOptions().getSecsUsed();
            if (remainingSeconds < 0) {
                remainingSeconds = 0;
            }
            userAllowance.setSecondsLeft(remainingSeconds);

        }

    }

    public UserAllowance getUserAllowance() {
        return userAllowance;
    }

    /**
     * Null until GBUserManager.checkAllowance has read the minutes allowance from the server.
     */
    public MinutesAllowance getUserMinAllowance() {
        return userMinAllowance;
    }

    public void setUserMinAllowance(MinutesAllowance userMinAllowance) {
        this.userMinAllowance = userMinAllowance;
    }

    public String getUserPlayAccount() {
        return userPlayAccount;
    }

    public void setUserPlayAccount(String user) {
        this.userPlayAccount = user.toLowerCase();
    }

    public String getFormatedTimeLeft() {

        String timeLeft = "";
        final long secsLeft = getUserAllowance().getSecondsLeft();

        // Example: 3725 s gives "01:02:05". 125 s gives "02:05", since a zero hour part is left
        // out. 100 or more hours print with more than two digits.
        final long h = secsLeft / 3600;
        final long m = (secsLeft % 3600) / 60;
        final long s = secsLeft % 60;

        if (h != 0) {
            timeLeft += String.format("%02d", h) + ":";
        }
        timeLeft += String.format("%02d", m) + ":";
        timeLeft += String.format("%02d", s);

        return timeLeft;

    }
}
