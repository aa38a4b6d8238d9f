package com.lorvedex.metricscollector.threads;

import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.MarkersTimestampsPBMessage.MarkersTimestampsMessage;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This thread captures marker timestamps and stores them until the end of
 * data collection when they are written to a protocol buffer on disk in a
 * single protocol buffer message.
 *
 */
public class MarkersCaptureThread extends Thread {

	/** The wait object this thread waits on until it is told to stop,
	 * to ensure a clean shutdown.
	 */
	private WaitObject mWaitObject;

	/** Notified when the marker data has been written.
	 */
	private IMetricsWrittenListener mMetricsWrittenListener;

	/** The directory to write the output data to. */
	private File mBaseDir;
	
	/** The output stream for this data. */
	private DataOutputStream mMarkersOutputStream;

	/** The list of markers. */
	private List<Long> markers = new ArrayList<Long>();

	/** Called when markers writing is complete. */
	public void setMetricsWrittenListener(IMetricsWrittenListener metricsWrittenListener) {

		mMetricsWrittenListener = metricsWrittenListener;
	}
	
	/** Injection of the base directory for the data to be written. */
	public void setBaseDir(File baseDir) {
		
		mBaseDir = baseDir;
	}
		
	/** The wait object ensures that writing ends at the right time. */
	public void setWaitObject(WaitObject waitObject) {

		mWaitObject = waitObject;
	}

	/**
	 * Add a new marker to the list of marker timestamps.
	 * 
	 * @param timestamp The marker timestamp.
	 */
	public void addNewMarker(long timestamp) {
		
		// Markers added after writeMessage has built its message are not written.
		markers.add(Long.valueOf(timestamp));
	}

	/**
	 * Write all the marker timestamps in a single protocol buffer message
	 * to disk.
	 */
	private void writeMessage() {
	
		// Create the marker timestamps protocol buffer structure.
		MarkersTimestampsMessage markersMessage = MarkersTimestampsMessage
				.newBuilder()
				.addAllTimestamps(markers)
				.build();
		
		// Write the marker timestamps protocol buffer structure to disk.
		try {
			markersMessage.writeDelimitedTo(mMarkersOutputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Opens the output stream, waits to be told to stop, then writes the markers. */
	@Override
	public void run() {
		
		Thread.currentThread().setName(this.getClass().getSimpleName());

		// Open the stream to write the file to.
		mMarkersOutputStream = null;
		// If opening fails, the stream stays null. Close is skipped later, but the listener is
		// still notified.
		try {
			File markersMessageFile = new File(mBaseDir, "MarkersMessage");
			mMarkersOutputStream = new DataOutputStream(new FileOutputStream(markersMessageFile));
		} catch (IOException e) {
			
			e.printStackTrace();
		} 
				
		// Wait to be told to stop.
		synchronized(mWaitObject) {
			try {
				// Waits with no timeout and no running-condition check. Only a notify on
				// mWaitObject, or an interrupt, lets the markers be written.
				mWaitObject.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

        // Write the marker message to disk.
        if (markers.size() > 0 && mMarkersOutputStream != null) {
            // All markers go into one delimited message. With no markers, the file is left empty.
            writeMessage();
        }

        try {
            if (mMarkersOutputStream != null) {
                mMarkersOutputStream.close();
            }
        } catch (IOException e1) {
            DebugLog.log(1, "IOException: " + e1.getStackTrace().toString());
            e1.printStackTrace();
        }

        finally {
            Log.i("MetricsTowriteThread", "Called");
            // Called in finally so the listener is notified even when closing the stream fails.
            mMetricsWrittenListener.metricsWritten();
        }
	}
}
