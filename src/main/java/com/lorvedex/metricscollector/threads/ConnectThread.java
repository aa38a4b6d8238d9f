/*
 * Opens a TCP socket to port 16116 on the local host, sends a fixed pair of ints, reads one int
 * back and reports that int to the listener through socketConnected. The listener receives -1 when
 * the local address can't be resolved within five tries or when the exchange fails before the
 * reply is read, and 2 when connect throws a SocketException.
 */
package com.lorvedex.metricscollector.threads;

import android.util.Log;

import com.lorvedex.metricscollector.interfaces.ISocketConnectedListener;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This thread connects to the local agent socket to check whether the service
 * is running and reports the version it answers with to the listener.
 */
public class ConnectThread extends Thread {

	/**
	 * Receives the single result of run; when it is null, run reports nothing.
	 */
	private ISocketConnectedListener mListener;

	/**
	 * Instantiates a new connect thread.
	 */
	public ConnectThread(ISocketConnectedListener listener) {
		this.mListener = listener;
	}

	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		int versionResponse = -1;
		Socket mHelpSocket = new Socket();
		InetSocketAddress remotePortAddress = null;
		int tries = 0;
		// Resolving the local host is tried at most five times; each UnknownHostException is
		// logged and the loop tries again.
		while (remotePortAddress == null && tries < 5) {
			tries++;
			try {
				// local agent port
				remotePortAddress = new InetSocketAddress(InetAddress.getLocalHost(),
						16116);
			} catch (UnknownHostException e3) {
				DebugLog.log(1, "run UnknownHostException: " + e3.getStackTrace().toString());
				e3.printStackTrace();
			}
		}
		if (remotePortAddress == null) {
			if (mListener != null) {
				mListener.socketConnected(versionResponse);
			}
			return;
		}
		boolean connectFailed = false;
		boolean isConnected = false;
		// A SocketException ends the attempts, while any other IOException is printed and connect
		// is tried again on the same socket.
		while (!isConnected && !connectFailed) {
			try {
				mHelpSocket.connect(remotePortAddress);
				isConnected = true;
			} catch (SocketException e2) {
				connectFailed = true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		if (connectFailed) {
			// Close the socket connection.
			try {
				mHelpSocket.close();
			} catch (IOException ex) {
				DebugLog.log(1, "mHelpSocket IOException: " + ex.getStackTrace().toString());
				Log.i("LorveDex", "Closing socket exception");
			} finally {
				if (mListener != null) {
					// The return sits in the finally block, so it runs even when close throws, but
					// only when a listener is set; without one, run falls through to the
					// isConnected check, which is false.
					mListener.socketConnected(2);
					return;
				}
			}

		}

		if (isConnected) {
			try {
				DataOutputStream dataOut = new DataOutputStream(mHelpSocket.getOutputStream());
				DataInputStream dIn = new DataInputStream(mHelpSocket.getInputStream());
	
				// The reply is read after the first pair (4, 0x80) is sent and before the second
				// pair (4, 0x10) is written.
				dataOut.writeInt(4);
				dataOut.writeInt(0x00000080);
	
				// wait for response
				versionResponse = dIn.readInt();
	
				// close
				dataOut.writeInt(4);
				dataOut.writeInt(0x00000010);
	
				mHelpSocket.close();
			} catch (IOException e) {
				DebugLog.log(1, "dataOut writeIn IOException: " + e.getStackTrace().toString());
				try {
					mHelpSocket.close();
				} catch (IOException closeEx) {
					DebugLog.log(1, "mHelpSocket IOException: " + closeEx.getStackTrace().toString());
				}
			} finally {
				// This runs whether or not the exchange threw, so a connected attempt gives a
				// non-null listener exactly one callback.
				if (mListener != null) {
					mListener.socketConnected(versionResponse);
				}
			}
		}
	}
}
