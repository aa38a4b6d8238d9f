package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;
import com.lorvedex.metricscollector.GlobalClass;
import com.lorvedex.metricscollector.interfaces.IRootTaskResult;
import com.lorvedex.metricscollector.utils.CommandCallback;
import com.lorvedex.metricscollector.utils.CommandResult;
import com.lorvedex.metricscollector.utils.ExecShell;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.ShellCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class DaemonExtractorLauncherTask extends AsyncTask<Void, Void,Void> implements CommandCallback{
    
	private static final String DAEMON_ZIP = "daemons.zip";
	private GlobalClass globalVariable;
	private int daemonPid;
	private String sdLauncherPath = "/sdcard/lorvedex/";
	private IRootTaskResult mListener;
	private boolean permissionDenied;
	private boolean mTracPresent;
	private boolean mPermDenied;
	private boolean mDeviceSupported;
	private boolean deviceEnabled;
	private boolean daemonLaunched;
    
	public DaemonExtractorLauncherTask(Context context, IRootTaskResult listener){
		globalVariable = (GlobalClass) context;
		mListener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		boolean daemonCopied = false;
		mDeviceSupported = true;
		daemonPid = ProcessUtils.helperDaemonRunning();
		if(daemonPid != 0){
			killPreviousDaemon(daemonPid);
		}
		String path = getDaemonPath();
		if(extractZip(path)){
			daemonCopied = copyDaemon(path);
			if(daemonCopied){
				boolean daemonPermSet = false;
				daemonPermSet = setPermission();
				daemonLaunched = launchDaemon(daemonPermSet);
			}
		}else{
			mDeviceSupported = false;
		}
		return null;	
	}
	
	
	
	@Override
	protected void onPostExecute(Void result) {
		mListener.result(mTracPresent, mPermDenied, mDeviceSupported);
	}



	private String getDaemonPath(){
		String cpuAbi = Build.CPU_ABI;
		String arch = "none";
		String release = Build.VERSION.RELEASE;
		if(cpuAbi.contains("arm")){
			arch = "arm";
		}else if(cpuAbi.contains("x86")){
			arch = "x86";
		}else if(cpuAbi.contains("mips")){
			arch = "mips";
		}
		String path = "daemon/" + release + "/" + arch;
		return path;
	}
	
	
	private boolean extractZip (String path) {
		boolean fileFound = false;
		File daemonZip = new File(sdLauncherPath, DAEMON_ZIP);

		File newFolder = new File(sdLauncherPath, path);
		newFolder.mkdirs();
		
		File daemonFileToCopy = new File(newFolder, "gbhelperdaemon");
		try {
			ZipInputStream zipIs = new ZipInputStream(new FileInputStream(
					daemonZip));
			ZipEntry ze = null;
			while ((ze = zipIs.getNextEntry()) != null) {
				if (!ze.isDirectory()) {
					String filename = ze.getName();
					if (filename.contains(path)) {
						Log.i("DZIP", "FOUND " + filename);
						FileOutputStream fout = new FileOutputStream(daemonFileToCopy);
						int c = zipIs.read();
						while (c != -1) {
							fout.write(c);
							c = zipIs.read();
						}
						fileFound = true;
						fout.close();
						zipIs.closeEntry();
						break;
					}
					zipIs.closeEntry();
				}
			}
			zipIs.close();
		} catch (ZipException ze) {
			ze.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileFound;
	}
	
	private boolean copyDaemon(String path){
		boolean success = RootTools.copyFile(sdLauncherPath + path + "/gbhelperdaemon", "/data/local/tmp/gbhelperdaemon", true, true);
		if(!success){
			File daemon = new File(sdLauncherPath + path + "/gbhelperdaemon");
			if(daemon.exists()){
				File daemonCopy = new File(globalVariable.getFilesDir(), "gbhelperdaemon");
				try {
					copy(daemon, daemonCopy);
					success = RootTools.copyFile(daemonCopy.getAbsolutePath(), "/data/local/tmp/gbhelperdaemon", true, true);
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		return success;
	}
	
	public void copy(File src, File dst) throws IOException {
	    try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }

	}
	private boolean setPermission(){
		String setPermCmd = "chmod 777 /data/local/tmp/gbhelperdaemon";
		execRootCommand(setPermCmd);
		return true;
	}
	
	private void execRootCommand(String command) {
	    try {	    	
	        ShellCommand shellCommand =
	                new ShellCommand(DaemonExtractorLauncherTask.this, 0, command);
	        Shell.startRootShell().add(shellCommand);      
	        shellCommand.pause();
		}catch(Exception e){
		}
	}
	private void killPreviousDaemon(int pid){
		try {	    	
			ShellCommand shellCommand = new ShellCommand(DaemonExtractorLauncherTask.this, 0, "kill -9 " + String.valueOf(pid));
			Shell.startRootShell().add(shellCommand);      
			shellCommand.pause();
		}catch(Exception e){				
		}
	}
	
	private boolean launchDaemon(boolean permSet){
		int tryCount = 0;
		boolean launched = false;
		while(permSet && !launched && tryCount < 10){ //Try 10 times to launch the daemon
			tryCount++;
			
			String progArray[] = {"su", "--mount-master -c", "/data/local/tmp/gbhelperdaemon"};	//execute in master mounting
    		ExecShell execShellClient = new ExecShell();
    		Process java_root = execShellClient.executeCommandNoWait(progArray);
    		try {
    			Thread.sleep(200);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}   		
    		globalVariable.setProcess(java_root);			
			int pid = ProcessUtils.helperDaemonRunning();
			if(pid > 0){				
				launched = true;
			}
		}
		return launched;
	}

	@Override
	public void commandOutput(int id, String line) {
		if(line.toLowerCase().contains("no such file")){
			mTracPresent = false;
		}else if(line.toLowerCase().contains("denied")){
			mPermDenied = true;
		}			
	}

	@Override
	public void commandCallback(CommandResult result) {
	}	
}
