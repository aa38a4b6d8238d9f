package com.lorvedex.metricscollector.dataclasses;

import android.location.Location;

/**
 * Plain value holder. No setter validates or converts, so ranges and units are whatever the caller
 * stores. Unset numbers read as zero, booleans as false and objects as null; dataSetName is the
 * only field with a starting value.
 */
public class Summary {

    /**
     * getDataSetName returns this until a setter replaces it. setDataSetName(null) stores null and
     * does not bring this default back.
     */
    private String dataSetName = "Not available";
    private float perfRating;
    private float batRating;
    private int fpsMedDev;
    private double percAboveMedian, percBelowMedian, percOnMedian;
    private int perfScore, batScore;
    private long timePlayed;
    private int firstBatReading, lastBatReading;
    private float cpuUsageMedian, gpuUsageMedian;
    private int memUsageMedian;
    private long minAbsTSCharts;
    private int userID;

    private double devFpsPercentage;

    private int fpsMedian;

    private boolean trialVersion;

    private long epochTime;

    private long expiringDate;

    private int batCapacity;

    /**
     * Kept by reference, not copied, so later changes to the caller's Location object also show
     * through getLocation.
     */
    private Location location;

    private String simOperator, networkOperatorName;

    private boolean strictTestingChecksEnabled;

    public int getBatCapacity() {
        return batCapacity;
    }

    public void setBatCapacity(int batCapacity) {
        this.batCapacity = batCapacity;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getSimOperator() {
        return simOperator;
    }

    public void setSimOperator(String simOperator) {
        this.simOperator = simOperator;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public void setNetworkOperatorName(String networkOperatorName) {
        this.networkOperatorName = networkOperatorName;
    }

    public boolean isStrictTestingChecksEnabled() {
        return strictTestingChecksEnabled;
    }

    public void setStrictTestingChecksEnabled(boolean strictTestingChecksEnabled) {
        this.strictTestingChecksEnabled = strictTestingChecksEnabled;
    }



    /**
     * Declared apart from the other fields but treated the same: zero and false until their
     * setters run.
     */
    private long versionCode;

    private boolean wireless;


    public double getDevFpsPercentage() {
        return devFpsPercentage;
    }


    public void setDevFpsPercentage(double devFpsPercentage) {
        this.devFpsPercentage = devFpsPercentage;
    }



    public float getPerfRating() {
        return perfRating;
    }

    public void setPerfRating(float perfRating) {
        this.perfRating = perfRating;
    }

    public float getBatRating() {
        return batRating;
    }

    public void setBatRating(float batRating) {
        this.batRating = batRating;
    }

    public int getFpsMedDev() {
        return fpsMedDev;
    }

    public void setFpsMedDev(int fpsMedDev) {
        this.fpsMedDev = fpsMedDev;
    }

    public double getPercAboveMedian() {
        return percAboveMedian;
    }

    public void setPercAboveMedian(double percAboveMedian) {
        this.percAboveMedian = percAboveMedian;
    }

    public double getPercBelowMedian() {
        return percBelowMedian;
    }

    public void setPercBelowMedian(double percBelowMedian) {
        this.percBelowMedian = percBelowMedian;
    }

    public double getPercOnMedian() {
        return percOnMedian;
    }

    public void setPercOnMedian(double percOnMedian) {
        this.percOnMedian = percOnMedian;
    }

    public int getPerfScore() {
        return perfScore;
    }

    public void setPerfScore(int perfScore) {
        this.perfScore = perfScore;
    }

    /**
     * This getter and setGbBatScore read and write batScore despite the Gb prefix. Renaming the
     * field does not change these accessor names.
     */
    public int getGbBatScore() {
        return batScore;
    }

    public void setGbBatScore(int score) {
        this.batScore = score;
    }

    public long getTimePlayed() {
        return timePlayed;
    }

    public void setTimePlayed(long timePlayed) {
        this.timePlayed = timePlayed;
    }

    public int getFirstBatReading() {
        return firstBatReading;
    }

    public void setFirstBatReading(int firstBatReading) {
        this.firstBatReading = firstBatReading;
    }

    public int getLastBatReading() {
        return lastBatReading;
    }

    public void setLastBatReading(int lastBatReading) {
        this.lastBatReading = lastBatReading;
    }

    public float getCpuUsageMedian() {
        return cpuUsageMedian;
    }

    public void setCpuUsageMedian(float cpuUsageMedian) {
        this.cpuUsageMedian = cpuUsageMedian;
    }

    public float getGpuUsageMedian() {
        return gpuUsageMedian;
    }

    public void setGpuUsageMedian(float gpuUsageMedian) {
        this.gpuUsageMedian = gpuUsageMedian;
    }

    public int getMemUsageMedian() {
        return memUsageMedian;
    }

    public void setMemUsageMedian(int memUsageMedian) {
        this.memUsageMedian = memUsageMedian;
    }



    public long getMinAbsTSCharts() {
        return minAbsTSCharts;
    }

    public void setMinAbsTSCharts(long minAbsTSCharts) {
        this.minAbsTSCharts = minAbsTSCharts;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getDataSetName() {return dataSetName;}

    public void setDataSetName(String dataSetName) {this.dataSetName = dataSetName;}

    public int getFpsMedian() {
        return fpsMedian;
    }

    public void setFpsMedian(int fpsMedian) {
        this.fpsMedian = fpsMedian;
    }


    public void setEpochTime(long epochTime){
        this.epochTime = epochTime;
    }

    public long getEpochTime(){
        return epochTime;
    }

    public void setTrialVersion(boolean trialVersion){
        this.trialVersion = trialVersion;
    }

    /**
     * Uses the get prefix, unlike isWireless and isStrictTestingChecksEnabled. Callers must use
     * getTrialVersion; there is no isTrialVersion.
     */
    public boolean getTrialVersion(){
       return trialVersion;
    }

    public long getExpiringDate() {
        return expiringDate;
    }

    public void setExpiringDate(long expiringDate) {
        this.expiringDate = expiringDate;
    }


    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }


    public boolean isWireless() {
        return wireless;
    }

    public void setWireless(boolean wireless) {
        this.wireless = wireless;
    }
}
