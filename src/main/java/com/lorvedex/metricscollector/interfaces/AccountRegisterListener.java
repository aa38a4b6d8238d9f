/*
 * Callback receiving one account-registration result: a success flag, an abuse flag and an error
 * message.
 */
package com.lorvedex.metricscollector.interfaces;

public interface AccountRegisterListener {
    void accountRegistered(boolean success, boolean abuse, String errorMessage);
}
