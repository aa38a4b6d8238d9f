/*
 * Drives an FPS capture session over an already connected socket on its own thread: it sends a
 * start command, and optionally a battery-stats reset, then reads commands from the peer until the
 * peer signals the end or the stream fails. Each FPS sample and each jank batch becomes a protobuf
 * message that is either forwarded through the SocketThread, when one is set, or appended
 * length-delimited to the matching output stream. FPS values also go to the registered
 * FpsDataListeners as they arrive. The setters must be called before start(), because run reads
 * the flags and calls the metrics-written listener at the end.
 */
package com.lorvedex.metricscollector.threads;

import android.app.ActivityManager;
import android.os.Build;
import android.util.Log;

import com.lorvedex.metricscollector.interfaces.FpsDataListener;
import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.JankTimestampsPBMessage.JankTimestampsMessage;
import com.lorvedex.metricscollector.protobuf.SwapTimeStampsPBMessage.SwapTimeStampsMessage;

import debug.logging.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FPSCaptureThreadAlternate extends Thread
{ 
	  
	 
	/**
	 * Destinations for length-delimited messages when no SocketThread is set; run closes both once
	 * reading stops.
	 */
	private DataOutputStream mFpsOutputStream;
	private DataOutputStream mJanksOutputStream;
	
	private List<FpsDataListener> fpsDataListeners;
	
	/**
	 * Sent to the peer as the last int of the start command, so it only takes effect if set before
	 * start().
	 */
	private boolean enableJanks;
	private boolean enableBatStats;
	
	/**
	 * When non-null, every FPS and jank message goes here instead of to the output streams.
	 */
	private SocketThread socketThread;
	
	private IMetricsWrittenListener mMetricsWrittenListener;
	/**
	 * Reused buffer filled by readFPSMessage for each sample: zero-FPS placeholders for skipped
	 * seconds, then the real sample.
	 */
	private ArrayList<SwapTimeStampsMessage> mFpsMessages;
	/**
	 * Vsync period received with command 1; it is attached to only the first jank message built
	 * after it becomes positive.
	 */
	private int vSync;
	private boolean vSyncWritten;
	private String mPackageName;
	private ActivityManager mManager;
	/**
	 * Second of the previous FPS sample; 0 means no sample yet, which turns off gap filling for
	 * the first one.
	 */
	private long mPrevSec;
	private int dumpInterval;
	private int fgActPollDelay;
	private int dumpBufferSize;
	private Socket mSocket;
	
	public void setEnableBatStats(boolean enableBatStats) {
		this.enableBatStats = enableBatStats;
	}
	
	public void setSocketThread(SocketThread thread)
	{
		socketThread = thread;
	}	
					
	public FPSCaptureThreadAlternate(Socket socket, DataOutputStream fpsOutputStream, DataOutputStream janksOutputStream, int dumpInterval, int fgActPollDelay, int dumpBufferSize) {
		mSocket = socket;
		mFpsOutputStream = fpsOutputStream;
		mJanksOutputStream = janksOutputStream;
		this.dumpInterval  = dumpInterval;
		this.fgActPollDelay = fgActPollDelay;
		this.dumpBufferSize = dumpBufferSize;
		fpsDataListeners = new ArrayList<FpsDataListener>();
		mFpsMessages = new ArrayList<SwapTimeStampsMessage>();
		vSyncWritten = false;
		enableJanks = false;
	}

	public void setEnableJanks(boolean enableJanks) {
		this.enableJanks = enableJanks;
	}
	
	public void addFpsDataListener(FpsDataListener fpsDataListener)
	{
		if(fpsDataListener != null)
			fpsDataListeners.add(fpsDataListener);
	}
	
	/**
	 * Runs on the capture thread, so listeners are called synchronously between socket reads.
	 */
	public void notifyFps(int fps)
	{
		Iterator<FpsDataListener> iter = fpsDataListeners.iterator();
		while(iter.hasNext())
		{
			FpsDataListener listener = iter.next();
			listener.fpsUpdated(fps);
		}	
	}
	
	public void setActivityManager(ActivityManager manager)
	{
		mManager = manager;
	}
	
	public void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}
		
	@Override
	public void run() {
		// Reading starts only if the start command was written without an IOException; the output
		// streams are closed and the listener is notified either way.
		Thread.currentThread().setName(this.getClass().getSimpleName());
		boolean isOk =  true; 
		InputStream inputStream = null;
		DataInputStream dataIn = null;
		try {
			inputStream = mSocket.getInputStream();
			dataIn = new DataInputStream(inputStream);

			sendFPSStart(mSocket);
			if(enableBatStats)
				sendResetBatStats(mSocket);
		}catch (IOException e) {
			isOk = false;
			e.printStackTrace();
		} 

		if(isOk)
		{
			readFPS(mFpsOutputStream, mJanksOutputStream, dataIn, inputStream);
		}
					
		try {
			if(mFpsOutputStream != null)
				mFpsOutputStream.close();
			
			if(mJanksOutputStream!= null)
				mJanksOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("MetricsTowriteThread", "Fps Called");
		// Called unconditionally, so setMetricsWrittenListener must have been called before
		// start().
		mMetricsWrittenListener.metricsWritten();
	}

	/**
	 * Each frame begins with a big-endian int command: 1 carries an 8-byte vsync period, 2 carries
	 * a jank batch, and any other value is followed by an int length, where -1 ends the loop, a
	 * positive value means one FPS sample follows, and 0 is skipped.
	 */
	private void readFPS(DataOutputStream fpsOutputStream, DataOutputStream janksOutputStream, DataInputStream dataIn, InputStream inStream)
	{
		boolean isReq = false;
		while(!isReq && dataIn != null)
		{
			try {
				int cmd = dataIn.readInt();
				   
				// 1: vsync period follows
				if(cmd == 1)
				{
					// readLong reads the raw stream as little-endian, unlike readInt on dataIn,
					// which is big-endian; because DataInputStream does not buffer, both readers
					// consume the same bytes in order.
					vSync = (int) readLong(inStream);
					DebugLog.log(1, "Vsync: "+vSync); 
					continue;
				}
				else
					// 2: jank timestamps follow
					if(cmd == 2)
					{
						JankTimestampsMessage janks = readJanksMessage(inStream,dataIn);
						writeJanksMessage(janks,janksOutputStream, socketThread);
						continue;
					}
				
					
				int dataInLength = dataIn.readInt();
				DebugLog.log(1, "readFPS dataIn Length: "+dataInLength);
				if(dataInLength == -1)
				{
					isReq = true;
				}
				else
					if(dataInLength > 0)
					{
						// Writes the placeholders for skipped seconds first and the real sample
						// last, keeping the timestamps in ascending order.
						readFPSMessage(inStream,dataIn);
						for(SwapTimeStampsMessage message: mFpsMessages)
						{
							writeFpsMessage(message, fpsOutputStream, socketThread);
						}
					}
			}catch(EOFException eof)
			{
				// The peer closing the stream mid-frame ends collection, and the user is told
				// through the SocketThread when one exists.
				if(socketThread != null)
					socketThread.sendError("FPS Collection Stopped"
							, "The connection to FrameMeter Service was lost. \nPlease disconnect and connect your Android device again", true);
				eof.printStackTrace();
				isReq = true;
			}catch (IOException e) {
				// Other IOExceptions are logged and end the loop as well.
				DebugLog.log(1, "readFPS IOException: "+e.getStackTrace().toString());
				e.printStackTrace();
				isReq = true;
			}
		}
	}
	
	/**
	 * Type code 12 is how the SocketThread receiver tells a jank message apart from an FPS message
	 * (type 6).
	 */
	private void writeJanksMessage(JankTimestampsMessage janks,
			DataOutputStream janksOutputStream, SocketThread socketThread) {
		if(socketThread != null)
		{
			// 12: janks message type
			socketThread.sendMessage(12, janks);
			return;
		}

		try {
			// Length-delimited writes let a reader such as FPSLoaderThread recover the records
			// with parseDelimitedFrom.
			janks.writeDelimitedTo(janksOutputStream);
		} catch (IOException e) {
			DebugLog.log(1, "writeJanksMessage IOException: "+e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	private void writeFpsMessage(SwapTimeStampsMessage fpsMessage, 	DataOutputStream fpsOutputStream, SocketThread socketThread) {
		if(socketThread != null)
		{
			// 6: raw fps message type
			socketThread.sendMessage(6, fpsMessage);
			return;
		}

		try {
			fpsMessage.writeDelimitedTo(fpsOutputStream);
		} catch (IOException e) {
			DebugLog.log(1, "writeFpsMessage IOException: "+e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * Reads an 8-byte little-endian second and a big-endian int FPS value. Timestamps are stored
	 * in milliseconds; for example, with mPrevSec 100 and sec 103, placeholders at 101000 and
	 * 102000 with FPS 0 come before the sample at 103000.
	 */
	private void readFPSMessage(InputStream inStream, DataInputStream dataIn) throws IOException
	{
		mFpsMessages.clear();
		long sec = readLong(inStream); 
		
		// If sec is not above mPrevSec, then sec - mPrevSec is at most 0, so no placeholders are
		// added.
		if((sec != mPrevSec + 1) && mPrevSec != 0)
		{
			for(int i=1;i<(sec-mPrevSec); i++)
			{
				SwapTimeStampsMessage m = SwapTimeStampsMessage.newBuilder()
						.setLen(1)
						.addTimeStamps((mPrevSec + i)*1000) //Time stamps is in millis, sec is seconds
						.addFpsVal(0)
						.build();

				mFpsMessages.add(m);
			}
		}
		mPrevSec = sec;

		int fps = dataIn.readInt();

		DebugLog.log(1, "readFPSMessage fps: "+fps);
		notifyFps(fps);
				
		SwapTimeStampsMessage t = SwapTimeStampsMessage.newBuilder()
				.setLen(1)
				.addTimeStamps(sec*1000) //Time stamps is in millis, sec is seconds
				.addFpsVal(fps)
				.build();
		mFpsMessages.add(t);
	}


	public static final boolean janksFileExists(String logFolderName)
	{
		String fileLoc = logFolderName+"/JankTimestampsMessage";
		File jankFile = new File(fileLoc);
		boolean existsAndNoEmptyJanks = jankFile.exists() && jankFile.length() > 0;
		DebugLog.log(1, "janksFileExists existsAndNoEmptyJanks: "+existsAndNoEmptyJanks);
		return existsAndNoEmptyJanks;
	}
	
	private long readLong(InputStream inStream) throws IOException
	{
		byte[] readBuffer = new byte[8];
		new DataInputStream(inStream).readFully(readBuffer, 0, 8);
		return ByteBuffer.wrap(readBuffer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer().get(0);
	}
	
	
	/**
	 * The wire form is an int count n followed by three arrays of n little-endian longs (draw
	 * started, draw finished, last vsync); for example, n = 3 reads three blocks of 24 bytes.
	 */
	private JankTimestampsMessage readJanksMessage(InputStream inStream, DataInputStream dataIn) throws IOException
	{
		int length = dataIn.readInt();
		DebugLog.log(1, "readJanksMessage dataIn length: "+length);
		// The upper bound keeps length*8 from overflowing an int.
		if(length < 0 || length > Integer.MAX_VALUE / 8)
		{
			throw new IOException("Invalid jank timestamp count: " + length);
		}
		int arrayLenth = length*8;
		
		byte[] drawStartedRead = readBytes(dataIn, arrayLenth);
		byte[] drawFinishedRead = readBytes(dataIn, arrayLenth);
		byte[] lastVsyncRead = readBytes(dataIn, arrayLenth);
		
		LongBuffer drawStarted = ByteBuffer.wrap(drawStartedRead, 0, arrayLenth).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
		LongBuffer drawFinished = ByteBuffer.wrap(drawFinishedRead, 0, arrayLenth).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
		LongBuffer lastVSnc = ByteBuffer.wrap(lastVsyncRead, 0, arrayLenth).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
		
		JankTimestampsMessage.Builder jt = JankTimestampsMessage.newBuilder();
		// The three buffers have equal lengths, so checking drawStarted alone keeps them in step.
		while(drawStarted.hasRemaining())
		{
			jt.addDrawFinished(drawFinished.get());
			jt.addDrawStarted(drawStarted.get());
			jt.addLastVsync(lastVSnc.get());
		}
		
		if(!vSyncWritten && vSync > 0)
		{
			jt.setVSync(vSync);
			vSyncWritten = true;
		}
	
		return jt.build();
	}
	
	/**
	 * Reads in 8 KB chunks so that memory grows only as bytes actually arrive, rather than being
	 * allocated up front from the declared count; a count of 0 returns an empty array.
	 */
	private static byte[] readBytes(DataInputStream dataIn, int count) throws IOException
	{
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, chunk.length));
		int remaining = count;
		while(remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			dataIn.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Writes seven ints whose order is the wire format: command 4, mode 512, buffer size, dump
	 * interval, foreground poll delay, an API-level flag (1 above SDK 20), and the jank flag.
	 */
	private void sendFPSStart(Socket sock) throws IOException
	{
		Log.d("FrameMeter", "Send start for FPS Alt");

        int interval = dumpInterval;
        
        int fgPollDelayT = fgActPollDelay;
        
        int buffSize = dumpBufferSize;

		DataOutputStream dataOut = new DataOutputStream(sock.getOutputStream());
		// 4: start command, 512: FPS capture
		dataOut.writeInt(4);
		dataOut.writeInt(512);
		dataOut.writeInt(buffSize);
		dataOut.writeInt(interval);
		dataOut.writeInt(fgPollDelayT);
		DebugLog.log(1, "sendFPSStart delay and bufSize: "+interval+" / "+buffSize);
		if(Build.VERSION.SDK_INT > 20)
		{
			dataOut.writeInt(1);
		}else
		{
			dataOut.writeInt(0);
		}
		
		if(enableJanks)
		{
			dataOut.writeInt(1);
		}else
		{
			dataOut.writeInt(0);
		}
    }	
	
	
	/**
	 * On SDK 20 and below nothing is sent, so the peer gets no reset command.
	 */
	private void sendResetBatStats(Socket sock) throws IOException
	{
		if(Build.VERSION.SDK_INT <= 20)
			return;
	
		DebugLog.log(1, "Send reset bat stats:");
		Log.d("FrameMeter", "Send reset bat stats");
	
		DataOutputStream dataOut = new DataOutputStream(sock.getOutputStream());
		// 4: start command, 4096: reset battery stats
		dataOut.writeInt(4);
		dataOut.writeInt(4096);
    }	
	
	public void setMetricsWrittenListener(IMetricsWrittenListener listener)
	{
		mMetricsWrittenListener = listener;
	}
}
