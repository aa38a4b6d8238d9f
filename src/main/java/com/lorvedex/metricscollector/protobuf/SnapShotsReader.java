package com.lorvedex.metricscollector.protobuf;

import java.io.File;

/**
 * Finds the screenshots a session recorded, in its fbsnapshots folder.
 */
public class SnapShotsReader {

	/** True when the session folder has an fbsnapshots folder with at least one file in it. */
	public static boolean snapShotFolderExists(String sessionDir) {
		String[] files = new File(sessionDir, "fbsnapshots").list();
		return files != null && files.length > 0;
	}
}
