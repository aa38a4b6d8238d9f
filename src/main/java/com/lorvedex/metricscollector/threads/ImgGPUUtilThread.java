/*
 * Streams GPU load counters from a native PVRScope backend over an abstract-namespace local
 * socket. Each batch goes either to a socket thread or to an ImgGPUUsageMessage file in the base
 * directory. The caller sets the base directory, wait object, listeners and optional socket thread
 * before start. run connects, starts native capture and spawns a helper that stops capture when
 * the wait object is notified. It then converts length-prefixed blocks into protobuf messages
 * until the stream ends or fails, closes everything and calls metricsWritten.
 */
package com.lorvedex.metricscollector.threads;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.interfaces.IStopRecordingListener;
import com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class ImgGPUUtilThread extends Thread {

	private File mBaseDir;
	private IMetricsWrittenListener mMetricsWrittenListener;
	private WaitObject mWaitObject;
	private SocketThread socketThread;
	private LocalSocket mPvrSocket;
	/**
	 * Reusable raw buffers of 8 bytes each, so one block holds at most two 4-byte values per
	 * array. The lists below are cleared and refilled for every block.
	 */
	private byte[] mTsByteArray;
	private ArrayList<Long> mTsLongArray;
	private ArrayList<Float> mVertexLoadArray;
	private ArrayList<Integer> mNumVerticesArray;
	private ArrayList<Float> mPixelLoadArray;
	private byte[] mPixelLoadByteArray;
	private byte[] mVertLoadByteArray;
	private IStopRecordingListener mStopRecListener;

	public void setSocketThread(SocketThread socketThread) {
		this.socketThread = socketThread;
	}

	public void setMetricsWrittenListener(IMetricsWrittenListener metricsWrittenListener) {
		this.mMetricsWrittenListener = metricsWrittenListener;
	}

	public void setBaseDir(File baseDir) {
		this.mBaseDir = baseDir;
	}
	
	public void setWaitObject(WaitObject waitObject) {
		this.mWaitObject = waitObject;
	}
	
	public native void startPVRScope(int trcLen, int window);
	public native void stopPVRScope();
	
    /**
     * Connects mPvrSocket on its own thread, retrying without delay after each IOException until
     * it succeeds. It then notifies the object passed in so that object's waiter can continue.
     */
    private class ConnectTask implements Runnable
    {
    	private Object callingObj;
    	public ConnectTask(Object ob)
    	{
    		this.callingObj = ob;
    	}
        @Override
        public void run()
        {
    		boolean connected = false;

    		LocalSocketAddress localSocketAddress = new LocalSocketAddress ("gbpvrsocket", LocalSocketAddress.Namespace.ABSTRACT);
    		mPvrSocket = new LocalSocket ();
    		
    		// Retry until the PVRScope backend accepts the connection
    		while (!connected)
    		{
    		    try 
    		    {
					mPvrSocket.connect(localSocketAddress);
			    	connected = true;

					synchronized (callingObj)
					{
						callingObj.notify();
					}
				} catch (IOException e) 
				{
					DebugLog.log(1, "ConnectTask IOException: " + e.getStackTrace().toString());
				}
    		}
        }
    }

    /**
     * Starts ConnectTask and waits on this object for its notify, for at most 3000 ms. Returns
     * false only when the wait is interrupted.
     */
    private boolean connectPVRScopeBackEnd()
    {
        Thread th = new Thread(new ConnectTask(this));
        th.start();
        synchronized (this)
        {
	        try 
	        {
				this.wait(3000);
			} catch (InterruptedException e) {
				DebugLog.log(1, "connectPVRScopeBackEnd InterruptedException: " + e.getStackTrace().toString());
				e.printStackTrace();
				return false;
			}
        }

        return true;
    }
    
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());

		connectPVRScopeBackEnd();
	    startPVRScope(100, 2);

		// Stops PVRScope once the wait object is notified
		Thread stopThread = new Thread()
		{
			// Tells the stop listener it has started, then blocks on mWaitObject. The finally
			// block calls stopPVRScope whether the wait ends by notify or by interrupt.
			public void run(){
				synchronized(mWaitObject)
				{
					try {
						mStopRecListener.startThread();
						mWaitObject.wait();
						
					} catch (InterruptedException e) {
						DebugLog.log(1, "run InterruptedException: " + e.getStackTrace().toString());
						e.printStackTrace();
					}finally{
						stopPVRScope();
					}
				}
			}
			
		};

		stopThread.start();
		
        DataOutputStream gpuUsageFile = null;    
    	// The file is opened only when no socket thread is set; with a socket thread, batches go
    	// over it and no file is created.
    	if (socketThread == null)
    	{
    		try {
    			gpuUsageFile = new DataOutputStream(
    				    new FileOutputStream(new File(mBaseDir, "ImgGPUUsageMessage")));
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }

        DataInputStream dataIn = null;
        InputStream ins = null;
        try
        {
        	ins = mPvrSocket.getInputStream();
            dataIn = new DataInputStream(ins);
        } catch (IOException e)
        {
        	DebugLog.log(1, "mPvrSocket IOException: " + e.getStackTrace().toString());
            e.printStackTrace();
        }

        // If the socket stream is unavailable, the file and socket are closed and the thread returns without
        // calling metricsWritten.
        if (dataIn == null || ins == null)
        {
        	if (gpuUsageFile != null)
        	{
	        	try {
					gpuUsageFile.close();
				} catch (IOException e) {
					DebugLog.log(1, "gpuUsageFile.close() IOException: " + e.getStackTrace().toString());
					e.printStackTrace();
				}
        	}
        	try {
				mPvrSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
            return;
        }

        boolean threadRunning = true;
        mTsByteArray = new byte [8];
        mPixelLoadByteArray  = new byte [8];
        mVertLoadByteArray  = new byte [8];
        mTsLongArray = new ArrayList<>();
        mPixelLoadArray = new ArrayList<>();
        mVertexLoadArray = new ArrayList<>();

        // A length of -1 marks the end of the stream
        while (threadRunning)
        {
            try 
            { 
            	// Each block starts with a sample count, read by readInt in big-endian order; the
            	// payload after it is decoded little-endian in readImgCounters.
            	int len = dataIn.readInt();
				if (len == -1)
				{      
					threadRunning = false;  
				}else      
				{    
					com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage.ImgGPUUsageMessage gpuUsageMsg = readImgCounters(ins, len);              
					// Blocks with a count of 0, or whose samples were all dropped as negative, are
					// not written.
					if (gpuUsageMsg.getLen() > 0)   
					{  
						writeImgGpuUsage(gpuUsageMsg, gpuUsageFile, socketThread);          
					}  
				}

            }catch (IOException e)
            {
            	DebugLog.log(1, "dataIn readin IOException: " + e.getStackTrace().toString());
                e.printStackTrace();
                // A read failure, including an out-of-range count or an early end of stream, ends
                // the loop the same way as the -1 marker.
                threadRunning = false;
            }
        }

        try {
			mPvrSocket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	if (socketThread == null && gpuUsageFile != null)
    	{
	    	try {
				gpuUsageFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

     	// Reached after both the -1 marker and a read failure, so the listener is told the metrics
     	// are written in either case.
     	mMetricsWrittenListener.metricsWritten();
        DebugLog.log(1, "ImgGPU Called ");
		
	}
	
    /**
     * Sends through the socket thread when one is set, otherwise appends the message
     * length-delimited to the file. With neither, the batch is dropped.
     */
    private void writeImgGpuUsage(ImgGPUUsagePBMessage.ImgGPUUsageMessage gpuUsage, DataOutputStream gpuUsageFile, SocketThread socketThread) throws IOException
    {
    	if (socketThread != null)
    	{
    		socketThread.sendMessage(4, gpuUsage);
    	}else if (gpuUsageFile != null)
    	{
    		gpuUsage.writeDelimitedTo(gpuUsageFile);
    	}
    }
    
    /**
     * Reads one block of len samples as three back-to-back arrays of 4*len bytes: int timestamps,
     * pixel loads and vertex loads. For example, len 2 reads 8+8+8 bytes. A count outside 0 to
     * maxLen throws before anything is read.
     */
    private com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage.ImgGPUUsageMessage readImgCounters(InputStream ins, int len) throws  IOException{
    	// The smallest buffer size divided by 4, which is 2 for the 8-byte buffers.
    	int maxLen = Math.min(mTsByteArray.length, Math.min(mPixelLoadByteArray.length, mVertLoadByteArray.length)) / 4;
    	if (len < 0 || len > maxLen)
    	{
    		throw new IOException("Invalid counter length: " + len);
    	}
    	int dataLen = 4 * len;
    	com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage.ImgGPUUsageMessage.Builder gpuUsageMsgBuilder = com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage.ImgGPUUsageMessage.newBuilder();

        readFully(ins, mTsByteArray, dataLen);
        readFully(ins, mPixelLoadByteArray, dataLen);
        readFully(ins, mVertLoadByteArray, dataLen);

        IntBuffer tsBuf = ByteBuffer.wrap(mTsByteArray, 0, dataLen).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        FloatBuffer pixBuf = ByteBuffer.wrap(mPixelLoadByteArray, 0, dataLen).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        FloatBuffer vertBuf = ByteBuffer.wrap(mVertLoadByteArray, 0, dataLen).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

        // The shared lists are cleared so each message holds only this block's samples.
        mTsLongArray.clear();
        mPixelLoadArray.clear();
        mVertexLoadArray.clear();

        // Negative samples are skipped and loads are capped at 100
        int count = 0;
        // A sample is dropped when either load is negative, and loads above 100 are stored as 100.
        // Example: pixel 130 with vertex 40 gives 100 and 40, while pixel -1 drops the whole
        // sample, timestamp included. Len then counts only the kept samples.
        for (int i = 0; i < tsBuf.remaining(); i++)
        {
            if (pixBuf.get(i) < 0 || vertBuf.get(i) < 0)
            {
                continue;
            }

            count++;
            mTsLongArray.add((long) tsBuf.get(i));
            if (pixBuf.get(i) > 100) {
                    mPixelLoadArray.add((float) 100);
            } else {
                    mPixelLoadArray.add(pixBuf.get(i));
            }

            if (vertBuf.get(i) > 100) {
                    mVertexLoadArray.add((float) 100);
            } else {
                    mVertexLoadArray.add(vertBuf.get(i));
            }
        }

        gpuUsageMsgBuilder.setLen(count).addAllTimeStamps(mTsLongArray).addAllPixelLoadArray(mPixelLoadArray).addAllVertexLoadArray(mVertexLoadArray);

    	com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage.ImgGPUUsageMessage gpuUsage = gpuUsageMsgBuilder.build();

    	return gpuUsage;
    }
    
    /**
     * Loops because a single read may return fewer bytes than asked. A negative return means the
     * stream ended early and raises EOFException.
     */
    private static void readFully(InputStream ins, byte[] buffer, int length) throws IOException
    {
        int offset = 0;
        while (offset < length)
        {
            int read = ins.read(buffer, offset, length - offset);
            if (read < 0)
            {
                throw new EOFException();
            }
            offset += read;
        }
    }

    public void setStopRecThreadListener(IStopRecordingListener stopRecListener)
    {
    	this.mStopRecListener = stopRecListener;
    }
	
}
