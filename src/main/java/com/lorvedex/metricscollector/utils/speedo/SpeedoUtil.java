/*
 * Static helpers for the gauge: an HSV-to-colour conversion with a fixed alpha, used for the
 * speedo tint; a circular crop of a bitmap; and two mappings from a number to a localised rating
 * word. None of them keeps state.
 */
package com.lorvedex.metricscollector.utils.speedo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;

import com.lorvedex.metricscollector.R;

public class SpeedoUtil {
    /**
     * h must lie below 1: i picks one of six sectors and f is the position inside it; h = 1 gives
     * i = 6 and the exception. E.g. h 0.16 gives i 0, f 0.96, and RGB (v, t, p); Speedo's largest
     * hue, 0.32, falls in sector 1.
     */
    public static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6);
        float f = (h * 6) - i;
        float p = (v * (1 - s));
        float q = (v * (1 - (f * s)));
        float t = (v * (1 - (1 - f) * s));
        switch (i) {
            case 0:
                return rgbToInt(v, t, p);
            case 1:
                return rgbToInt(q, v, p);
            case 2:
                return rgbToInt(p, v, t);
            case 3:
                return rgbToInt(p, q, v);
            case 4:
                return rgbToInt(t, p, v);
            case 5:
                return rgbToInt(v, p, q);
            default:
                throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + h + ", " + s + ", "+ v);
        }
    }
    
    public static int rgbToInt(float r, float g, float b){
    	// Alpha 130 of 255 leaves the tint partly transparent; channels scale by 256, clamped so
    	// 1.0 becomes 255.
    	final int alpha = 130; 
    	return Color.argb(alpha, Math.min(255, (int)(r*256)), Math.min(255, (int)(g*256)), Math.min(255, (int)(b*256)));
    }
    
	/**
	 * Scales the source to 200 by 200 and clips it to a circle of radius 100; the rest of the new
	 * ARGB_8888 bitmap stays transparent.
	 */
	public static Bitmap getRoundedShape(Bitmap bm) {
		int targetWidth = 200;
		int targetHeight = 200;
		    Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, 
		                        targetHeight,Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(targetBitmap);
		    Path path = new Path();
		    path.addCircle(((float) targetWidth - 1) / 2,
		        ((float) targetHeight - 1) / 2,
		        (Math.min(((float) targetWidth), 
		        ((float) targetHeight)) / 2),
		        Path.Direction.CCW);

		    canvas.clipPath(path);
		    Bitmap sourceBitmap = bm;
		    canvas.drawBitmap(sourceBitmap, 
		    	new Rect(0, 0, sourceBitmap.getWidth(),
		    	sourceBitmap.getHeight()), 
		    	new Rect(0, 0, targetWidth, 
		    	targetHeight), null);
		    return targetBitmap;   
	}

	/**
	 * Lower drain is better: 20 or less is outstanding, and e.g. 30 is good.
	 */
	public static String getRatingWordForDrain(double percentageAwarded, Resources r){
		if (percentageAwarded<=20)
			return r.getString(R.string.outstanding);
		if (percentageAwarded<=25)
			return r.getString(R.string.excellent);
		if (percentageAwarded<=33)
			return r.getString(R.string.good);
		if (percentageAwarded<=40)
			return r.getString(R.string.belowav);
		return r.getString(R.string.poor);
	}
	
	/**
	 * Higher deviation percentage is better here: e.g. 55 is good and over 80 is outstanding.
	 */
	public static String getRatingWordForDev(double percentageAwarded, Resources r){

		if (percentageAwarded<=20)
			return r.getString(R.string.poor);
		if (percentageAwarded<=40)
			return r.getString(R.string.belowav);
		if (percentageAwarded<=60)
			return r.getString(R.string.good);
		if (percentageAwarded<=80)
			return r.getString(R.string.excellent);
		
		return r.getString(R.string.outstanding);
	}
}
