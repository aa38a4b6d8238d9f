/*
 * Keeps a set of per-dataset time allowances mirrored in the default SharedPreferences as a JSON
 * array under "localUserAllowance". The constructor loads the set once. setUserAllowanceSet
 * replaces it and writes the whole set back. Changes made to the set returned by
 * getUserAllowanceSet are written only when it is passed back through the setter.
 */
package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

public class LocalMinAllowanceManager {

	private Set<LocalUserAllowance> userAllowanceSet;
	private Context ctx;
	
	public LocalMinAllowanceManager(Context ctx){
		this.ctx = ctx;
		// load saved allowances
		userAllowanceSet = loadServers();
	}
	
    public Set<LocalUserAllowance> getUserAllowanceSet() {
		return userAllowanceSet;
	}
    
	public void setUserAllowanceSet(Set<LocalUserAllowance> userAllowanceSet) {
		this.userAllowanceSet = userAllowanceSet;
		saveServers();
	}
    

    private Set<LocalUserAllowance> loadServers() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	// A null string means nothing has been saved yet, which yields an empty set.
    	String jsonString = prefs.getString("localUserAllowance", null);
    	Set<LocalUserAllowance> set = new HashSet<LocalUserAllowance>();
    	if (jsonString != null) {
    		try {
    			JSONArray array = new JSONArray(jsonString);
    			for (int i = 0; i < array.length(); i++) {
    				LocalUserAllowance l = new LocalUserAllowance(array.getJSONObject(i));
    				set.add(l);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	Log.d("LocMinAllowanceManager", "loaded local allowances");
    	return set;
    }

    private void saveServers() {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    	JSONArray array = new JSONArray();
    	Iterator<LocalUserAllowance> i = userAllowanceSet.iterator();
    	while(i.hasNext()) {
    		// Each allowance is serialised through toJsonObject in the HashSet's iteration order,
    		// which carries no meaning.
    		array.put(i.next().toJsonObject());
    	}
    	editor.putString("localUserAllowance", array.toString());
    	// apply writes to disk in the background, while the field above already holds the new set
    	// for readers of this object.
    	editor.apply();
    	Log.d("LocMinAllowanceManager", "saved local allowances");
    }
}
