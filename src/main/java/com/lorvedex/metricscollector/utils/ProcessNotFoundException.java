/*
 * Unchecked exception, so callers need not declare it; the message is optional.
 */
package com.lorvedex.metricscollector.utils;

public class ProcessNotFoundException extends RuntimeException {

    public ProcessNotFoundException() {
        super();
    }

    public ProcessNotFoundException(final String detailMessage) {
        super(detailMessage);
    }
}
