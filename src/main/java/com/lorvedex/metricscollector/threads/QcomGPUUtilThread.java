/*
 * Samples the Qualcomm kgsl GPU busy counters, and the GPU clock when that node exists, about once
 * a second. It turns each sample into a usage percentage and emits a GPUUsageMessage through the
 * socket thread or into a length-delimited "GPUUsageMessage" file. Above Android M the nodes are
 * read through DaemonInterface; otherwise they are opened directly. If gpubusy is missing and the
 * Samsung flag was set, it starts SamsungGPUUtilThread instead and returns without calling the
 * listener. Otherwise the loop runs until the shared WaitObject stops it or a node cannot be
 * opened, then the file is closed and the listener called.
 */
package com.lorvedex.metricscollector.threads;

import android.os.Build;
import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.protobuf.GPUUsagePBMessage;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.WaitObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QcomGPUUtilThread extends Thread{
	
	private SocketThread socketThread;
	
	private WaitObject mWaitObject;
	
	private IMetricsWrittenListener mMetricsWrittenListener;
	
	private File mBaseDir;
	
	/**
	 * Set before start(); only consulted when the gpubusy node is missing.
	 */
	private boolean samsungSysFsAvailable;

	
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
	
	public void run() 
	{
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		boolean keepReading = false;
		boolean useDaemonToRead = false;
		// SDK_INT above M means API 24 and later use the daemon; API 23 and below read the files
		// directly.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			useDaemonToRead = true;
		}
		DataOutputStream gpuFile = null;
		// In file mode, reading starts only if the output file opened.
		if (socketThread == null){
			try {
				File outFile = new File(mBaseDir, "GPUUsageMessage");
				gpuFile = new DataOutputStream(new FileOutputStream(outFile));
				keepReading = true;
			} catch (IOException e) {
				e.printStackTrace();
				keepReading=  false;
			}
		}
		else
			keepReading = true; // we always keep reading when using the message buffer (socket)
		
		//QcomGPU lives in /sys/class/kgsl/kgsl-3d0
		
		File qcomGPUBusyFile = new File("/sys/class/kgsl/kgsl-3d0/gpubusy");
		File clockFile = new File("/sys/class/kgsl/kgsl-3d0/gpuclk");
		BufferedReader qcomReader = null;	
		BufferedReader clockReader = null;
		
		if(!ProcessUtils.fileExists(qcomGPUBusyFile))
			qcomGPUBusyFile = null;
		
		if (!ProcessUtils.fileExists(clockFile))
			clockFile = null;
		
		// Without gpubusy there is nothing to sample, so the loop is skipped even in socket mode.
		if (qcomGPUBusyFile == null)
			keepReading =false; // special case for some Samsung devices, check and read from gpuutil instead
		
		// Closes the file this thread opened and returns before the loop, so the listener call at
		// the end is left to the Samsung thread.
		if ((keepReading == false) && (samsungSysFsAvailable)){
			if (gpuFile != null) {
				try {
					gpuFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			startSSGpuUtilThread();
			return;
		}
		
		boolean readGPUClock=false;
		// Both persist across samples: once a clock has been read, later samples whose clock read
		// fails or does not parse still carry the last good value.
		int gpuClock = -1; 
		while (keepReading){
			try {
				if (useDaemonToRead){
					byte[] busyContent = DaemonInterface.readFileContentsMutexed(qcomGPUBusyFile.getAbsolutePath());
					
					// No busy data this pass: wait and try again without sending anything.
					if (busyContent == null){
						synchronized (mWaitObject) {
							keepReading = waitABit();
						}
						continue;
					}
					
					String busyContentString = new String(busyContent);
					
					String clockLine = null;
					if (clockFile != null) {
						byte[] clockContent = DaemonInterface.readFileContentsMutexed(clockFile.getAbsolutePath());
						if (clockContent != null) {
							clockLine = new String(clockContent);
						}
					}
					// Try to parse the frequency
					if (clockLine != null) {
						try {
							gpuClock = Integer.parseInt(clockLine.trim());
							readGPUClock = true;
						} catch (NumberFormatException e) {
							Log.e("LorveDexE", "Gpu clock is not a number. Value is " + clockLine);
						}
					}
					
					long busyValue = 0l;
					long totalValue = 0l;
					Pattern regex = Pattern.compile("\\d+"); // Finds digits in the whole string
					Matcher regexMatcher = regex.matcher(busyContentString.trim());
					
					//busy total
					if(regexMatcher.find()){
						busyValue = Long.parseLong(regexMatcher.group());
					}
					if(regexMatcher.find()){
						totalValue = Long.parseLong(regexMatcher.group());
					}
					
					if(busyValue >= 0 && totalValue >= 0)
					{
						float gpuUtil = 0;
						
						if (totalValue == 0)
							gpuUtil= 0;
						else
							gpuUtil= (float)(busyValue * 100)/totalValue;
						
						// Clamped so that busy above total, e.g. 5000 of 4800 (104.2%), is
						// reported as 100.
						if (gpuUtil > 100)
							gpuUtil = 100;
						long timeStamp = java.lang.System.nanoTime()/1000000;

						GPUUsagePBMessage.GPUUsageMessage.Builder gpuMess = GPUUsagePBMessage.GPUUsageMessage.newBuilder()
								.setUsage(gpuUtil)
								.setTimeStamps(timeStamp);
						
						// Sets the clock on the builder; the message actually written is the one
						// built on the next line.
						if (readGPUClock)
							gpuMess.setClock(gpuClock).build();
						
						writeOtherGpuUsage(gpuMess.build(), gpuFile, socketThread);
					}
					
					synchronized (mWaitObject) {
						keepReading = waitABit();
					}

				}
				else{
					// New readers are opened on each pass, and only the first line of each node is
					// read.
					qcomReader = new BufferedReader(new FileReader(qcomGPUBusyFile));
					String currentLine = qcomReader.readLine();
				
					String clockLine = null;
					if (clockFile != null) {
						clockReader = new BufferedReader(new FileReader(clockFile));
						clockLine = clockReader.readLine();
					}
					// Try to parse the frequency
					if (clockLine != null) {
						try {
							gpuClock = Integer.parseInt(clockLine.trim());
							readGPUClock = true;
						} catch (NumberFormatException e) {
							Log.e("LorveDexE", "Gpu clock is not a number. Value is " + clockLine);
						}
					}
					
					long busyValue = 0l;
					long totalValue = 0l;
					Pattern regex = Pattern.compile("\\d+"); // Finds digits in the whole string
					Matcher regexMatcher = regex.matcher(currentLine.trim());
					
					//busy total
					if(regexMatcher.find()){
						busyValue = Long.parseLong(regexMatcher.group());
					}
					if(regexMatcher.find()){
						totalValue = Long.parseLong(regexMatcher.group());
					}
					
					if(busyValue >= 0 && totalValue >= 0)
					{
						float gpuUtil = 0;
						
						if (totalValue == 0)
							gpuUtil= 0;
						else
							gpuUtil= (float)(busyValue * 100)/totalValue;
						
						if (gpuUtil > 100)
							gpuUtil = 100;
						long timeStamp = java.lang.System.nanoTime()/1000000;

						GPUUsagePBMessage.GPUUsageMessage.Builder gpuMess = GPUUsagePBMessage.GPUUsageMessage.newBuilder()
								.setUsage(gpuUtil)
								.setTimeStamps(timeStamp);
						
						if (readGPUClock)
							gpuMess.setClock(gpuClock).build();
						
						writeOtherGpuUsage(gpuMess.build(), gpuFile, socketThread);
					}
					
					if (qcomReader !=null)
					{
						qcomReader.close();
					}
					if (clockReader != null)
					{
						clockReader.close();
					}
							
					synchronized (mWaitObject) {
						keepReading = waitABit();
					}
				}
			} 
			catch (FileNotFoundException e) {
				// A node that cannot be opened ends sampling for good.
				e.printStackTrace();
				closeReader(qcomReader);
				closeReader(clockReader);
				Log.i("QcomGPU","Stopped thread");
				keepReading = false;
			} 
			catch (IOException e) {
				e.printStackTrace();
				closeReader(qcomReader);
				closeReader(clockReader);
				synchronized (mWaitObject) {
					keepReading = waitABit();
				}
			}
		}
		
		if ((socketThread == null) && (gpuFile != null)){
			try {
				gpuFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mMetricsWrittenListener.metricsWritten();
		Log.i("MetricsTowriteThread", "QcomGPU Called");
	}
	
	/**
	 * Passes this thread's output settings to the Samsung thread, which then owns the listener
	 * call.
	 */
	private void startSSGpuUtilThread(){
		SamsungGPUUtilThread ssGpuThread = new SamsungGPUUtilThread();
		ssGpuThread.setBaseDir(mBaseDir);
		ssGpuThread.setWaitObject(mWaitObject);
		ssGpuThread.setSocketThread(socketThread);
		ssGpuThread.setMetricsWrittenListener(mMetricsWrittenListener);
		ssGpuThread.setBaseDir(mBaseDir);
		ssGpuThread.start();
		
	}
	
	/**
	 * Type 16 marks GPU messages on the socket; an IOException here reaches the loop's catch,
	 * which keeps sampling.
	 */
	private void writeOtherGpuUsage(GPUUsagePBMessage.GPUUsageMessage gpuMess, DataOutputStream outFile, SocketThread socketThread) throws IOException{
		if (socketThread != null){
			socketThread.sendMessage(16, gpuMess);	
		}
		else{
			gpuMess.writeDelimitedTo(outFile);
		}	
	}
	
	public void setSamsungSysFsAvailable(boolean systemAvailable){
		samsungSysFsAvailable = systemAvailable;
	}

	private static void closeReader(BufferedReader reader){
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same pattern as the power thread's wait but with a 1000 ms interval; an interrupt keeps the
	 * pre-wait value of true.
	 */
	private boolean waitABit(){
		boolean keepRunning = mWaitObject.getRunningCond();
		if (keepRunning) {
			try {
				mWaitObject.wait(1000);
				keepRunning = mWaitObject.getRunningCond();
			} catch (InterruptedException e) {
			}
			
		}
		return keepRunning;
	}
}
