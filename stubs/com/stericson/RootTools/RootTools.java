/*
 * Stand-in for RootTools (com.stericson.RootTools.RootTools), the root library behind the
 * obfuscated com.a.b names; the library is not served by a registry. Only the members the app
 * uses. Commands run through this machine's sh (the stand-in for RootShell's Shell):
 * isRootAvailable looks for an su binary on the PATH, isAccessGiven asks `id` whether the shell
 * runs as uid 0, and copyFile copies with cp.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

public class RootTools {

    public static boolean isRootAvailable() {
        return run("command -v su", new StringBuilder()) == 0;
    }

    public static boolean isAccessGiven() {
        StringBuilder out = new StringBuilder();
        return run("id", out) == 0 && out.toString().contains("uid=0");
    }

    /**
     * Copies source to destination with cp (-p keeps the file attributes). remountAsRw asks the
     * real library to remount a read-only system partition; this machine's files are not remounted.
     */
    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        return run("cp " + (preserveFileAttributes ? "-p " : "") + quote(source) + " " + quote(destination), new StringBuilder()) == 0;
    }

    /** Runs the command and waits for it: the exit code, or -1 when it did not run. */
    private static int run(String command, final StringBuilder output) {
        final int[] exit = {-1};
        Command c = new Command(0, command) {
            @Override
            public void commandOutput(int id, String line) {
                output.append(line).append('\n');
            }

            @Override
            public void commandCompleted(int id, int exitCode) {
                exit[0] = exitCode;
            }
        };
        Shell.startRootShell().add(c);
        synchronized (c) {
            while (!c.isFinished()) {
                try {
                    c.wait();
                } catch (InterruptedException e) {
                    return -1;
                }
            }
        }
        return exit[0];
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
