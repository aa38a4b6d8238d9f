package com.lorvedex.metricscollector.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.lorvedex.config.SessionReport;
import com.lorvedex.errors.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for session folders on external storage. A session folder holds exactly one
 * DiscoveryMessage file and at most one state flag file: SENT, SENDING, RECORDING, FAILED or
 * NOT_SENT.
 */
public class FileUtil {
	
   /**
    * A FileFilter that excludes .nomedia entries
    */
   public static final FilenameFilter hideNoMediaFolder =  new FilenameFilter() {
       public boolean accept(File dir, String name) {
    	  // Any name starting with ".nomedia" is hidden, not just the exact marker file.
    	  if(name.startsWith(".nomedia"))
    		 return false;
          return true;
       }
   };
	
   /**
    * A FileFilter that detects files with NOT_SENT flag in name
    */
   public static final FilenameFilter folderNotSentFilter =  new FilenameFilter() {
       public boolean accept(File dir, String name) {
          return name.startsWith("NOT_SENT");
       }
   };

   /**
    * A FileFilter that allows only non-empty Discovery messages to be returned
    */
   public static final FilenameFilter discoveryMessageFilter =  new FilenameFilter() {
       public boolean accept(File dir, String name) {
    	  if(name.startsWith("DiscoveryMessage")){
    		  File toZip = new File(dir + "/" + name);
        	  // Zero-length files are rejected; File.length() also returns 0 for a file that does
        	  // not exist.
        	  if(toZip.length() == 0){
        		  return false;
        	  }else{
        		  return true;
        	  }
    	  }else{
	          return false;
    	  }
       }
   };
   
   /**
    * A FileFilter that allows only non-empty app icons to be returned
    */
   public static final FilenameFilter appIconFilter =  new FilenameFilter() {
       public boolean accept(File dir, String name) {
    	  // Prefix match, so a name such as "appicon.png.bak" is accepted too.
    	  if(name.startsWith("appicon.png")){
    		  File toZip = new File(dir + "/" + name);
        	  if(toZip.length() == 0){
        		  return false;
        	  }else{
        		  return true;
        	  }
    	  }else{
	          return false;
    	  }
       }
   };

   /**
    * A FileFilter that detects Summary files
    */
   private static FilenameFilter SummaryFileFilter = new FilenameFilter()	{
		public boolean accept(File dir, String filename) {
			return filename.startsWith("SummaryMessage");
		}
   };
   
   /**
    * A FileFilter that detects Discover files
    */
   private static FilenameFilter DiscoverFileFilter = new FilenameFilter()	{
		public boolean accept(File dir, String filename) {
			return filename.startsWith("DiscoveryMessage");
		}
   };
   
   /**
    * A FileFilter that detects files with RECORDING flag in name
    */
   private static FilenameFilter FlagIsRecordingFilter = new FilenameFilter()	{
		public boolean accept(File dir, String filename) {
			return filename.startsWith("RECORDING");
		}
   };
   
   /**
    * A FileFilter that detects files with SENDING flag in name
    */
   private static FilenameFilter folderSending = new FilenameFilter()	{
		public boolean accept(File dir, String filename) {
			return filename.startsWith("SENDING");
		}
   };
   
   /**
    * A FileFilter that detects files with RECORDING flag in name
    */
   private static FilenameFilter folderRecording = new FilenameFilter()	{
		public boolean accept(File dir, String filename) {
			return filename.startsWith("RECORDING");
		}
   }; 
   
   /**
    * A FileFilter that detects files with SENT flag in name
    */
   private static FilenameFilter folderSentFilter = new FilenameFilter()	{
		public boolean accept(File dir, String filename) {
			return filename.startsWith("SENT");
		}
   };
   
   /**
    * A FileFilter that detects files with FAILED flag in name
    */
   private static FilenameFilter folderFailedFilter = new FilenameFilter()	{
		public boolean accept(File dir, String filename) {
			return filename.startsWith("FAILED");
		} 
   };

	public static final Drawable getIconForApp(String path){
		return Drawable.createFromPath(path);
	}
	
	public static final boolean copyIconFromDash(String packageName, File root){
		String from = "/sdcard/lorvedex/dashboard/" + packageName + "/appicon.png";
		
		InputStream in = null;
		OutputStream out = null;
		try {
			in  = new FileInputStream(new File(from));
		    out = new FileOutputStream(root + "/appicon.png");
		    copyFile(in, out);
		    in.close();
		    out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try { if(in != null) in.close(); } catch (IOException e) { }
			try { if(out != null) out.close(); } catch (IOException e) { }
		}
		return true;
	}
	
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
	    int read;
	    // Only the bytes actually read are written, since the last read may fill part of the
	    // buffer.
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	public static final File getLogDir(String packageName){
        File sdRoot = Environment.getExternalStorageDirectory();
        // Result is <external storage>/lorvedex/community_data/<packageName>, with no trailing
        // separator.
        String logDirPath = sdRoot.getAbsolutePath() + "/lorvedex/community_data/";
        logDirPath += packageName;
        return new File(logDirPath);
	}
	
	public static boolean hideFolderAsMedia(String folderPath) {
		// The name is appended without a separator, so folderPath must end with "/"; "/a/b" would
		// create "/a/b.nomedia" beside the folder. Returns true only when this call created the
		// marker.
		File nomediaFile = new File(folderPath + ".nomedia");
		if(!nomediaFile.exists()) {
			try {
				nomediaFile.createNewFile();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} 
		}
		return false;
	}

	public static void drawableToBitmap(final File appDir, final Drawable drawable) {
		// Each side is capped independently and the drawable is stretched to fit. For example, a
		// 512x128 icon becomes a 256x128 bitmap, so aspect ratio is not kept.
		final int maxSize=256;  // = the max for both the width and the height
	    final Bitmap bitmap = Bitmap.createBitmap(
	            drawable.getIntrinsicWidth() > maxSize ? maxSize : drawable.getIntrinsicWidth(),
	            drawable.getIntrinsicHeight() > maxSize ? maxSize : drawable.getIntrinsicHeight(),
	            Bitmap.Config.ARGB_8888);
	    final Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	    try{
    		FileOutputStream fos = new FileOutputStream(appDir + "/appicon.png");
    		// PNG is lossless, so the quality value 90 has no effect.
    		bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
    		fos.close();
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
	}

	public static void deleteFolder(String pathToFolder){
		// Path passed as a single argument so spaces cannot split it
		String[] removeCommand = {"rm", "-r", pathToFolder};
		try {
			// Blocks until rm exits.
			Runtime.getRuntime().exec(removeCommand).waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// recursive remove dir
	public static void deleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory == null)
			return;
	    // File.delete fails on a non-empty directory, so the contents go before the directory
	    // itself. A null argument is ignored.
	    if (fileOrDirectory.isDirectory()) {
	    	File[] files = fileOrDirectory.listFiles();
	    	if(files != null){
	    		for(File file : files) {
	    			deleteRecursive(file);
	    		}
	    	}
	    }
	    fileOrDirectory.delete();
	}
	
	/**
	 * Finds incomplete sessions below the given folder and marks them as NOT_SENT,
	 * writing a missing summary first.
	 * @param rootDirectory root folder
	 */
	public static void fixIncompleteSessions(File rootDirectory){
		File[] files = rootDirectory.listFiles();
		if(files == null)
			return;
		//Go through folders
		for(int i = 0; i < files.length; i++){
			//Skip plain files and snapshot/zip folders
			if(!files[i].isDirectory() 
	  		|| files[i].getName().startsWith("fbsnapshots")
	  		|| files[i].getName().startsWith("zipped"))
				continue;
			
			String[] discoverFiles = files[i].list(DiscoverFileFilter);

			//Check if discovery file exists
			if(discoverFiles == null || discoverFiles.length != 1){
				fixIncompleteSessions(files[i]);
				continue;
			}
			
			//Look for RECORDING files
			String[] recordingFlag = files[i].list(FlagIsRecordingFilter);
			
			//fix RECORDING flag
			if(recordingFlag != null && recordingFlag.length == 1) {
				// A second call for the same folder below does nothing: NOT_SENT already exists,
				// so createNewFile leaves it as it is.
				changeFlagToNotSent(files[i]);
			}
				
			//Look for summary file
			String[] summaryFiles = files[i].list(SummaryFileFilter);
			//If there is no summary file, write it
			if(summaryFiles != null && summaryFiles.length == 0){
				try{
					SessionReport report = new SessionReport(files[i].getPath(), AppConstants.PlatformType.ANDROID_APP);
					report.writeSummary();
				}catch (SessionReport.SessionException e){
					Log.e("LorveDex", e.getMessage());
				}catch (IOException e){
	  				System.err.println("Caught IOException: " +  e.getMessage());
	  			}
				
				changeFlagToNotSent(files[i]);
			}
		}
	}
	
	public static void fixSessionStuckInSending(File rootDirectory){
		File[] files = rootDirectory.listFiles();
		if(files == null)
			return;
		
		//Go through folders
		for(int i = 0; i < files.length; i++){
			//Skip plain files and snapshot/zip folders
			if(!files[i].isDirectory() 
   			|| files[i].getName().startsWith("fbsnapshots")
   			|| files[i].getName().startsWith("zipped"))
				continue;
			
			String[] discoverFiles = files[i].list(DiscoverFileFilter);

			//Check if discovery file exists
			if(discoverFiles == null || discoverFiles.length != 1){
				fixSessionStuckInSending(files[i]);
				continue;
			}
			
			//Look for SENDING flag files
			String[] recordingFlag = files[i].list(folderSending);
			
			//Fix SENDING flag
			if(recordingFlag != null && recordingFlag.length == 1) {
				changeFlagToNotSent(files[i]);
			}
		}
	}
	
	/**
	 * Deletes sessions below the given folder that are flagged as SENT
	 * @param rootDirectory root folder
	 */
	public static void deleteSyncedSessions(File rootDirectory){
		File[] files = rootDirectory.listFiles();
		if(files == null)
			return;
		
		//Go through folders
		for(int i = 0; i < files.length; i++){
			//Skip plain files and snapshot/zip folders
			if(!files[i].isDirectory() 
   			|| files[i].getName().startsWith("fbsnapshots")
   			|| files[i].getName().startsWith("zipped"))
				continue;
			
			String[] sentFlag = files[i].list(folderSentFilter);
			//Delete sessions flagged as SENT
			if(sentFlag != null && sentFlag.length == 1) {
				deleteDirectory(files[i]);
			}else{
				deleteSyncedSessions(files[i]);
			}
		}
	}
		
	private static boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      if (files == null) {	 
	    	  return true;
	      }
	      // Children are removed first, so the final path.delete() sees an empty directory. The
	      // return value reflects only that last delete.
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	        	 deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return( path.delete() );
	  }
	
	
	/**
	 * Flags are checked in the order SENT, SENDING, RECORDING, FAILED, and only the first one
	 * present exactly once is renamed. A folder with none of them gets a new empty NOT_SENT file.
	 */
	private static void changeFlagToNotSent(File folderToFix) {
		//Check SENT flag
		if(folderToFix.listFiles(folderSentFilter).length == 1) {
			//Changes SENT flag
			File oldFlag = new File(folderToFix,"SENT");
			markSessionAsNotSent(folderToFix, oldFlag);
		}else if(folderToFix.listFiles(folderSending).length == 1) {
			//Changes SENDING flag
			File oldFlag = new File(folderToFix,"SENDING");
			markSessionAsNotSent(folderToFix, oldFlag);
		}else if(folderToFix.listFiles(folderRecording).length == 1) {
			//Changes RECORDING flag
			File oldFlag = new File(folderToFix,"RECORDING");
			markSessionAsNotSent(folderToFix, oldFlag);
		}else if(folderToFix.listFiles(folderFailedFilter).length == 1) {
			//Changes FAILED flag
			File oldFlag = new File(folderToFix,"FAILED");
			markSessionAsNotSent(folderToFix, oldFlag);
		}else {
			//No flag -> NOT_SENT
			File notSent = new File(folderToFix, "NOT_SENT");
			try {
				notSent.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
   		}
	}
	
	private static void markSessionAsNotSent(File containerPath, File currentFlag){
		File notSent = new File(containerPath,"NOT_SENT");
		// If the flag file is absent, nothing is renamed or created.
		if(currentFlag.exists()){
			currentFlag.renameTo(notSent);
		}
	}
	
}
