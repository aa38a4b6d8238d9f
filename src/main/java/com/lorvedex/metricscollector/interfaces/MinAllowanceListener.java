package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.MinutesAllowance;

public interface MinAllowanceListener {
	/**
	 * connected and connectFailed report the connection outcome alongside the allowance.
	 */
	public void checkAllowanceCompleted(MinutesAllowance minAllowance, boolean connected, boolean connectFailed);

	public void userUpdatedAfterResume(boolean connected);
}
