/*
 * Checked exception carrying an IabResult. Every constructor ends in the (IabResult, Exception)
 * one, which uses the result's message as the exception message. getResult returns that same
 * result object.
 */
package com.lorvedex.metricscollector.utils.billing;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    /**
     * Builds the result from a response code and a message with no cause.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() { return mResult; }
}
