/*
 * Holds one app's display and status data and can be passed through a Parcel. writeToParcel and
 * the private Parcel constructor must stay in step: three strings, then four flag bytes, then the
 * genre string only when the genre flag is set. The selected-for-speedo flag and the Score are not
 * written, so an App rebuilt from a Parcel has them false and null.
 */
package com.lorvedex.metricscollector.dataclasses;

import android.os.Parcel;
import android.os.Parcelable;

public class App implements Parcelable {

	private String title;
	private String packageName;
	private String mVersion;
	private String mGenre;
	private boolean mInstalled;
	private boolean mChecked;
	private boolean mDataPresent;
	private boolean mSelectedForSpeedo;
	private boolean mGenrePresent;
	private Score mScore;

	public void setTitle(String _title) {
		title = _title;
	}

	public void setPackageName(String _pack) {
		packageName = _pack;
	}

	public String getTitle() {
		return title;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setVersion(String version) {

		mVersion = version;
	}

	public String getVersion() {

		return mVersion;
	}

	public void setInstalled(boolean bool) {

		mInstalled = bool;
	}

	public void setChecked(boolean bool) {
		mChecked = bool;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public boolean getInstalled() {

		return mInstalled;
	}

	public void setDataPresent(boolean bool) {

		mDataPresent = bool;
	}

	public boolean isDataPresent() {

		return mDataPresent;
	}

	public boolean isGenrePresent() {

		return mGenrePresent;
	}

	public void setGenrePresent(boolean mGenrePresent) {

		this.mGenrePresent = mGenrePresent;
	}

	public void setGenre(String mGenre) {

		this.mGenre = mGenre;
	}

	public String getGenre() {

		return mGenre;
	}

	public void setSelectedForSpeedo(boolean bool) {

		mSelectedForSpeedo = bool;
	}

	public boolean isSelectedForSpeedo() {

		return mSelectedForSpeedo;
	}

	public void setScore(Score score) {

		mScore = score;
	}

	public Score getScore() {

		return mScore;
	}

	public boolean isScorePresent() {

		// A score counts as present whenever one is set, whatever its values.
		return mScore != null ? true : false;
	}

	/**
	 * Parcel readers use this to rebuild single Apps and arrays of Apps.
	 */
	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {

		@Override
		public App createFromParcel(Parcel source) {

			return new App(source);
		}

		@Override
		public App[] newArray(int size) {

			return new App[size];
		}
	};

	public App() {

	}

	private App(Parcel p) {

		title = p.readString();
		packageName = p.readString();
		mVersion = p.readString();
		// Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
		mInstalled = p.readByte() == 0 ? false : true;
		mChecked = p.readByte() == 0 ? false : true;
		mDataPresent = p.readByte() == 0 ? false : true;
		mGenrePresent = p.readByte() == 0 ? false : true;
		// The genre is only written when present
		if (mGenrePresent)
			mGenre = p.readString();
	}

	@Override
	public int describeContents() {

		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(title);
		dest.writeString(packageName);
		dest.writeString(mVersion);
		dest.writeByte((byte) (mInstalled ? 1 : 0));
		dest.writeByte((byte) (mChecked ? 1 : 0));
		dest.writeByte((byte) (mDataPresent ? 1 : 0));
		dest.writeByte((byte) (mGenrePresent ? 1 : 0));
		// Writing the genre only when flagged keeps the stream aligned with the reader. For
		// example, flag bytes 1,0,1,0 end the record with no genre string, so the next value read
		// starts right after them.
		if (mGenrePresent)
			dest.writeString(mGenre);

	}
}
