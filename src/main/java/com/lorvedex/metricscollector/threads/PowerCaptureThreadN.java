/*
 * Samples battery current and voltage from a sysfs power-supply folder about every 500 ms. Each
 * reading where both values convert to positive numbers becomes an InstantaneousPowerMessage, sent
 * through the socket thread or appended to an "InstPowerMessage" file under the base folder. run()
 * first tries the fixed battery folder; otherwise it scans /sys/class/power_supply/ with
 * checkFoldersForSupportN, whose per-folder check fills the two node-name fields the read loop
 * uses. If no folder qualifies, it hands its settings to PowerCaptureThreadBattMan and ends. The
 * setters must be called before start().
 */
package com.lorvedex.metricscollector.threads;

import android.content.Context;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.protobuf.InstantaneousPowerPBMessage;
import com.lorvedex.metricscollector.utils.MathUtil;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PowerCaptureThreadN extends Thread {
	
/**
 * When non-null, readings go to this thread as messages; when null, they are written to a file
 * instead.
 */
private SocketThread socketThread;
	
	/**
	 * Shared with the controlling code: its running condition ends the loop, and its monitor is
	 * used for the timed wait between samples.
	 */
	private WaitObject mWaitObject;
	
	private IMetricsWrittenListener mMetricsWrittenListener;
	
	private File mBaseDir;
	
	private Context mContext;
	/**
	 * Node names inside the chosen battery folder, set either directly in run() or as a side
	 * effect of checkVoltageAndCurrentNodesN during the scan.
	 */
	private String instCurrFileName = null;
	private String instVoltFileName = null;
	
	public void setContext(Context context){
		mContext = context;
	}
	public void setSocketThread(SocketThread sockThread){
		socketThread = sockThread;
	}
	public void setMetricsWrittenListener(IMetricsWrittenListener metricwr){
		mMetricsWrittenListener = metricwr;
	}
	public void setBaseDir(File baseDir){
		mBaseDir=baseDir;
	}
	public void setWaitObject(WaitObject wObj){
		mWaitObject = wObj;
	}
	
	/**
	 * Returns true only if the folder listing has both a voltage name and a current name. Names
	 * are matched by substring; a "voltage_now" node is kept over later voltage matches.
	 * instCurrFileName takes the first current match, and "batt_current_now" is preferred.
	 */
	boolean checkVoltageAndCurrentNodesN(String folder){
		boolean voltageNodeExisted = false;
		boolean currentNodeExisted = false;

		// A null listing leaves both flags false, so the method returns false.
		String[] subFiles = DaemonInterface.getListOfFilesMutexed(folder, false, false);
		if (subFiles != null){
			for (String file : subFiles){
				if ( (file.contains("voltage_now") || file.contains("batt_vol") || file.contains("InstatVolt"))){
					DebugLog.log(1,"volatage existance, battl_vol, InstatVolt " + 
										(file.contains("voltage_now")) + " / " + (file.contains("batt_vol")) + " / " + (file.contains("InstatVolt")));
					// A later voltage match replaces the stored name unless the stored name is
					// exactly "voltage_now"; e.g. the listing [batt_vol, voltage_now, InstatVolt]
					// stores batt_vol, then voltage_now, then keeps voltage_now.
					if ((!voltageNodeExisted) || (!instVoltFileName.equals("voltage_now"))){
						instVoltFileName = file;
					}

					voltageNodeExisted = true;
				}

				// Names containing "batt_current_now" also match here; the first match is kept
				// unless the check below overrides it.
				if (file.contains("current_now")){
					DebugLog.log(1,"current_now file existed");
					if (!currentNodeExisted){
						instCurrFileName = file;
					}
					currentNodeExisted = true;
				}
				// Stores the literal name "batt_current_now" and wins over any current_now match,
				// whether that match came earlier or later in the listing.
				if (file.contains("batt_current_now")){
					DebugLog.log(1,"batt_current_now file existed");
					instCurrFileName = "batt_current_now";
					currentNodeExisted = true;
				}
			}
		}
		return ((voltageNodeExisted) && (currentNodeExisted));
	}
	
	/**
	 * Returns the path of the first subfolder, in listing order, whose nodes pass
	 * checkVoltageAndCurrentNodesN, or null if checkPath is missing, cannot be listed, or has no
	 * qualifying subfolder.
	 */
	String checkFoldersForSupportN(String checkPath){
		
		String mBatteryFolderPath = null;
		File checkFolder = new File (checkPath);

		if (ProcessUtils.fileExists(checkFolder)){
			String [] folders = DaemonInterface.getListOfFilesMutexed(checkFolder.getAbsolutePath(), true, false);
			
			if (folders != null){
				DebugLog.log(1,"checkFoldersForSupportN folder is not null");
				for (String folder: folders){			
					// check folders for our battery information
					
					// check to current_now / voltage_now
					if ((!folder.equals(".")) && (!folder.equals(".."))){
						DebugLog.log(1,"checkFoldersForSupportN !folder.equals(.) and !folder.equals(..)");
						if (checkVoltageAndCurrentNodesN(checkFolder + "/" + folder)){	
							// File drops the trailing slash from checkPath, so e.g.
							// "/sys/class/power_supply/" and "usb" give
							// "/sys/class/power_supply/usb".
							mBatteryFolderPath =  checkFolder +"/" + folder;
							DebugLog.log(1,"checkFoldersForSupportN checkVoltageAndCurrentNodesN()");
							break;
						}
						
					}
				}						
				
			} // folder is not null
		} // folder exist, we are OK		
	
		return mBatteryFolderPath;
	}
	public void run(){
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		
		boolean keepReading = false;
		DataOutputStream powFile = null;
		String battPath;
		File currentFile = new File("/sys/class/power_supply/battery/current_now");
		File voltageFile = new File("/sys/class/power_supply/battery/voltage_now");
		// When both fixed nodes exist, the folder scan is skipped and the node names are set
		// directly.
		if (ProcessUtils.fileExists(currentFile) && ProcessUtils.fileExists(voltageFile)){	
			// this is special case;
			battPath = "/sys/class/power_supply/battery/";
			instCurrFileName="current_now";
			instVoltFileName="voltage_now";
		}
		else{
			DebugLog.log(1,"run() currentFile not existed or voltageFile not existed");
			battPath = checkFoldersForSupportN("/sys/class/power_supply/");
		}
		
		// With no usable folder, the new thread takes over; this thread ends without opening a
		// file or calling the listener.
		if (battPath == null){
			DebugLog.log(1,"run() batteryFolder is null");
			PowerCaptureThreadBattMan powerCapThread = new PowerCaptureThreadBattMan();
			powerCapThread.setmContext(mContext);
			powerCapThread.setWaitObject(mWaitObject);
			powerCapThread.setMetricsWrittenListener(mMetricsWrittenListener);
			powerCapThread.setSocketThread(socketThread);
			powerCapThread.setBaseDir(mBaseDir);
			powerCapThread.start();
		}
		else {
			keepReading = true;
			// If the output file cannot be opened, the loop is skipped but the listener is still
			// called below.
			if (socketThread == null){
				try {
					File outFile = new File(mBaseDir, "InstPowerMessage");
					powFile = new DataOutputStream(new FileOutputStream(outFile));
				} catch (IOException e) {
					keepReading = false;
					DebugLog.log(1,"run() IOException: " + e.getStackTrace().toString());
				}
			}
			
			while (keepReading){
				try {
					byte[] instVoltCont = null;
					byte[] instCurrCont = null;
					
						// Both nodes are read again on every pass; if either read returns null,
						// the sample is skipped but the thread still waits, so a failed read does
						// not end the loop.
						instCurrCont = DaemonInterface.readFileContentsMutexed(
								battPath + "/" + instCurrFileName);

						
						instVoltCont = DaemonInterface.readFileContentsMutexed(
								battPath + "/" + instVoltFileName);
						
						if ((instCurrCont != null) && (instVoltCont != null)){
							String instCurrContChars = new String(instCurrCont);
							String instVoltContChars = new String(instVoltCont);
							// Every non-digit is removed, including a minus sign and the trailing
							// newline, e.g. "-1234567\n" becomes "1234567"; an empty result or a
							// value above Integer.MAX_VALUE throws NumberFormatException and stops
							// the loop.
							String voltVal = instVoltContChars.replaceAll("[^0-9]+", "");
							String currVal = instCurrContChars.replaceAll("[^0-9]+", "");
							
							float instCurr =  Math.abs(Integer.parseInt(currVal));
							float instVolt = Math.abs(Integer.parseInt(voltVal));
							

							
							DebugLog.log(1,"run() currentVal and voltVal: " + instCurr + " / " + instVolt);
							
							float instCurrMilli;
							float instVoltFinal;
							
							instCurrMilli = MathUtil.convertCurUnitsToMA(instCurr);
							instVoltFinal = MathUtil.convertVolUnitsToV(instVolt);
							
							// A reading of zero current or zero voltage is dropped but still
							// followed by the usual wait.
							if ((instCurrMilli > 0) && (instVoltFinal > 0)){
								// Monotonic milliseconds from nanoTime, not wall-clock time.
								long timestamp = System.nanoTime()/1000000;
								InstantaneousPowerPBMessage.InstantaneousPowerMessage instPowMess = 
										InstantaneousPowerPBMessage.InstantaneousPowerMessage.newBuilder()
												.setCurrentVal(instCurrMilli)
												.setVoltageVal(instVoltFinal)
												.setTimeStamp(timestamp)
												.build();
								// Type 18 marks power messages for the socket; file records are
								// length-delimited so they can be parsed back one after another.
								if (socketThread != null)
									socketThread.sendMessage(18, instPowMess);
								else
									instPowMess.writeDelimitedTo(powFile);
							
							}

							
							// waitABit calls wait() on mWaitObject, which throws
							// IllegalMonitorStateException unless the caller holds its monitor.
							synchronized (mWaitObject) {
								keepReading = waitABit();
							}
						}
						else{
							DebugLog.log(1,"run() instCurrCont is null " + "or voltCont is null: ");
							synchronized (mWaitObject) {
								keepReading = waitABit();
							}
						}
				} catch (IOException e) {
					DebugLog.log(1,"keepRunning()" + " IOException: " + e.getStackTrace().toString());
					keepReading = false;
				} catch (NumberFormatException ne){
					DebugLog.log(1,"keepRunning()" + " NumberFormatException: " + ne.getStackTrace().toString());
					keepReading = false;
				}
			}
			if (powFile != null){
				try {
					powFile.close();
				} catch (IOException e) {
					DebugLog.log(1,"powFile close" + " IOException: " + e.getStackTrace().toString());
					e.printStackTrace();
				}
			}
		
			// Called once, after the file (if any) is closed, on every path that found a battery
			// folder.
			mMetricsWrittenListener.metricsWritten();
			
			DebugLog.log(1,"MetricsTowriteThread ");

		}
		
	}
	/**
	 * Returns false at once if the running condition is already off; otherwise waits up to 500 ms
	 * (less if notified) and reads the condition again, so a stop during the wait ends the loop
	 * before another sample. On interrupt, it returns the value read before the wait.
	 */
	private boolean waitABit(){
		boolean keepRunning = mWaitObject.getRunningCond();
		if (keepRunning) {
			try {
				mWaitObject.wait(500);
				keepRunning = mWaitObject.getRunningCond();
			} catch (InterruptedException e) {
				DebugLog.log(1,"waitABit InterruptedException: ");
			}
			
		}
		return keepRunning;
	}
	
	
}
