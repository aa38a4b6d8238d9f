/*
 * Mutable holder for memory samples, kept as lists of Java, native, system, graphics, app-total
 * and total values, plus absolute and relative timestamps. Getters return the live lists and
 * setters replace the stored reference, so a caller that appends to a returned list changes this
 * object directly. Nothing here makes the lists keep equal lengths.
 */
package com.lorvedex.metricscollector.utils;

import java.util.ArrayList;

public class DumpMemValues {
    /**
     * Every list starts empty rather than null, so a getter returns null only after a setter has
     * stored null.
     */
    private ArrayList<Long> javaVals = new ArrayList<Long>();
    private ArrayList<Long> nativeVals = new ArrayList<Long>();
    private ArrayList<Long> systemVals = new ArrayList<Long>();
    private ArrayList<Long> graphicsVals = new ArrayList<Long>();
    private ArrayList<Long> appTotalVals = new ArrayList<Long>();
    private ArrayList<Long> totalVals = new ArrayList<Long>();
    private ArrayList<Long> timestamps = new ArrayList<Long>();
    private ArrayList<Long> relTimestamps = new ArrayList<Long>();

    public DumpMemValues() {
    }

    public ArrayList<Long> getJavaVals() {
        return javaVals;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up here.
     */
    public void setJavaVals(ArrayList<Long> javaVals) {
        this.javaVals = javaVals;
    }

    public ArrayList<Long> getNativeVals() {
        return nativeVals;
    }

    public void setNativeVals(ArrayList<Long> nativeVals) {
        this.nativeVals = nativeVals;
    }

    public ArrayList<Long> getSystemVals() {
        return systemVals;
    }

    public void setSystemVals(ArrayList<Long> systemVals) {
        this.systemVals = systemVals;
    }

    public ArrayList<Long> getGraphicsVals() {
        return graphicsVals;
    }

    public void setGraphicsVals(ArrayList<Long> graphicsVals) {
        this.graphicsVals = graphicsVals;
    }

    public ArrayList<Long> getAppTotalVals() {
        return appTotalVals;
    }

    public void setAppTotalVals(ArrayList<Long> appTotalVals) {
        this.appTotalVals = appTotalVals;
    }

    public ArrayList<Long> getTotalVals() {
        return totalVals;
    }

    public void setTotalVals(ArrayList<Long> totalVals) {
        this.totalVals = totalVals;
    }

    public ArrayList<Long> getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(ArrayList<Long> timestamps) {
        this.timestamps = timestamps;
    }

    public ArrayList<Long> getRelTimestamps() {
        return relTimestamps;
    }

    public void setRelTimestamps(ArrayList<Long> relTimestamps) {
        this.relTimestamps = relTimestamps;
    }
}
