/*
 * Immutable pair of a float performance rating and an int battery score, both fixed at
 * construction.
 */
package com.lorvedex.metricscollector.dataclasses;

public class Score {

	private float mPerfRating;
	private int mBatScore;

	public Score(float perfRating, int batScore) {

		mPerfRating = perfRating;
		mBatScore = batScore;
	}

	public float getPerfScore() {

		return mPerfRating;
	}

	public int getBatScore() {

		return mBatScore;
	}
}
