/*
 * Holds the details of one recording and converts them to and from a JSON object with matching key
 * names, with the device fields nested under "device". The JSON constructor uses the throwing
 * getters, so a missing or mistyped key raises JSONException. Both toJsonObject methods print JSON
 * errors instead of throwing, returning whatever object was built. Equality depends on the email
 * alone.
 */
package com.lorvedex.metricscollector.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingDetails {
	public String email;
	public String token;
	public Long timeRecorded;
	public Device device;
	public String packageName;
	
	public RecordingDetails(JSONObject json) throws JSONException {
		this.email = json.getString("email");
		this.token = json.getString("token");
		this.timeRecorded = json.getLong("timeRecorded");
		this.device = new Device();
		JSONObject deviceObj = json.getJSONObject("device");
		this.device.fingerPrint = deviceObj.getString("fingerPrint");
		this.device.serialNo = deviceObj.getString("serialNo");
		this.packageName = json.getString("packageName");

	}
	
	public RecordingDetails(String email, String token, String packageName, long timeRecorded, 
							String fingerPrint, String serialNo) {
		this.email = email;
		this.timeRecorded = Long.valueOf(timeRecorded);
		this.device = new Device(fingerPrint, serialNo);
		this.token = token;
		this.packageName = packageName;
	}
	
	public static class Device {
		public String fingerPrint;
		public String serialNo;
		
		public Device(){}
		
		public Device(String fingerPrint, String serialNo) {
			this.fingerPrint = fingerPrint;
			this.serialNo = serialNo;
		}

		public JSONObject toJsonObject() {
			JSONObject outter = null;
			try {
				outter = new JSONObject();
				outter.put("fingerPrint", fingerPrint);
				outter.put("serialNo", serialNo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return outter;
		}
	}
	
	public JSONObject toJsonObject() {
		JSONObject outter = null;
		try {
			outter = new JSONObject();
			outter.put("email", email);
			outter.put("token", token);
			outter.put("timeRecorded", timeRecorded);
			outter.put("device", device.toJsonObject());
			outter.put("packageName", packageName);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return outter;
	}

	/**
	 * Equal only when the argument is a RecordingDetails whose email is non-null and equals this
	 * one's, so an argument with a null email never matches.
	 */
	@Override
	public boolean equals(final Object obj) {
        boolean result;

        if ((obj != null) && (obj instanceof RecordingDetails)) {
            final RecordingDetails recordingDetails = (RecordingDetails) obj;
            if (recordingDetails.email != null) {
                result = recordingDetails.email.equals(this.email);
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

	/**
	 * Both constructors create device, so these setters work unless the public device field is
	 * later set to null.
	 */
	public void setDeviceFingerprint(String fingerPrint) {
		this.device.fingerPrint = fingerPrint;
	}
	
	public void setSerialNo(String serialNo) {
		this.device.serialNo = serialNo;
	}
}
