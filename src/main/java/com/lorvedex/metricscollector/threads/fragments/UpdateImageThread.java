/*
 * Picks one snapshot image by index from the fbsnapshots folder under the given path and decodes
 * it scaled to the view size set beforehand. It then hands the bitmap to the listener when run
 * finishes.
 */
package com.lorvedex.metricscollector.threads.fragments;

import android.graphics.Bitmap;

import com.lorvedex.metricscollector.interfaces.UpdateImageListener;
import com.lorvedex.metricscollector.utils.GenUtils;

import java.io.File;
import java.util.Arrays;

public class UpdateImageThread extends Thread{
	private Bitmap resizedBitmap;		
	private String filePath;
	private UpdateImageListener imgListener;
	private int mWidth, mHeight;
	private int xindex;
	
	public UpdateImageThread(UpdateImageListener listener){
		this.imgListener=listener;
	}
	
	public void setFileName(String fPath){
		this.filePath=fPath;
	}
	
	public void setXindex(int xindex){
		this.xindex=xindex;
	}
	
	//Main thread function
	@Override
    public void run(){
		updateImage();
		// The listener is called even when no file was decoded, and then receives the field's
		// current value, which is null if nothing was ever decoded.
		this.imgListener.bitmapUpdated(this.resizedBitmap);
    }
	
	private void updateImage(){
		int x_index=this.xindex;
		String fBaseName=this.filePath+"/fbsnapshots/";
		File dirPath=new File(fBaseName);
		if (dirPath.exists()){
			String[] files = dirPath.list();
			// Names sort as strings, so "10" comes before "9"; the index refers to this order.
			Arrays.sort(files);
			if (files.length>0){
				// An index past the end picks the last file; e.g. index 7 with five files loads
				// files[4].
				if (x_index>=files.length)
					x_index = files.length-1;
				// Width and height are 0 unless setImViewDimensions was called before start.
				this.resizedBitmap=GenUtils.decodeSampledBitmapFromPath(fBaseName+files[x_index], mWidth, mHeight);
			}
		}
	}
	
	public void setImViewDimensions(int width, int height){
    	this.mWidth=width;
    	this.mHeight=height;
    }
}
