package com.lorvedex.metricscollector.threads;

import android.app.ActivityManager;

import com.lorvedex.metricscollector.interfaces.FpsDataListener;
import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.JankTimestampsPBMessage;
import com.lorvedex.metricscollector.protobuf.SwapTimeStampsPBMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class will be run as a Thread and it will be reading FPS messages from
 * the daemon socket
 * 
 * 
 */
public class FPSCaptureThreadTrace extends Thread {
	private DataOutputStream mFpsOutputStream;
	private DataOutputStream mJanksOutputStream;
	private Socket mSocket;
	private int mFpsInterval;
	private ActivityManager mManager;
	private String mPackageName;
	private FpsDataListener fpsDataListener;
	private IMetricsWrittenListener mMetricsWrittenListener;

	public FPSCaptureThreadTrace(int fpsInterval, Socket socket, DataOutputStream fpsOutputStream,
			DataOutputStream janksOutputStream) {
		super();
		this.mFpsInterval = fpsInterval;
		this.mSocket = socket;
		this.mFpsOutputStream = fpsOutputStream;
		this.mJanksOutputStream = janksOutputStream;
		this.fpsDataListener = null;
	}

	public void setFpsDataListener(FpsDataListener listener) {
		this.fpsDataListener = listener;
	}

	public void setActivityManager(ActivityManager manager) {

		this.mManager = manager;
	}

	public void setPackageName(String pkgName) {
		this.mPackageName = pkgName;
	}

	/**
	 * Sends the start command, then records FPS until the daemon sends -1 or the stream ends. It
	 * closes the FPS stream and the socket but not the jank stream. The listener is always
	 * notified.
	 */
	public void run() {
		InputStream is = null;
		DataInputStream input = null;
		boolean exception = false;
		try {
			is = mSocket.getInputStream();
			input = new DataInputStream(is);

			sendFPSStart(mFpsInterval, mSocket);
		} catch (IOException e) {
			e.printStackTrace();
			exception = true;
		}
		if (!exception) {
			readFPS(mFpsOutputStream, mJanksOutputStream, input, is);
		}
		try {
			mFpsOutputStream.close();
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mMetricsWrittenListener.metricsWritten();
	}

	private void readFPS(DataOutputStream fpsOutputStream, DataOutputStream janksOutputStream, DataInputStream input,
			InputStream is) {
		boolean end = false;
		while (!end && input != null) {
			try {

				// Each record is an int marker, an 8-byte little-endian timestamp, an int FPS, an
				// int jank count, and then that many 8-byte values. A marker of -1 ends the
				// stream; 0 is skipped without reading anything more. The ints are big-endian.
				int len = input.readInt();
				if (len == -1) {
					end = true;
					continue;
				}

				if (len > 0) {
					SwapTimeStampsPBMessage.SwapTimeStampsMessage fpsMessage = readFPSMessage(is, input);
					JankTimestampsPBMessage.JankTimestampsMessage janksMessage = readJanksMessage(is, input);

					fpsMessage.writeDelimitedTo(fpsOutputStream);
					if (janksMessage != null)
						janksMessage.writeDelimitedTo(janksOutputStream);

				}
			} catch (EOFException e) {
				e.printStackTrace();
				end = true;
				continue;

			} catch (IOException e) {
				e.printStackTrace();
				end = true;
			}
		}
	}

	private SwapTimeStampsPBMessage.SwapTimeStampsMessage readFPSMessage(InputStream is, DataInputStream input)
			throws IOException {
		byte[] lenInBytes = new byte[8];
		// This reads through the DataInputStream, which adds no buffering over the raw stream, so
		// the two stay in step.
		input.readFully(lenInBytes, 0, 8);
		LongBuffer longBuf = ByteBuffer.wrap(lenInBytes, 0, 8).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
		// The raw value is divided by 1000; for example, 2_500_000 becomes 2_500.
		long currentTimeStamp = longBuf.get(0) / 1000L;
		int fpsVal = input.readInt();
		if (fpsDataListener != null)
			fpsDataListener.fpsUpdated(fpsVal);

		SwapTimeStampsPBMessage.SwapTimeStampsMessage msg = SwapTimeStampsPBMessage.SwapTimeStampsMessage.newBuilder()
				.setLen(1).addTimeStamps(currentTimeStamp).addFpsVal(fpsVal).build();
		return msg;
	}

	private JankTimestampsPBMessage.JankTimestampsMessage readJanksMessage(InputStream is, DataInputStream input)
			throws IOException {
		// The count is in 8-byte entries; for example, 3 means 24 bytes follow.
		int len = input.readInt() * 8;

		byte[] dataBytes = new byte[len];
		input.readFully(dataBytes, 0, len);
		ArrayList<Long> bytes = new ArrayList<Long>();
		LongBuffer lb = ByteBuffer.wrap(dataBytes, 0, len).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
		for (int i = 0; i < lb.remaining(); i++)
			bytes.add(lb.get(i));

		// the jank data is consumed from the stream, but no message is built from it
		JankTimestampsPBMessage.JankTimestampsMessage msg = null;
		return msg;
	}

	/**
	 * Polls without pausing until a process containing the package name appears, and blocks for as
	 * long as it is absent.
	 */
	private int findPid() {
		int pid = 0;
		boolean pidFound = false;

		while (!pidFound) {
			List<ActivityManager.RunningAppProcessInfo> runningList = mManager.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo runningAppInfo : runningList) {
				if (runningAppInfo.processName.contains(mPackageName)) {
					pid = runningAppInfo.pid;
				}
				if (pid != 0) {
					pidFound = true;
					break;
				}
			}
		}
		return pid;
	}

	private void sendFPSStart(int fpsInterval, Socket socket) throws IOException {
		int pid = findPid();

		DataOutputStream output = new DataOutputStream(socket.getOutputStream());

		// These header ints are written big-endian and are followed by the interval, 1 and the
		// target PID.
		output.writeInt(4);
		output.writeInt(4);
		output.writeInt(768);

		output.writeInt(fpsInterval);
		output.writeInt(1);
		output.writeInt(pid);
	}

	public void setMetricsWrittenListener(IMetricsWrittenListener metricsWrittenListener)
	{
		this.mMetricsWrittenListener = metricsWrittenListener;
	}
}
