/*
 * Turns recorded frame-rate, battery-power and unit readings into scores, ratings and normalised
 * values, and writes a finished summary to disk as one protobuf message. The frame-rate path runs
 * from calculatePerfScoreForLog, which derives a median and a median absolute deviation from raw
 * samples, through calcGBScores, which may lower the median by that deviation, to the piecewise
 * scale in calcPerfScore. The battery path maps a rounded power value onto a falling 0 to 100
 * scale, and calculateDrainRateFromBatScore maps a score back to a whole-number drain value. All
 * methods are static and keep no state between calls.
 */
package com.lorvedex.metricscollector.utils;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.protobuf.SummaryPBMessage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MathUtil {

	/**
	 * The rating is looked up in Constants.perfRating by the clamped median, then shifted by the
	 * deviation: below 30 it drops by 1, from 30 to below 50 by 0.5, from 50 to below 70 it is
	 * unchanged, and at 70 or more it rises by 0.5, never going under 0 or over 5.
	 */
	public final static float calcPerfRating(float avgFps, final float fpsMedian, final double medDevFps) {
		// Medians above 60 use index 60 and negative results become 0, so the index stays within
		// 0..60; for example 59.6 rounds to 60 and 75 is clamped to 60.
		int roundedMedianFPS = fpsMedian > 60 ? 60 : Math.round(fpsMedian);
		roundedMedianFPS = roundedMedianFPS < 0 ? 0 : roundedMedianFPS;
		float gbPerfRating = Constants.perfRating[roundedMedianFPS];

		if (medDevFps < 30) {
			gbPerfRating = Math.max((gbPerfRating - 1), 0);
		} else if (medDevFps >= 30
				&& medDevFps < 50) {
			gbPerfRating = Math.max((gbPerfRating - 0.5f), 0);
		} else if (medDevFps >= 70){
		   gbPerfRating = Math.min((gbPerfRating + 0.5f), 5.0f);
		}

		return gbPerfRating;
	}
	
	/**
	 * k is the negated deviation as a fraction of the median. The median is lowered by k times itself only
	 * when k falls below the tier's negative threshold.
	 */
	public final static int calcGBScores(float medAbsDevAroundFPS, float fpsMedian) {
		// Since k * fpsMedian equals -medAbsDevAroundFPS, each lowering step subtracts the
		// deviation itself. Example: median 40 and deviation 10 give k = -0.25, which passes the
		// under-45 tier's -0.2 threshold, so 30 is scored as 25 + 5 * 4 = 45.
		float k = -medAbsDevAroundFPS / fpsMedian;
		// each fps tier lowers the median only past its own deviation threshold
		if (fpsMedian < 20) {
			if (k < -.1f) {			
				fpsMedian += k * fpsMedian;
			}
		} else if ((fpsMedian < 25) && k < -.15f) {
			fpsMedian += k * fpsMedian;
		} else if ((fpsMedian < 45) && k < -.2f) {
			fpsMedian += k * fpsMedian;
		} else if (k < -.25f){
			fpsMedian += k * fpsMedian;
		}
		return calcPerfScore(fpsMedian);
	}	

	/**
	 * Calculate Perf score from a piecewise linear scale of the fps
	 * 
	 * @param f the fps value
	 * @return the perf score
	 */
	private static int calcPerfScore(float f) {
		// fScore is the score at the start of the band and bScore the slope part. Each band starts
		// where the previous one ends (10 at 20 fps, 25 at 25 fps, 105 at 45 fps), below 10 fps
		// the score is 0, and above 45 it grows one point per fps without a cap. The int cast
		// truncates, e.g. 22.9 fps gives 10 + (int) 8.7 = 18.
		int fScore = 0, bScore;
		if (f < 10)
			bScore = 0;
		else if (f < 20) {
			fScore = 0;
			bScore = (int) ((f - 10) * 1.0f);
		} else if (f < 25) {
			fScore = 10;
			bScore = (int) ((f - 20) * 3.0f);
		} else if (f < 45) {
			fScore = 25;
			bScore = (int) ((f - 25) * 4.0f);
		} else {
			fScore = 105;
			bScore = (int) ((f - 45) * 1.0f);
		}
		bScore = fScore + bScore;
		return bScore;
	}	

	/**
	 * Returns 0 for null or empty input. Example: [30, 40, 50, 60] gives median 50 and deviation
	 * 10; k = -0.2 misses the 45-and-up tier's -0.25 threshold, so the score is 105 + 5 = 110.
	 */
	public static final int calculatePerfScoreForLog(ArrayList<Integer> framesInPeriod) {
		int gbPerfScore = 0;
		
		if ((framesInPeriod != null) && (framesInPeriod.size() > 0)) {
			int[] unsortedFPS = new int[framesInPeriod.size()];
			for(int i=0;i<framesInPeriod.size(); i++) {
				unsortedFPS[i] = framesInPeriod.get(i).intValue();
			}
			Arrays.sort(unsortedFPS);
			// Index length/2 of the sorted copy is the middle element, or the upper of the two
			// middles for an even count.
			int medianFPS = unsortedFPS[unsortedFPS.length/2];
			
			for (int i=0;i<unsortedFPS.length;i++) {
				// The same array is reused: its samples are replaced by their absolute distance
				// from the median, then sorted again so index length/2 gives the median absolute
				// deviation.
				unsortedFPS[i] = Math.abs(unsortedFPS[i] - medianFPS); 
			}
			
			Arrays.sort(unsortedFPS);
			float medAbsDeviationFromFPS = unsortedFPS[unsortedFPS.length/2];
			
			gbPerfScore = calcGBScores(medAbsDeviationFromFPS, medianFPS);
		}
		return gbPerfScore;
	}

    /*
     * Return Battery score depending on the drain rate
     */
    public final static int calculateBatScoreForLog(final float avgPower) {
        // At or below 0 the score is 0 and up to 15 it is 100. Over 15 to 20, 20 to 25, 25 to 33
        // and 33 to 48 it falls by 1, 2, 3 and 4 points per unit, meeting at 95, 85 and 61 and
        // reaching 1 at 48. Anything above 48 scores 0. Example: 30 gives 85 - 5 * 3 = 70.
        int batScore = Math.round(avgPower);
        if (batScore <= 0) {
            batScore = 0;
        } else if (batScore <= 15) {
            batScore = 100;
        } else if ((batScore > 15) && (batScore <= 20)) {
            batScore = 100 - ((batScore - 15) * 1);
        } else if ((batScore > 20) && (batScore <= 25)) {
            batScore = 95 - ((batScore - 20) * 2);
        } else if ((batScore > 25) && (batScore <= 33)) {
                batScore = 85 - ((batScore - 25) * 3);
        } else if ((batScore > 33) && (batScore <= 48)) {
                batScore = 61 - ((batScore - 33) * 4);
        } else {
            batScore = 0;
        }

        return batScore;
    }

    /**
     * Inverts the battery scale band by band, but the divisions are on ints, so the result is
     * always a whole number: 70 gives 25 + 15/3 = 30, while 72 gives 25 + 13/3 = 29. Score 100
     * maps to 15 and 0 maps to 48; scores outside 0..100 return 0.
     */
    public static final float calculateDrainRateFromBatScore(final int batScore) {
        if (batScore == 100) {
            return 15.0f;
        } else if ((batScore < 100) && (batScore >= 95)) {
            return 15 + ((100 - batScore) / 1);
        } else if ((batScore < 95) && (batScore >= 85)) {
            return 20 + ((95 - batScore) / 2);
        } else if ((batScore < 85) && (batScore >= 61)) {
            return 25 + ((85 - batScore) / 3);
        } else if ((batScore < 61) && (batScore >= 0)) {
            return 33 + ((61 - batScore) / 4);
        } else {
            return 0.0f;
        }
    }

	public final static double percentageAroundMedFPS(HashMap<Integer, Double> fpsHistogram,
			int medianFPS, int highPercentage, int lowerPercentage) {
        double sum = 0;
        // The products are divided as ints before Math.round, so the offsets are truncated: 10
        // percent of a median of 45 gives 450/100 = 4, and with both percentages at 10 the window
        // is 41..49.
        int lowerBound = Math.round((lowerPercentage * medianFPS)/100);
        int uppBound = Math.round((highPercentage * medianFPS)/100);

        final int lowBound = medianFPS - lowerBound;
        final int uppBorderBound = medianFPS+uppBound;
		if (fpsHistogram != null) {
            // Every integer fps key in the inclusive window adds its histogram value; keys not in
            // the map add nothing, and a null histogram gives 0.
            for (int j = lowBound; j <= uppBorderBound; j++) {
                if (fpsHistogram.containsKey(j)) {
                    sum+=fpsHistogram.get(j);
                }
            }
		}
        
		return sum;
	}
	
	/**
	 * Only the first element of each non-null, non-empty list is considered, and the smallest of
	 * those is returned; -1 means no list contributed.
	 */
	public static long minAbsoluteTSCharts(ArrayList<Long> appTS, ArrayList<Long> batTS, 
			ArrayList<Long> cpuTS, ArrayList<Long> gpuTS) {
		ArrayList<Long> tsList = new ArrayList<Long>();
		
		if ((appTS != null) && (appTS.size() > 0))
			tsList.add(appTS.get(0));
		
		if ((batTS != null) && (batTS.size() > 0))
			tsList.add(batTS.get(0));
		
		if ((cpuTS != null) && (cpuTS.size() > 0))
			tsList.add(cpuTS.get(0));

		if ((gpuTS != null) && (gpuTS.size() > 0))
			tsList.add(gpuTS.get(0));		
			
		long minVal = -1;
		
		if (tsList.size() > 0) {
			minVal = Collections.min(tsList);
		}
		
		return minVal;
	}

    /**
     * Return a perf rating rounded to a half step. Round up to x.25 to the lower integer, round
     * up to x.75 to x.5 and round above x.75 to the upper integer
     * @param rating the non round perf rating
     * @return round perf rating
     */
    public static float roundRating(float rating) {
        // The fraction is taken from the int cast, which truncates toward zero, so 3.3 becomes
        // 3.5, 3.8 becomes 4 and exactly 3.25 stays 3. For a negative rating the fraction is not
        // positive, so the integer part is returned, e.g. -1.6 gives -1.
        float ratingToRet = 0;
        int lowRating = (int) rating;
        float rest = (float) (rating - lowRating);
        if (rest <= 0.25) {
            ratingToRet = lowRating;
        } else if (rest >= 0.25 && rest <= 0.75) {
            ratingToRet = (float) (lowRating + 0.5);
        } else if (rest > 0.75) {
            ratingToRet = lowRating + 1;
        }

        return ratingToRet;
    }

    /**
     * Converts from KiB to MiB
     * @param value in KiB
     * @return the MiB value
     */
    public static long toMiB(long value) {
        // Integer division truncates, so 1500 KiB gives 1.
        return value / 1024;
    }

    /**
     * Converts current value from given units to mA
     * @param value current bat value
     * @return the mA value or -1 if conversion fails
     */
    public static final float convertCurUnitsToMA(final float value) {
        // The magnitude decides the unit. If value/1000 is at most 4, the value is returned
        // unchanged as mA. Otherwise it is taken as µA and divided by 1000, unless value/1,000,000
        // also exceeds 4, which returns -1. Example: 2,500,000 gives 2500, 3000 stays 3000, and
        // 5,000,000,000 gives -1.
        float retValue = value; //already mA
        float tmpValue = (float) (value / 1000);
        if (tmpValue > 4) { //Check if uA
            if (tmpValue / 1000 > 4) {
                retValue = -1;
            } else {
                retValue = tmpValue;
            }
        }
        return retValue;
    }

    /**
     * Converts voltage value from given units to V
     * @param value voltage bat value
     * @return the V value
     */
    public static final float convertVolUnitsToV(final float value) {
        // Above 15,000 the value is treated as µV and divided by 1,000,000, returning -1 if even
        // that exceeds 15,000, i.e. above 1.5e10. Above 15 it is mV and divided by 1000, otherwise
        // it is already V. Example: 3,800,000 and 3800 both give 3.8, and 4.2 is returned as is.
        float retValue;

        float tmpValue = (float) (value / 1000);
        if (tmpValue > 15) { //Check if uV
            retValue = value / 1000000;
            tmpValue = (float) (retValue / 1000);
            if (tmpValue > 15) {
                retValue = -1;
            }
        } else if (value > 15) { //mV
            retValue = tmpValue;
        } else { //already V
            retValue = value;
        }
        return retValue;
    }

    /**
     * Creates or overwrites a file named SummaryMessage in outputDir and writes one
     * length-prefixed message, so it must be read back with a delimited parse. Any IOException,
     * including a failed open, is printed and swallowed, so callers get no failure signal.
     */
    public static void writePBFile(final String outputDir, final Summary summary) {
        File summaryFile = new File(outputDir, "SummaryMessage");
        try {
            DataOutputStream summaryMsgOS = new DataOutputStream(new FileOutputStream(summaryFile));
            try {

            SummaryPBMessage.SummaryMessage.Builder summaryMsgBuilder = SummaryPBMessage.SummaryMessage.newBuilder();
            // Every field is copied from the summary as is, except the profiling source, which is
            // always android_app.
            summaryMsgBuilder.setMedianFPS(summary.getFpsMedian()).setMedDevFPS(summary.getFpsMedDev())
                    .setMedianCPUUsage(summary.getCpuUsageMedian()).setFirstBatReading(summary.getFirstBatReading())
                    .setLastBatReading(summary.getLastBatReading()).setTimePlayed(summary.getTimePlayed())
                    .setMedianGPUUsage(summary.getGpuUsageMedian()).setStartingTSCharts(summary.getMinAbsTSCharts())
                    .setGbPerfScore(summary.getPerfScore()).setGbBatScore(summary.getGbBatScore())
                    .setPercAboveMedFPS(summary.getPercAboveMedian()).setPercBelowMedFPS(summary.getPercBelowMedian())
                    .setPercOnMedFPS(summary.getPercOnMedian()).setUserID(summary.getUserID())
                    .setDataset(summary.getDataSetName()).setGbBatRating(summary.getBatRating())
                    .setGbPerfRating(summary.getPerfRating()).setDevFpsPercentage(summary.getDevFpsPercentage())
                    .setMedianMemUsage(summary.getMemUsageMedian())
                    .setStrictTestingChecksEnabled(summary.isStrictTestingChecksEnabled())
                    .setEpochTime(summary.getEpochTime()).setExpiringDate(summary.getExpiringDate())
                    .setTrialVersion(summary.getTrialVersion())
                    .setVersionCode(summary.getVersionCode()).setWirelessMode(summary.isWireless())
                    .setBatteryCapacity(summary.getBatCapacity())
                    .setProfilingSoftware(SummaryPBMessage.SummaryMessage.ProfilingSoftware.android_app);

            // Optional fields are set only when present, because protobuf builder setters reject
            // null; the network operator name is also skipped when empty.
            if (summary.getLocation() != null) {
                summaryMsgBuilder.setLocLatitude(summary.getLocation().getLatitude());
                summaryMsgBuilder.setLocLongitude(summary.getLocation().getLongitude());
            }

            if (summary.getSimOperator() != null) {
                summaryMsgBuilder.setSimOperator(summary.getSimOperator());
            }

            if ((summary.getNetworkOperatorName() != null) && !summary.getNetworkOperatorName().isEmpty()) {
                summaryMsgBuilder.setNetworkOperatorName(summary.getNetworkOperatorName());
            }

            SummaryPBMessage.SummaryMessage summaryMsg = summaryMsgBuilder.build();
            summaryMsg.writeDelimitedTo(summaryMsgOS);
            } finally {
                // Closing in finally releases the file even when building or writing the message
                // throws.
                summaryMsgOS.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    } //writePBFile()

}
