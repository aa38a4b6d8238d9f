package com.lorvedex.metricscollector.utils;

/**
 * Mutable holder for a package name, user id and daemon pid; values default to null and 0.
 */
public class ServiceParams {

	String packageName;
	int userID;
	int daemonPid;
	
	public  String      getPackageName(){
		return this.packageName;
	}
	public  void      setPackageName(String name){
		this.packageName = name;
	}
	public  int     getUserID(){
		return this.userID;
	}
	public  void      setUserID(int userID){
		this.userID = userID;
	}
	
	
	public  int      getDaemonPid(){
		return this.daemonPid;
	}
	public  void      setDaemonPid(int Pid){
		this.daemonPid = Pid;
	}
	
	
}
