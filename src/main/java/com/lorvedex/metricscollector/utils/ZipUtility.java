package com.lorvedex.metricscollector.utils;

import android.os.Environment;

import com.lorvedex.metricscollector.interfaces.IZippingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
    
	private ArrayList<String> folderZipped;
	private static FilenameFilter folderSentFilter;
	
	private boolean notIncludeSnapshots = false;
	
	public void setNotIncludeSnapshot(boolean state){
		this.notIncludeSnapshots = state;
	}
	
	static{
		folderSentFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				// A folder holding any file named with one of these prefixes has already been
				// handed off, so zip and totDirSize skip it.
				return filename.startsWith("SENT") || filename.startsWith("SENDING") || filename.startsWith("FAILED");
			}
		};
	}
	/**
	 * This function is used to zip folder sessions
	 * @param source
	 * @param outputFile
	 * @param zippingListener notified of the bytes written
	 * @return ArrayList with all the folders zipped 
	 * @throws IOException
	 */
    public ArrayList<String> zipDirectory(File source, File outputFile, IZippingListener zippingListener) throws IOException {

        // Entry names are relative to source. Returns null instead of the list when zip reports a
        // failed file copy.
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(
                outputFile));

        folderZipped = new ArrayList<String>();
        
        try {
        //if there is an error it will return null
        if(!zip(source, source, zipOut, zippingListener)){
        	folderZipped = null;
        }
        } finally {
         zipOut.close();
        }
        
        return folderZipped;
    }
    
	private boolean zip(File directory, File base, ZipOutputStream zipOut, IZippingListener zippingListener) {

		boolean thereareFilesToSend = false;
		// directory must be a readable directory; listFiles returns null otherwise and the loop
		// throws.
		for (File file : directory.listFiles()) {
			
			if (file.isDirectory())	{
				// fbsnapshots folders are skipped only when notIncludeSnapshots is set.
				if (!notIncludeSnapshots || !file.getName().startsWith("fbsnapshots")) {
					if (file.list(folderSentFilter).length == 0) {
						if (!zip(file, base, zipOut, zippingListener)) {
							return false;
						}
					}
				}
			} else {
				if (!file.getName().startsWith("NOT_SENT")) {

					FileInputStream bis = null;
					try {
						bis = new FileInputStream(file);

						// Strips the base path and its separator: base /d and file
						// /d/pkg/run/log.txt give the entry pkg/run/log.txt.
						zipOut.putNextEntry(new ZipEntry(file.getPath().substring(base.getPath().length() + 1)));

						int bytesRead = 0;
						byte[] buffer = new byte[8192];

						while ((bytesRead = bis.read(buffer)) != -1) {
							zipOut.write(buffer, 0, bytesRead);
							// The listener receives each chunk's byte count, not a running total.
							zippingListener.updateZipBar(bytesRead);
						}

						bis.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					} finally {
						if (bis != null) {
							try {
								bis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				} else {
					// A NOT_SENT marker is never archived; its folder is recorded and the marker
					// renamed to SENDING, which makes folderSentFilter exclude the folder next
					// time.
					folderZipped.add(file.getParent());
					try {
						// Rename file NOT_SENT with SENDING
						File newFile = new File(file.getParent(), "SENDING");
						file.renameTo(newFile);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					thereareFilesToSend = true;
				}
			}
		}

		/**
		 * If there are no files to send (NOT_SENT) then we want to send anyway files into a folder, for packages
		 * only in case it has no sub folders into it, except screenshot folder.
		 */
         if (!thereareFilesToSend && !isContainingFolderExceptScreenshots(directory) && 
         		 !directory.getName().startsWith("fbsnapshots") && !isDataRootFolderOrPackageFolder(directory)) {
 			// A folder with no NOT_SENT marker is still recorded and marked with an empty SENDING
 			// file when it has no subfolders besides snapshots and sits below package level.
 			folderZipped.add(directory.getAbsolutePath());
 			try {
 				File sending = new File(directory.getAbsolutePath(),"SENDING");
 				sending.createNewFile();
 			} catch (NullPointerException e) {
 				e.printStackTrace();
 			} catch (IOException e) {
				e.printStackTrace();
			}
 		}
		
		return true;
	}
	
	/**
	 * Return true if in a given folder there is at least one more folder excluding fbsnapshots folder
	 * @param folderToCheck
	 * @return
	 */
	public static boolean isContainingFolderExceptScreenshots(File folderToCheck) {
		for (File subFolder : folderToCheck.listFiles()) {
			if (subFolder.isDirectory() && !subFolder.getName().startsWith("fbsnapshots")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Return true if we are in data root folder, or in package folder
	 * @param folderToCheck
	 * @return
	 */
	public static boolean isDataRootFolderOrPackageFolder(File folderToCheck) {
		// Matches the data root itself or any direct child of it.
		File dataRootFolder = new File(Environment.getExternalStorageDirectory() + "/lorvedex/community_data/");
		if (folderToCheck.getAbsolutePath().equals(dataRootFolder.getAbsolutePath()) || folderToCheck.getParentFile().getAbsolutePath().equals(dataRootFolder.getAbsolutePath())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Return the size of a given directory in bytes excluding fbsnapshots and zipped folders, also not considering any other folder that should be excluded
	 * @param dir
	 * @return
	 */
	public static final int totDirSize(File dir) {
		// Sizes add up in an int. Unlike zip, NOT_SENT files are counted and zipped folders are
		// skipped.
		int size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
		    for (File file : files) {
		        if (file.isDirectory()) {
		        	if(!file.getName().startsWith("fbsnapshots") && !file.getName().startsWith("zipped")) {
			        	if (file.list(folderSentFilter).length == 0) {
			        		size += totDirSize(file);
			        	}
		        	}
		        } else {
		            size += file.length();
		        } 
		    }
		}
		
		return size;
	}
	
	  public final void unzip(File zipFilePath, File destinationDirectoryPath) throws IOException {
		    ZipFile zipFile;
		    zipFile = new ZipFile(zipFilePath);
		    Enumeration<? extends ZipEntry> entries = zipFile.entries();
		    String destinationCanonicalPath = destinationDirectoryPath.getCanonicalPath();
		    while (entries.hasMoreElements()) {
		      ZipEntry entry = entries.nextElement();
		      File entryDestination = new File(destinationDirectoryPath, entry.getName());
		      String entryCanonicalPath = entryDestination.getCanonicalPath();
		      // Rejects entries whose canonical path leaves the destination. Appending the
		      // separator stops a sibling like /dest2 from passing the prefix test for /dest.
		      if (!entryCanonicalPath.equals(destinationCanonicalPath)
		              && !entryCanonicalPath.startsWith(destinationCanonicalPath + File.separator)) {
		        zipFile.close();
		        throw new IOException("Zip entry is outside of the destination directory: " + entry.getName());
		      }
		      if (entry.isDirectory() && !entryDestination.exists()) {
		        entryDestination.mkdirs();
		      } else {
		        // Create parent paths if non existent
		        if (!entryDestination.getParentFile().exists()) {
		          entryDestination.getParentFile().mkdirs();
		        }
		        // Copy file
		        InputStream in = zipFile.getInputStream(entry);
		        // An entry that resolves to an existing directory is not written.
		        if (!entryDestination.isDirectory()) {
		          BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryDestination));

		          int len;
		          byte[] buffer = new byte[8192];
		          while (-1 != (len = in.read(buffer)))
		            out.write(buffer, 0, len);
		          in.close();
		          out.close();
		        }
		      }
		    }
		    zipFile.close();
		  }
}
