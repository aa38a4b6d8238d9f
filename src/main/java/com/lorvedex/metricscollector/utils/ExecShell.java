/*
 * Starts an external process from an argument array without waiting, and returns null if the
 * launch throws.
 */
package com.lorvedex.metricscollector.utils;

public class ExecShell {

    public Process executeCommandNoWait(String[] command) {
        try {
            return Runtime.getRuntime().exec(command);
         } catch (Exception e) {
             e.printStackTrace();
         }

        return null;
    }
}
