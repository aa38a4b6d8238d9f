package com.lorvedex.metricscollector.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class DaemonUtil {

	public static int getDaemonVersion() {

		int port = 16116;

		Socket sock = new Socket();
		InetSocketAddress sub = null;
		try {
			sub = new InetSocketAddress(InetAddress.getLocalHost(), port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		boolean connected = false;

		// Attempts to connect with a 1000 ms timeout and leaves the loop on success or failure.
		while (!connected) {
			try {
				// A socket whose connect failed is closed: each attempt needs a new one.
				sock = new Socket();
				sock.connect(sub, 1000);
				connected = sock.isConnected();
			} catch (Exception e) {
				// Not connected, give up
				break;
			}
		}

		if (connected) {
			try {
				DataOutputStream out = new DataOutputStream(sock.getOutputStream());
				DataInputStream in = new DataInputStream(sock.getInputStream());
				// The request is two big-endian ints, 4 then 0x80. The first int of the reply is
				// returned as the version.
				out.writeInt(4);
				out.writeInt(0x80);
				int version = in.readInt();
				sock.close();
				return version;
			} catch (IOException e) {
				// Any I/O failure after connecting yields -1.
				try { sock.close(); } catch (IOException ignored) { }
				return -1;
			}
		} else
			return -1;

	}

}
