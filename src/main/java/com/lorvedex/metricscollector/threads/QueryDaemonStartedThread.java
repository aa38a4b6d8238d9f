/*
 * Checks whether the local daemon is listening on port 16116 and reports the result to the
 * listener: 0 if no connection is made within 1000 ms, otherwise the int the daemon sends back.
 * The exchange writes the pair (4, 2048), reads one int, writes (4, 16), then closes the socket.
 */
package com.lorvedex.metricscollector.threads;

import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IDaemonRunningListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class QueryDaemonStartedThread extends Thread {
	
	private static final String TAG = "QueryDaemonStarted";
	
	private IDaemonRunningListener mListener;
	
	public QueryDaemonStartedThread(IDaemonRunningListener listener){
		mListener = listener;
	}
	
	public void run(){
		Thread.currentThread().setName(this.getClass().getSimpleName());
		
		Socket sock = new Socket();
		boolean connected = false;
		InetSocketAddress socketToConnect = null;
		
		try {
			// If the local host cannot be resolved, the address stays null; connect then throws
			// IllegalArgumentException, which is caught below, so the result is 0.
			socketToConnect = new InetSocketAddress(InetAddress.getLocalHost(), 16116);
		} catch (UnknownHostException e1) {
		}
		int daemonVersion = 0;
		try {
			sock.connect(socketToConnect, 1000);
			connected = sock.isConnected();
		} 
		catch (SocketException e) {
			Log.d(TAG, "Daemon connection exception");
		}
		catch (IOException e) {
			Log.d(TAG, "Daemon connection exception");
		}
		catch (IllegalArgumentException e) {
			Log.d(TAG, "Daemon connection exception");
		}
		if(connected == false)
		{
			mListener.daemonRunning(0);
			try {
				sock.close();
			} catch (IOException e) {
				Log.d(TAG, "Daemon connection exception");
			}
			return;
		}
		
		DataOutputStream socketWriter;
		DataInputStream socketReader;
		try {
			socketWriter = new DataOutputStream(sock.getOutputStream());
			socketReader = new DataInputStream(sock.getInputStream());
			// Each pair is two big-endian ints from DataOutputStream; the daemon's single int
			// reply to the first pair is taken as its version.
			socketWriter.writeInt(4); //messageType
			socketWriter.writeInt(2048);
			daemonVersion = socketReader.readInt();
			socketWriter.writeInt(4); //messageType
			socketWriter.writeInt(16);
			sock.close();
		} catch (IOException e) {
			Log.d(TAG, "Daemon connection exception");
			try {
				sock.close();
			} catch (IOException e2) {
			}
		}
		
		if(mListener != null)
		{
			mListener.daemonRunning(daemonVersion);
		}
	}
	
}
