/*
 * Stand-in for RootShell's Command (com.stericson.RootShell.execution.Command), the root-shell
 * library behind the obfuscated com.a.a.b names; the library is not served by a registry. Only the
 * members the app uses: a command with an id and its lines, the output/terminated/completed
 * callbacks a subclass overrides, and isFinished. Shell runs it through this machine's sh.
 */
package com.stericson.RootShell.execution;

public class Command {

    final int id;
    final String[] command;
    private volatile boolean finished;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public void commandOutput(int id, String line) {
    }

    public void commandTerminated(int id, String reason) {
    }

    public void commandCompleted(int id, int exitCode) {
    }

    public boolean isFinished() {
        return finished;
    }

    /** Marks the command done and wakes whoever waits on it. */
    void finish() {
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }
}
