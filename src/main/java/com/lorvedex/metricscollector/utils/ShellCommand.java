package com.lorvedex.metricscollector.utils;

import com.stericson.RootShell.execution.Command;

public class ShellCommand extends Command {

    CommandCallback callback = null;

    public ShellCommand(CommandCallback cb, int id, String... command) {
        super(id, command);
        callback = cb;
    }

    @Override
    public void commandOutput(int id, String txt) {
        callback.commandOutput(id, txt);
    }

    /**
     * Termination is reported as failure carrying the reason; normal completion below reports
     * success with the exit code, whatever its value.
     */
    @Override
    public void commandTerminated(int id, String reason) {
        CommandResult res = new CommandResult();
        res.setSuccess(false);
        res.setError(reason);
        res.setId(id);
        callback.commandCallback(res);
    }

    @Override
    public void commandCompleted(int id, int exitCode) {
        CommandResult res = new CommandResult();
        res.setSuccess(true);
        res.setExitCode(exitCode);
        res.setId(id);
        callback.commandCallback(res);
    }

    // this can be used to stall a thread, while the exec call is performed in
	// the callback
    public void pause() {
        // Rechecks isFinished after every wakeup, and interruptions are swallowed, so this returns
        // only once isFinished is true. The check under the lock keeps a completion that comes
        // just after the loop's check from being waited for.
        while (!isFinished()) {
            synchronized (this) {
                try {
                    if (!isFinished()) wait();
                } catch (Exception ex) {
                }
            }
        }
    }

}
