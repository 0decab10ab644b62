/*
 * Static bridge to the native waterwave library; the renderer calls init, render and addDrop on
 * the GL thread.
 */
package com.mitanix.androidlwp;

import android.graphics.Bitmap;

public class openglwave {
	public native static void init(Bitmap bitmap,float cellSize, float speed, int widthDM, int heightDM);
	public native static void render();
	public native static void addDrop(float x, float y);
	public native static void release();
	static {
		System.loadLibrary("waterwave");
	}
}
