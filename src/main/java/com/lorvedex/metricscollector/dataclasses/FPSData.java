/*
 * Holds frame-rate results: FPS values with absolute and relative timestamp lists, a median and a
 * median deviation, and a map from integer keys to doubles. The int constructor records only a
 * preset FPS value, which presetFps returns, and leaves every other field at its default. Lists
 * and the map start null until set, and the accessors store and return the same references.
 */
package com.lorvedex.metricscollector.dataclasses;

import java.util.ArrayList;
import java.util.HashMap;

public class FPSData {

	private ArrayList<Integer> fpsValues = null;
	private ArrayList<Long> fpsTimeStamps = null;
	/**
	 * Both the median and the median deviation stay 0 until set.
	 */
	private int sFPSmedian = 0;
	private int sFPSMedDev = 0;
	private HashMap<Integer, Double> sFPSDevMap = null;
	private double[] percAboveBelowMed = null;
	private ArrayList<Long> relativeFpsTimeStamps = null;
	/**
	 * Set only by the int constructor; it is 0 when the object is built with the no-argument
	 * constructor.
	 */
	private int mFpsVal;

	public FPSData() {

	}

	public FPSData(int fpsVal) {
		mFpsVal = fpsVal;
	}

	public ArrayList<Long> getRelativeFpsTimeStamps() {

		return relativeFpsTimeStamps;
	}

	public void setRelativeFpsTimeStamps(ArrayList<Long> relativeFpsTimeStamps) {

		this.relativeFpsTimeStamps = relativeFpsTimeStamps;
	}

	public ArrayList<Integer> getsFpsValues() {

		return fpsValues;
	}

	public void setsFpsValues(ArrayList<Integer> sFpsValues) {

		this.fpsValues = sFpsValues;
	}

	public ArrayList<Long> getsFpsTimeStamps() {

		return fpsTimeStamps;
	}

	public void setsFpsTimeStamps(ArrayList<Long> sFpsTimeStamps) {

		this.fpsTimeStamps = sFpsTimeStamps;
	}

	public int getsFPSmedian() {

		return sFPSmedian;
	}

	public void setsFPSmedian(int sFPSmedian) {

		this.sFPSmedian = sFPSmedian;
	}

	public int getsFPSMedDev() {

		return sFPSMedDev;
	}

	public void setsFPSMedDev(int sFPSMedDev) {

		this.sFPSMedDev = sFPSMedDev;
	}

	public HashMap<Integer, Double> getsFPSDevMap() {

		return sFPSDevMap;
	}

	/**
	 * Replaces the map reference; the getter returns this same map.
	 */
	public void setsFPSDevMap(HashMap<Integer, Double> deviationMap) {

		this.sFPSDevMap = deviationMap;
	}

	public int presetFps() {
		return mFpsVal;
	}
}
