/*
 * A callback for shell commands: one call per output line, tagged with a shell id, and a final
 * call carrying the CommandResult.
 */
package com.lorvedex.metricscollector.utils;

public interface CommandCallback {
	public void commandOutput(int shellID, String line);
	public void commandCallback(CommandResult result);		
}
