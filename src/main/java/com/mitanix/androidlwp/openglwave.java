package com.mitanix.androidlwp;

import android.graphics.Bitmap;

/**
 * Native methods are in the waterwave library, loaded once when this class is first initialized.
 */
public class openglwave {
	public native static void callfuctionone(Bitmap bitmap,float cellSize, float speed, int widthDM, int heightDM);
	public native static void callfunctiontwo();
	public native static void callfunctionthree(float a, float b);
	public native static void callfunctionfour();
	static {
		System.loadLibrary("waterwave");
	}
}
