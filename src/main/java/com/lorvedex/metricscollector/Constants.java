package com.lorvedex.metricscollector;

import android.graphics.Color;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Constants {

	/** When an allowance refresh was asked for. */
	public enum AllowanceUpdatedState {
		AFTER_RESUME
	}

	/** The screen the setup tutorial opens at ("tut_start_screen"). */
	public enum TutorialScreen {
		WELCOME, WELCOME_PRO, STORAGE, USB_DEBUGGING, GET_LAUNCHER
	}

	/** Series colours of the charts, used in turn. */
	public static final int[] colorsList = {
			Color.rgb(0x1f, 0x77, 0xb4), Color.rgb(0xff, 0x7f, 0x0e), Color.rgb(0x2c, 0xa0, 0x2c),
			Color.rgb(0xd6, 0x27, 0x28), Color.rgb(0x94, 0x67, 0xbd), Color.rgb(0x8c, 0x56, 0x4b),
			Color.rgb(0xe3, 0x77, 0xc2), Color.rgb(0x7f, 0x7f, 0x7f)
	};

	/** Performance rating (0 to 5 stars) by frames per second, index 0..60. */
	public static final float[] perfRating = new float[61];
	static {
		// below 10 fps no star, then half a star more for every 5 fps, 5 stars from 55 fps
		for (int fps = 0; fps <= 60; fps++) {
			perfRating[fps] = fps < 10 ? 0f : Math.min(5f, ((fps - 5) / 5) * 0.5f);
		}
	}

	/** Sessions of the full edition do not expire. */
	public static final Date expiringDate = new Date(Long.MAX_VALUE);

	/** An app's share of the battery (percent) below which no power measure is written. */
	public static final float MIN_POWER_THRESH = 0.01f;

	/** Tutorial images (two pages) for the desktop OS chosen: 0 Windows, 1 Mac, other Linux. */
	public static List<Integer> imgPager(int os) {
		int first = os == 0 ? R.drawable.pager1_win : os == 1 ? R.drawable.pager1_mac : R.drawable.pager1;
		return Arrays.asList(first, R.drawable.pager2);
	}

	/** Images of the desktop-tool tutorial pages. */
	public static List<Integer> tutPager() {
		return Arrays.asList(R.drawable.pager1, R.drawable.pager2);
	}
}
