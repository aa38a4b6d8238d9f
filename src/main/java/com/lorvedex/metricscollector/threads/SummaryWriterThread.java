/*
 * Builds a per-recording performance summary by starting loader threads over one log folder and
 * gathering their results through listener callbacks. run() creates two countdown latches and
 * starts the loaders. It waits on the first latch for five data arrivals (FPS, battery, CPU, GPU,
 * battery capacity) and derives battery drain, play time and chart duration. It then waits on the
 * second latch for four medians (FPS, CPU, GPU, memory). Callback fields written on loader threads
 * are read by run() only after the matching await, which makes them visible. The summary is then
 * written to the log folder and passed to the listener with the drain rate and server response.
 */
package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.dataclasses.CpuUsageData;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.BatLoadedListener;
import com.lorvedex.metricscollector.interfaces.BatStatsLoadedListener;
import com.lorvedex.metricscollector.interfaces.CPUUsageLoadedListener;
import com.lorvedex.metricscollector.interfaces.DumpsysMemUsageLoadedListener;
import com.lorvedex.metricscollector.interfaces.FPSLoadedListener;
import com.lorvedex.metricscollector.interfaces.GPUUsageLoadedListener;
import com.lorvedex.metricscollector.interfaces.MemUsageLoadedListener;
import com.lorvedex.metricscollector.interfaces.SummaryWriterListener;
import com.lorvedex.metricscollector.protobuf.DiscoveryPBMessage;
import com.lorvedex.metricscollector.utils.DumpMemValues;
import com.lorvedex.metricscollector.utils.MathUtil;
import com.lorvedex.metricscollector.utils.ServerResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SummaryWriterThread extends Thread implements BatLoadedListener, BatStatsLoadedListener,
        CPUUsageLoadedListener, DumpsysMemUsageLoadedListener, FPSLoadedListener, GPUUsageLoadedListener,
        MemUsageLoadedListener {

    /**
     * Placeholder stored for play time and the first and last battery readings when no samples
     * exist.
     */
    static final int VALUE_NOT_AVAILABLE = 0;
    
    /**
     * Counted down once by each of the five data callbacks; run() blocks on it before touching any
     * timestamp list.
     */
    private CountDownLatch threadsCountDownLatch;

    /**
     * Counted down by the FPS, CPU and GPU median callbacks and by whichever memory callback
     * fires, four in all.
     */
    private CountDownLatch medianCountDownLatch;

    private SummaryWriterListener summaryWriterListener;
    private ArrayList<Integer> sFpsValues; // Provided by FPSLoaderThread
    private ArrayList<Integer> sBatLevel; // Provided by BatteryLoaderThread
    private ArrayList<Long> sFpsTimeStamps; // Provided by FPSLoaderThread
    private ArrayList<Long> sBatTimeStamps; // Provided by BatteryLoaderThread
    private ArrayList<Long> sCpuUsageTimeStamps; // Provided by CPUUsageLoaderThread
    private ArrayList<Long> sGpuUsageTimeStamps; // Provided by the GPU usage loader threads
    /**
     * Filled both by setters before start() and by callbacks on loader threads, then written to
     * disk at the end of run().
     */
    private Summary summary = new Summary();
    private String mPackageName;
    private String mLogName;
    
    private float mDrainRate; //since this value is calculated in a different thread than the one it's needed in
                              //it needs to be stored as a member variable.
    
    private CpuUsageData cpuData;

    private Context mContext;
    private long versionCode;
    private Location location;
    private ServerResponse serverResponse;
    private long mEpochTime;
    /**
     * Null until fpsMedianAndDeviation arrives; used for the deviation percentage only after the
     * median latch opens.
     */
    private HashMap<Integer, Double> fpsDevMap;
    private String simOperator;
    private String networkOperatorName;
    /**
     * Copied into the summary during run(), so it must be set before start().
     */
    private boolean strictTestingChecksEnabled;

    public ServerResponse getServerResponse() {
		return serverResponse;
	}

	public void setServerResponse(ServerResponse serverResponse) {
		this.serverResponse = serverResponse;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}
	
	public void setSimOperator(String simOp) {
		this.simOperator = simOp;
	}

	public void setNetworkOperatorName(String networkOperatorName) {
		this.networkOperatorName = networkOperatorName;
	}

	public void setStrictTestingChecksEnabled(boolean strictTestingChecksEnabled) {
		this.strictTestingChecksEnabled = strictTestingChecksEnabled;
	}

	/**
	 * Starts the performance score at 0 and the battery score at -1; run() resets the battery
	 * score to -1 again before recomputing it.
	 */
	public SummaryWriterThread(SummaryWriterListener summaryWriterListener, Context context) {
        this.summaryWriterListener = summaryWriterListener;
        this.mContext = context;
        summary.setPerfScore(0);
        summary.setGbBatScore(-1);
        fpsDevMap = null;
        strictTestingChecksEnabled = false;
    }

    @Override
    public void run() {
    	
    	Thread.currentThread().setName(getClass().getSimpleName());
    	
        // Every loader reads from this same folder, and its RECORDING subfolder is renamed later
        // in this method.
        String logPath = "/sdcard/lorvedex/community_data/" + mPackageName + "/" + mLogName;
       
        // TODO: What happens if somehow one or more thread doesn't return a callback?
        // I think we need to have a timeout.
        threadsCountDownLatch = new CountDownLatch(5);
        // Both latches exist before any loader starts, because a callback arriving earlier would
        // count down a null field.
        medianCountDownLatch = new CountDownLatch(4);

        //Loading Files using Threads
        FPSLoaderThread fpsLoaderThread = new FPSLoaderThread(this);
        fpsLoaderThread.setFileName(logPath);
        fpsLoaderThread.start();
        
        RespMeasureThread respMeasureThread = new RespMeasureThread();
        respMeasureThread.setFileName(logPath);
        
        JanksLoaderThread janksLoaderThread = new JanksLoaderThread();
        janksLoaderThread.setFileName(logPath);
        janksLoaderThread.start();
        
        BatteryLoaderThread batteryLoaderThread = new BatteryLoaderThread(this);
        batteryLoaderThread.setFileName(logPath);
        batteryLoaderThread.start();

        CPUUsageLoaderThread cpuUsageLoaderThread = new CPUUsageLoaderThread(this);
        cpuUsageLoaderThread.setFileName(logPath);
        cpuUsageLoaderThread.start();

        //Memory logging can be done using "log service" memory util (mem.util) or by running
        //"dumpsys meminfo <appPackage>" in a thred and getting the "Total PSS" line
        if(MemUsageLoaderThread.memFileExists(logPath)) {
            // Only one memory loader runs, and its path must yield exactly one median countdown,
            // either memMedianLoaded or dumpsysMemAvgLoaded.
            final MemUsageLoaderThread memUsageLoaderThread = new MemUsageLoaderThread(this);
            memUsageLoaderThread.setFileName(logPath);
            memUsageLoaderThread.start();
        } else {
        	final DumpsysMemUsageLoaderThread dumpsysMemUsageLoaderThread = new DumpsysMemUsageLoaderThread(this);
        	dumpsysMemUsageLoaderThread.setFileName(logPath);
        	dumpsysMemUsageLoaderThread.start();
        }

        BatteryStatsLoaderThread batteryStatsLoaderThread = new BatteryStatsLoaderThread(mContext, this);
        batteryStatsLoaderThread.setFileName(logPath);
        batteryStatsLoaderThread.start();
        
        if (GPUUsageLoaderThread.gpuUsageFileExists(logPath)) {
            // As with memory, only one GPU loader starts; each gpuUsageLoaded overload counts down
            // the data latch once, so one GPU arrival is expected per run.
            final GPUUsageLoaderThread gpuUsageLoaderThread = new GPUUsageLoaderThread(this);
            gpuUsageLoaderThread.setFileName(logPath);
            gpuUsageLoaderThread.start();
        } else { // Older loggers or loggers that don't support GPU usage logging will attempt meminfo parsing for GPU memory
            final ImgGPUUsageLoaderThread imgGPUUsageLoaderThread = new ImgGPUUsageLoaderThread(this);
            imgGPUUsageLoaderThread.setFileName(logPath);
            imgGPUUsageLoaderThread.start();
        }

        try {
            // Blocks until all five data callbacks have fired; if interrupted, the stack trace is
            // printed and work goes on with whatever fields are set.
            threadsCountDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // Defaults are written first so that a log without battery samples still has defined
        // readings and play time.
        summary.setEpochTime(mEpochTime);
        summary.setTimePlayed(VALUE_NOT_AVAILABLE);
        summary.setLastBatReading(VALUE_NOT_AVAILABLE);
        summary.setFirstBatReading(VALUE_NOT_AVAILABLE);
        summary.setTrialVersion(Boolean.FALSE);
        summary.setExpiringDate(Constants.expiringDate.getTime());
        summary.setGbBatScore(-1);
        mDrainRate = 0;

        List<Long> timePlayedList = new ArrayList<Long>();

        if(sBatLevel != null && sBatLevel.size() > 0) {
            summary.setLastBatReading(sBatLevel.get(sBatLevel.size() - 1));
            summary.setFirstBatReading(sBatLevel.get(0));
            // Adding 1 makes the span inclusive: timestamps 1000 and 3,600,999 give 3,600,000 ms,
            // or 3600 s. The battery timestamp list must be non-empty whenever levels are.
            long timePlayedInMilis = 1 + sBatTimeStamps.get(sBatTimeStamps.size() -1) - sBatTimeStamps.get(0);
            long timePlayedInSeconds = timePlayedInMilis/1000;
            timePlayedList.add(timePlayedInMilis);
            // Positive when the level fell: first 80 and last 70 give 10, which over 3600 s yields
            // (10/3600)*3600 = 10 levels per hour. A rise or a span under one second leaves
            // mDrainRate at 0.
            int batDifference = summary.getFirstBatReading() - summary.getLastBatReading();
            if(batDifference >= 0 && timePlayedInSeconds > 0) {
                mDrainRate = ( (float) batDifference /  timePlayedInSeconds) * 60 * 60;
            }
            // The score is then turned into a rating in quarter steps: score 73 gives 0.73*5*4 =
            // 14.6, rounded to 15, divided by 4 = 3.75.
            summary.setGbBatScore(MathUtil.calculateBatScoreForLog(mDrainRate));
            
            //Star rating from the battery score, rounded to quarter steps.
            float batRating = Math.round((summary.getGbBatScore()/100.0f) * 5 * 4) / 4.0f;
            summary.setBatRating(batRating);
        }

        // FPS, CPU and GPU series each add their own inclusive span, but only when their list has
        // samples.
        if(sFpsTimeStamps != null && sFpsTimeStamps.size() > 0) {
            long timePlayedInMilis = 1 + sFpsTimeStamps.get(sFpsTimeStamps.size() - 1) - sFpsTimeStamps.get(0);
            timePlayedList.add(timePlayedInMilis);
        }
        if(sCpuUsageTimeStamps != null && sCpuUsageTimeStamps.size() > 0) {
            long timePlayedInMilis = 1 + sCpuUsageTimeStamps.get(sCpuUsageTimeStamps.size() - 1) - sCpuUsageTimeStamps.get(0);
            timePlayedList.add(timePlayedInMilis);
        }
        if(sGpuUsageTimeStamps != null && sGpuUsageTimeStamps.size() > 0) {
            long timePlayedInMilis = 1 + sGpuUsageTimeStamps.get(sGpuUsageTimeStamps.size() - 1) - sGpuUsageTimeStamps.get(0);
            timePlayedList.add(timePlayedInMilis);
        }

        if(timePlayedList.size() > 0) {
            // The longest span across all series, in whole seconds, becomes the play time: spans
            // of 3,600,000 and 3,540,001 ms give 3600.
            summary.setTimePlayed(Collections.max(timePlayedList)/1000);
        } else {
            summary.setTimePlayed(VALUE_NOT_AVAILABLE);
        }

        //Rename the RECORDING folder to SENT
        File session = new File(logPath, "SENT");
        try {
            File original = new File(logPath, "RECORDING");
            // renameTo reports failure only through its boolean result, which is ignored here.
            original.renameTo(session);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        long minDurationForAll = 0;
        // Uses all four timestamp series, whose values are stable only after the data latch has
        // opened.
        minDurationForAll = MathUtil.minAbsoluteTSCharts(sFpsTimeStamps, sBatTimeStamps, sCpuUsageTimeStamps, sGpuUsageTimeStamps);
        summary.setMinAbsTSCharts(minDurationForAll);
        
        summary.setStrictTestingChecksEnabled(strictTestingChecksEnabled);

        try {
            // The FPS median is needed below, so the median latch must open before deviation and
            // ratings are computed; interruption is handled as for the data latch.
            medianCountDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        summary.setDevFpsPercentage(MathUtil.percentageAroundMedFPS(fpsDevMap, summary.getFpsMedian(), 20, 20));

        // The performance score comes from the raw FPS samples, not from the median.
        summary.setPerfScore(MathUtil.calculatePerfScoreForLog(sFpsValues));

        summary.setPerfRating(MathUtil.calcPerfRating(0f, summary.getFpsMedian(), summary.getDevFpsPercentage()));

        summary.setLocation(location);
        summary.setSimOperator(simOperator);
        summary.setNetworkOperatorName(networkOperatorName);
        summary.setVersionCode(versionCode);
        summary.setWireless(true);

        //Write summary to file
        MathUtil.writePBFile(logPath, summary);

        // The drain rate is passed separately because it is kept only in this object, not in the
        // summary.
        summaryWriterListener.summaryWritten(mPackageName, mLogName, summary, mDrainRate, getServerResponse());
    }

    @Override
    public void fpsLoaded(ArrayList<Integer> fpsValues,
                          ArrayList<Long> fpsTimeStamps,
                          ArrayList<Long> fpsAuxTimeStamps) {
        // Runs on a loader thread; the values reach run() through the latch countdown that
        // follows.
        sFpsValues = fpsValues;
        sFpsTimeStamps = fpsTimeStamps;
        threadsCountDownLatch.countDown();
    }

    @Override
    public void batLoaded(ArrayList<Integer> batValues,
                          ArrayList<Float> batFloats,
                          ArrayList<Long> batTimeStamps,
                          ArrayList<Long> batDevAuxTimeStamps) {
        sBatLevel = batValues;
        sBatTimeStamps = batTimeStamps;
        threadsCountDownLatch.countDown();
    }

    @Override
    public void gpuUsageLoaded(ArrayList<Float> gpuUsageValues, ArrayList<Long> gpuUsageTimeStamps) {
        // Only the timestamps are kept; the GPU usage values are not used here.
        sGpuUsageTimeStamps = gpuUsageTimeStamps;
        threadsCountDownLatch.countDown();
    }

    @Override
    public void gpuMedianLoaded(float median) {
        summary.setGpuUsageMedian(median);
        medianCountDownLatch.countDown();
    }

    @Override
    public void cpuUsageLoaded(CpuUsageData cpuUsageData) {
        // Kept because cpuMedianLoaded later reads the median from this same object, which needs
        // this callback to have arrived first.
        cpuData = cpuUsageData;
        sCpuUsageTimeStamps = cpuData.getCpuUsageTimeStamps();
        threadsCountDownLatch.countDown();
    }

    @Override
    public void batStatsLoaded(int batteryCapacity) {
    	// Runs before the countdown, so the discovery file and preferences are updated before
    	// run() can pass the data latch.
    	addCapacityToDiscoveryMessage(batteryCapacity);
    	
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
	    SharedPreferences.Editor edit = sharedPref.edit();
	    // commit() writes synchronously, so the capacity is stored before the latch is counted
	    // down.
	    edit.putInt("battery_capacity", batteryCapacity);
	    edit.commit();
    	
        summary.setBatCapacity(batteryCapacity);
        threadsCountDownLatch.countDown();
    }

    @Override
    public void cpuMedianLoaded() {
        // Depends on cpuUsageLoaded having already stored cpuData.
        summary.setCpuUsageMedian(cpuData.getCpuUsageMedian());
        medianCountDownLatch.countDown();
    }

    @Override
    public void fpsMedianAndDeviation(int median, int deviation,
                                      HashMap<Integer, Double> fpsDevMap, double[] fpsCntToMedian) {
        this.fpsDevMap = fpsDevMap;
        summary.setFpsMedian(median);
        summary.setFpsMedDev(deviation);
        // Expected layout: [on median, above median, below median]
        if(fpsCntToMedian != null && fpsCntToMedian.length == 3) {
            summary.setPercAboveMedian(fpsCntToMedian[1]);
            summary.setPercBelowMedian(fpsCntToMedian[2]);
            summary.setPercOnMedian(fpsCntToMedian[0]);
        }
        medianCountDownLatch.countDown();
    }

    /**
     * Counts down neither latch; on this path the memory arrival is signalled only through
     * memMedianLoaded.
     */
    @Override
    public void memUsageLoaded(ArrayList<Long> memTimeStamps, ArrayList<Long> memCmpPSSFile,
                               ArrayList<ArrayList<Integer>> memValues, Boolean array3Available) {
    }
    
	@Override
	public void dumpsysMemAvgLoaded(int average) {
		// On the dumpsys path the average stands in for the memory median and supplies the fourth
		// median countdown.
		summary.setMemUsageMedian(average);
        medianCountDownLatch.countDown();
	}
    
    @Override
	public void dumpsysMemUsageLoaded(DumpMemValues dmv) {
	}

    @Override
    public void memMedianLoaded(int median) {
        summary.setMemUsageMedian(median);
        medianCountDownLatch.countDown();
    }

    @Override
    public void cpuRelativeTSLoaded() {
        // Currently not used.
    }

    /**
     * Used to build the log folder path in run() and in addCapacityToDiscoveryMessage, so it must
     * be set before start().
     */
    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    /**
     * Written straight into the summary rather than held in a field.
     */
    public void setDataSetName(String dataSetName) {
        summary.setDataSetName(dataSetName);
    }

    public void setUserId(int userId){
    	summary.setUserID(userId);
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public void setLogName(String recordingName) {
        this.mLogName = recordingName;
    }

    /**
     * Becomes the summary's epoch time.
     */
    public void setLogTime(long logTime) {
        this.mEpochTime = logTime;
    }

	@Override
	public void cpuCoresUsageLoaded() {
		//do nothing
	}

	@Override
	public void gpuUsageLoaded(ArrayList<Float> gpuMemValues,
			ArrayList<Float> gpuFreqValues,
			ArrayList<Integer> gpuDevFclkCounter,	
			ArrayList<Float> fclkOrIMGGpuMemValues,
			ArrayList<Long> gpuUsageTimeStamps) {
		// Same effect as the two-argument overload: stores the timestamps and counts down the data
		// latch once.
		this.sGpuUsageTimeStamps = gpuUsageTimeStamps;
        threadsCountDownLatch.countDown();
	}

	@Override
	public void gpuRelativeTSLoaded(ArrayList<Long> relativeTimeStamps) {
		//do nothing
	}
	
	/**
	 * Rewrites the recording's DiscoveryMessage file with the battery capacity added. Only the
	 * first length-delimited message is read, and the rewrite leaves just that one message in the
	 * file.
	 */
	private void addCapacityToDiscoveryMessage(int batteryCapacity){
		
		String logPath = "/sdcard/lorvedex/community_data/" + mPackageName + "/" + mLogName + "/DiscoveryMessage";
		FileInputStream is;
		try {
			is = new FileInputStream(logPath);
			DataInputStream dis = new DataInputStream(is);
			DiscoveryPBMessage.DiscoveryMessage dm;
			try {
				dm = DiscoveryPBMessage.DiscoveryMessage.parseDelimitedFrom(dis);
			} finally {
				// The input is closed before the same path is reopened for writing, which
				// truncates the file.
				is.close();
			}
			// parseDelimitedFrom returns null at end of stream, so an empty file is left
			// untouched.
			if (dm == null) {
				return;
			}
			
			//add battery capacity.
			DiscoveryPBMessage.DiscoveryMessage newDm = dm.toBuilder().setBatteryCapacity(batteryCapacity).build();
			
			//overwrite original file:
			DataOutputStream os = new DataOutputStream(new FileOutputStream(logPath));
			try {
				newDm.writeDelimitedTo(os);
			} finally {
				os.close();
			}
			
			
		} catch (FileNotFoundException e) {
			// A missing file or a read or write error is logged, and the summary goes on without
			// the update.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
