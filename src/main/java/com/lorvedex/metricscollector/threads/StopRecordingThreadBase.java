/*
 * Stops a recording session on its own thread. It blocks on the shared stop wait object until
 * another thread clears that object's running condition, then shuts down the collectors and
 * finalizes the recording. Collector threads each hold a wait object passed in through the
 * setters, and they report progress through metricsWritten(), which counts down a pending-metrics
 * total under this object's lock. After waking, run() clears and notifies every non-null collector
 * wait object, interrupts the accessibility capture thread, saves CPU frequency states and sends
 * closing int codes over the native socket. When the count reaches zero after the stop, used time
 * is reported, the recording marker is renamed, and either an EOF goes through the socket thread
 * or a summary writer starts.
 */
package com.lorvedex.metricscollector.threads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorvedex.metricscollector.asynctasks.UpdateTimeUsedDuringRecordingTask;
import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.interfaces.SummaryWriterListener;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.protobuf.CPUStatesPBMessage;
import com.lorvedex.metricscollector.service.MyAccessibilityService;
import com.lorvedex.metricscollector.utils.CpuStateMonitor;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.RecordingDetails;
import com.lorvedex.metricscollector.utils.ServerResponse;
import com.lorvedex.metricscollector.utils.WaitObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

abstract public class StopRecordingThreadBase extends Thread implements IMetricsWrittenListener{
	
	private WaitObject mHwcWaitObject;
	private WaitObject mCpuFrequencyWaitObject;
	private WaitObject mBatWaitObject;
	private WaitObject mPowWaitObject;
	private WaitObject mCpuUsageWaitObject;
	private WaitObject mMemUsageWaitObject;
	private WaitObject mGpuWaitObject;
	private WaitObject mNetworkStatsWaitObject;
	private WaitObject mMarkersWaitObject;
	private WaitObject mCheckFGAppWaitObject;
	private WaitObject mCheckTimeWaitObject;
	/**
	 * Shared with the thread that requests the stop: clearing its running condition and notifying
	 * it releases run(). It must be set before start().
	 */
	private WaitObject mStopRecordingWaitObject;
	private AccessEventCapThread mAccessEventCapThread;
	private Socket mSocket;
	private CpuStateMonitor mCPUStateMonitor;
	private SummaryWriterListener mSummaryListener;
	private File mBaseDir;
	private String mCurrentLogName;
	private String mPackageName;
	/**
	 * Pending metric count. metricsWritten() and the zero check in run() touch it while holding
	 * this object's monitor.
	 */
	private int numOfMetricsToWrite;
	private Context context;
	private int mUserID;
	private boolean strictTestingChecksEnabled;
	private SocketThread socketThread;
	private String datasetName;
	private boolean mEnableBatStats;
	private UpdateTimeUsedDuringRecordingTask updateTimeUsedTask;
	private Activity callingActivity;
	
	public StopRecordingThreadBase(){
        
	}

	public native void stopMain();

    public void setEnableBatStats(boolean batstats){
        mEnableBatStats = batstats;
    }

	public SocketThread getSocketThread() {
		return socketThread;
	}

	public void setSocketThread(SocketThread socketThread) {
		this.socketThread = socketThread;
	}

	public void setStrictTestingChecksEnabled(boolean enabled){
		strictTestingChecksEnabled = enabled;
	}
	
	/**
	 * Adds to the pending count instead of replacing it, so calls with 3 and then 2 leave 5
	 * pending.
	 */
	public void setNumOfMetricsToWrite(int metricsCount){
		numOfMetricsToWrite+=metricsCount;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public void setUserID(int userID) {
		mUserID = userID;
	}

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}
	
	public void setBatWaitObject(WaitObject batWaitObject) {
		mBatWaitObject = batWaitObject;
	}
	
	public void setPowWaitObject(WaitObject powWaitObject) {
		mPowWaitObject = powWaitObject;
	}
	
	public void setmNetworkStatsWaitObject(
			WaitObject mNetworkStatsWaitObject) {
		this.mNetworkStatsWaitObject = mNetworkStatsWaitObject;
	}
	
	public void setmMarkersWaitObject(WaitObject mMarkersWaitObject) {
		this.mMarkersWaitObject = mMarkersWaitObject;
	}

	public void setCheckTimeWaitObject(WaitObject checkTimeWaitObject) {
		mCheckTimeWaitObject = checkTimeWaitObject;
	}
	
	public void setMemUsageWaitObject(WaitObject memUsageWaitObject) {
		mMemUsageWaitObject = memUsageWaitObject;
	}
	
	public void setCPUUsageWaitObject(WaitObject cpuUsageWaitObject) {
		mCpuUsageWaitObject = cpuUsageWaitObject;
	}
	
	public void setHwcWaitObject(WaitObject hwcWaitObject) {
		mHwcWaitObject = hwcWaitObject;
	}
	
	public void setGPUWaitObject(WaitObject gpuWaitObject) {
		mGpuWaitObject = gpuWaitObject;
	}
	
	public void setFGAppWaitObject(WaitObject checkFGAppWaitObject) {
		mCheckFGAppWaitObject = checkFGAppWaitObject;
	}
	
	public void setStopRecordingWaitObject(WaitObject stopRecordingWaitObject){
		mStopRecordingWaitObject = stopRecordingWaitObject;
	}
	
	public void setAccessEventCapThread(AccessEventCapThread accessEventCapThread){
		mAccessEventCapThread = accessEventCapThread;
	}
	
	public void setNativeSocket(Socket socket){
		mSocket = socket;
	}
	
	public void setCPUStateMonitor(CpuStateMonitor cpuStateMonitor){
		mCPUStateMonitor = cpuStateMonitor;
	}
	
	public void setBaseDir(File baseDir){
		mBaseDir = baseDir;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		// mStopRecordingWaitObject must be set before start(). A stop that came before this thread
		// reached wait() has already cleared the running condition. An interrupt also ends the wait
		// and shutdown goes on.
		synchronized (mStopRecordingWaitObject) {
			try {
				while (mStopRecordingWaitObject.getRunningCond())
					mStopRecordingWaitObject.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
			DaemonInterface.stopThread();
		}

		
		//if no metrics are pending, finish right away, otherwise
		//wait for the other threads to report that their metrics
		//have been written
		synchronized(this){
			// Incrementing first lets metricsWritten() decrement to exactly zero and take the same
			// finalization path used when the last collector reports: 0 becomes 1, then 0 again.
			if(numOfMetricsToWrite == 0){
				numOfMetricsToWrite++;
				metricsWritten();
			}
		}
		
		try {
			// Each collector wait object is cleared and notified while holding its own monitor, as
			// wait/notify require. notify() wakes a single waiting thread per object. Null entries
			// are skipped for collectors not set for this session.
			if(mBatWaitObject != null){ synchronized (mBatWaitObject) {  mBatWaitObject.setRunningCond(false); mBatWaitObject.notify(); } }
			if(mPowWaitObject != null){ synchronized (mPowWaitObject) { mPowWaitObject.setRunningCond(false); mPowWaitObject.notify(); } }
			if(mMarkersWaitObject != null){ synchronized (mMarkersWaitObject) { mMarkersWaitObject.setRunningCond(false); mMarkersWaitObject.notify(); } }
			if(mCpuUsageWaitObject != null){ synchronized (mCpuUsageWaitObject) { mCpuUsageWaitObject.setRunningCond(false); mCpuUsageWaitObject.notify(); } }
			if(mCpuFrequencyWaitObject != null){ synchronized(mCpuFrequencyWaitObject){ mCpuFrequencyWaitObject.setRunningCond(false); mCpuFrequencyWaitObject.notify(); } }

			if(mMemUsageWaitObject != null){ synchronized (mMemUsageWaitObject) { mMemUsageWaitObject.setRunningCond(false); mMemUsageWaitObject.notify(); } }
			if(mNetworkStatsWaitObject != null){ synchronized (mNetworkStatsWaitObject) { mNetworkStatsWaitObject.setRunningCond(false); mNetworkStatsWaitObject.notify(); } }
			if(mGpuWaitObject != null){ synchronized (mGpuWaitObject) { mGpuWaitObject.setRunningCond(false); mGpuWaitObject.notify(); } }
			if(mHwcWaitObject != null){ synchronized (mHwcWaitObject) { mHwcWaitObject.setRunningCond(false); mHwcWaitObject.notify(); } }
			if(mCheckFGAppWaitObject != null){ synchronized (mCheckFGAppWaitObject) { mCheckFGAppWaitObject.setRunningCond(false); mCheckFGAppWaitObject.notify(); } }
			if(mCheckTimeWaitObject != null){ synchronized (mCheckTimeWaitObject) { mCheckTimeWaitObject.setRunningCond(false); mCheckTimeWaitObject.notify(); } }
			// The accessibility events stop coming, and the capture thread closes its file once interrupted.
			if(mAccessEventCapThread != null){ MyAccessibilityService.setAccessThread(null); mAccessEventCapThread.interrupt(); }
			
			// CPU states are saved before the socket is used. This method catches its own errors,
			// so an IOException from the socket cannot stop the file from being written.
			writeFinalCPUStates();
			if(mSocket != null){
				// Each command goes out as two big-endian ints, 4 and then a code. The sequence is
				// 2, 8, 64, then the optional bat-stats block, then 16.
				DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
				out.writeInt(4);
				out.writeInt(2);
				
				out.writeInt(4);
				out.writeInt(8);
				
				out.writeInt(4);
				out.writeInt(64);
				
				if(mEnableBatStats){
                    writeBatStats(mSocket);
                }
				
				out.writeInt(4);
				out.writeInt(16);
				
				// Half-closes the socket: the peer reads end of stream after the last code, while
				// the input side stays open.
				mSocket.shutdownOutput();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Writes only above KITKAT_WATCH (API 20); below that it sends nothing even when bat stats are
     * enabled. It sends the pair 4, 8192 and then two paths, each as an int length followed by the
     * bytes. writeBytes keeps only the low byte of each char. With a base dir of /data/x, the
     * first path is /data/x/batstats.txt, with length 20.
     */
    private void writeBatStats(Socket mSocket) throws IOException {
	    Log.d("LorveDex", "Writing bat stats");
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
            out.writeInt(4);
            out.writeInt(8192);

            String batstats = mBaseDir + File.separator + "batstats.txt";
            out.writeInt(batstats.length());
            out.writeBytes(batstats);

            String ps = mBaseDir + File.separator + "ps.txt";
            out.writeInt(ps.length());
            out.writeBytes(ps);
        }
    }

    public void setPackageName(String packageName) {
		mPackageName = packageName;
	}
	
	public void setLogName(String logname){
		mCurrentLogName = logname;
	}
	
	public void setSummaryWriterListener(SummaryWriterListener listener){
		mSummaryListener = listener;
	}


	/**
	 * Reads the installed versionCode of the context's own package and falls back to the literal
	 * default if the lookup fails. Requires context to be set.
	 */
	private long getVersionCode(){
		long npackageVersionCode=392;
		try {
			npackageVersionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return npackageVersionCode;
	}
	
	/**
	 * Does nothing when no CPU state monitor is set. The output file is opened, and truncated,
	 * before the states are refreshed, so if it cannot be opened the method returns without
	 * refreshing.
	 */
	private void writeFinalCPUStates(){
		if(mCPUStateMonitor != null){
			File f = new File(mBaseDir,"CPUStatesMessage");
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream (new FileOutputStream(f));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			try {
				// A failed refresh is logged, and the states last held by the monitor are still
				// written.
				mCPUStateMonitor.updateStates();
			} catch (CpuStateMonitor.CpuStateMonitorException e) {
				e.printStackTrace();
			}
			List<CpuStateMonitor.CpuState> states = mCPUStateMonitor.getStates();
			List<Long> durts = new ArrayList<Long>();
			List<Integer> freqs = new ArrayList<Integer>();
			// Durations and frequencies go into parallel lists in the monitor's order, so index i
			// in each list describes the same state, and len records their shared size.
			for(CpuStateMonitor.CpuState state : states){
				durts.add(state.duration);
				freqs.add(state.freq);
			}
			long totalStateTime = mCPUStateMonitor.getTotalStateTime();
			CPUStatesPBMessage.CPUStatesMessage pbmessage = null;
			pbmessage = CPUStatesPBMessage.CPUStatesMessage.newBuilder().setLen(states.size())
					.setTotalTime(totalStateTime).
					addAllDurations(durts).addAllFrequencies(freqs).build();
			// Write the new PB back to disk.
			try {
				// writeDelimitedTo puts the message's varint length in front of it, so a reader
				// has to use parseDelimitedFrom.
				pbmessage.writeDelimitedTo(dos);
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void metricsWritten(String key, String val){
		
	}
	
	/**
	 * Called each time a metric has been written. Once recording has
	 * stopped and no metrics are pending, the recording is finalised
	 * and the summary is written.
	 */
	@Override
	public synchronized void metricsWritten(){
		numOfMetricsToWrite--;
		Log.i("MetricsTowriteStop", ""+numOfMetricsToWrite);
		// Finalization runs only on the call that brings the count to zero after the stop
		// condition has been cleared. Calls made while recording still runs only count down.
		if(!mStopRecordingWaitObject.getRunningCond() && numOfMetricsToWrite == 0){
			Log.i("MetricsTowriteStop", "Done");

			//Stop timer task
			ServerResponse response = consumeMinutes();

			// Inside this log's directory, the marker file named RECORDING is renamed to NOT_SENT.
			// If the marker is missing, renameTo simply returns false.
			String logFile = "/sdcard/lorvedex/community_data/" + mPackageName + "/" + mCurrentLogName;
            try{
                File recording = new File(logFile, "RECORDING");
                File notsent = new File(logFile, "NOT_SENT");
                recording.renameTo(notsent);
            }catch(NullPointerException e){
                e.printStackTrace();
            }

			// With a socket thread, only the EOF message is sent and no summary writer is started
			// here. Otherwise the operator names are gathered for the summary.
			if(socketThread != null){
				socketThread.sendEOFMessage();
			}else{
				TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				String SIMProvider = null;
				// The SIM operator is read only when the SIM is ready, so otherwise the summary
				// gets null. The network operator name is read in either case.
				if(tManager.getSimState() == TelephonyManager.SIM_STATE_READY){
					SIMProvider = tManager.getSimOperator();
				}
				String networkProvider = tManager.getNetworkOperatorName();
				startSummaryWriterThread(SIMProvider, networkProvider, response);
			}
		}
	}

    /**
     * Does nothing without a summary listener. The log time is taken here, when the last pending
     * metric was written, and all session details are set on the writer before start().
     */
    private void startSummaryWriterThread(String SIMProvider, String networkProvider, ServerResponse serverResponse) {
        if(mSummaryListener != null){
            SummaryWriterThread sthread;
            sthread = new SummaryWriterThread(mSummaryListener, context);
            sthread.setPackageName(mPackageName);
            sthread.setLogName(mCurrentLogName);
            sthread.setUserId(mUserID);
            sthread.setLogTime(System.currentTimeMillis());
            sthread.setDataSetName(datasetName);
            sthread.setStrictTestingChecksEnabled(strictTestingChecksEnabled);
            sthread.setSimOperator(SIMProvider);
            sthread.setNetworkOperatorName(networkProvider);
            sthread.setVersionCode(getVersionCode());
            sthread.setServerResponse(serverResponse);
            sthread.start();
        }

    }
	
	/**
	 * Cancels the periodic time-used task, then charges the time since its last consume timestamp,
	 * rounded up to whole seconds: 2500 ms gives ceil(2.5) = 3. The report runs on a separate
	 * ConsumeUnsyncedMinutes thread, and the task's server response is returned for the summary.
	 * Requires the task to be set and GBUserManager to hold a user.
	 */
	protected ServerResponse consumeMinutes(){
		this.getUpdateTimeUsedTask().cancel();
		double diff = System.currentTimeMillis() - this.getUpdateTimeUsedTask().getLastConsumeTS();
		ServerResponse ret = this.getUpdateTimeUsedTask().getServerResponse();
		//update the time used
		long utTime = (long) Math.ceil((diff/1000));
		RecordingDetails recordingDetails = new RecordingDetails(GBUserManager.getInstance().getUser().getUserPlayAccount(),GBUserManager.getInstance().getToken(),mPackageName,utTime,Build.FINGERPRINT,Build.SERIAL);
		ConsumeUnsyncedMinutes consume = new ConsumeUnsyncedMinutes(context, recordingDetails);
		consume.start();
		return ret;
	}

	public Activity getCallingActivity() {
		return callingActivity;
	}

	public void setCallingActivity(Activity callingActivity) {
		this.callingActivity = callingActivity;
	}

	public UpdateTimeUsedDuringRecordingTask getUpdateTimeUsedTask() {
		return updateTimeUsedTask;
	}

	public void setUpdateTimeUsedTask(
			UpdateTimeUsedDuringRecordingTask updateTimeUsedTask) {
		this.updateTimeUsedTask = updateTimeUsedTask;
	}
}
