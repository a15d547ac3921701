package com.fennolia.slimmer;

import android.graphics.Bitmap;

/**
 * A static field, so one photo is shared by the whole process; set it before the activity starts.
 */
public class Utils {

	// The photo that the screen before SmallFaceActivity hands in.
	public static Bitmap realBitmap;

}
