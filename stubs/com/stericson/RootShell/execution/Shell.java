/*
 * Stand-in for RootShell's Shell (com.stericson.RootShell.execution.Shell), the root-shell library
 * behind the obfuscated com.a.a.b names; the library is not served by a registry. startRootShell
 * gives a shell that runs each added Command through this machine's sh (no su here), on its own
 * thread: every stdout line goes to commandOutput, then commandCompleted with the exit code, or
 * commandTerminated when sh cannot run it.
 */
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {

    private static Shell rootShell;

    public static synchronized Shell startRootShell() {
        if (rootShell == null) {
            rootShell = new Shell();
        }
        return rootShell;
    }

    public Command add(final Command command) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process p = new ProcessBuilder("sh", "-c", String.join("\n", command.command))
                            .redirectErrorStream(true).start();
                    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while ((line = out.readLine()) != null) {
                        command.commandOutput(command.id, line);
                    }
                    command.commandCompleted(command.id, p.waitFor());
                } catch (IOException | InterruptedException e) {
                    command.commandTerminated(command.id, e.toString());
                } finally {
                    command.finish();
                }
            }
        }, "Shell-" + command.id);
        t.start();
        return command;
    }
}
