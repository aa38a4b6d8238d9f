/*
 * A dataset name and the seconds spent on it, converted to and from JSON with the keys
 * "userDataset" and "secondsSpent". Two allowances are compared by dataset name alone.
 */
package com.lorvedex.metricscollector.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalUserAllowance {
	public String userDataset;
	public long secondsSpent;
	
	public LocalUserAllowance(){
		
	}
	
	/**
	 * Throws JSONException if either key is missing or cannot be converted, which the manager's
	 * load treats as a failure.
	 */
	public LocalUserAllowance(JSONObject jsonObject) throws JSONException{
		userDataset = jsonObject.getString("userDataset");
		secondsSpent = jsonObject.getLong("secondsSpent");
	}
	
	public JSONObject toJsonObject(){		
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("userDataset", userDataset);
			obj.put("secondsSpent", secondsSpent);
		} catch (JSONException e) {			
			e.printStackTrace();
		} 
		
		// Returns null if building the object threw.
		return obj;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only the dataset name counts, so records with different secondsSpent are equal; an
		// argument whose name is null equals nothing.
		if (o == null || !(o instanceof LocalUserAllowance)
				|| ((LocalUserAllowance) o).userDataset == null)
			return false;

		return ((LocalUserAllowance) o).userDataset.equals(this.userDataset);
	}
}
