package com.mitanix.androidlwp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mitanix.androidlwp.WallpaperServiceWave.GLEngine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the wallpaper under Robolectric, with the phone's GL part played here on the engine's own
 * GL thread by an offscreen Mesa context. A touch and a rain drop fall between frames; the last frame
 * goes to target/wallpaper.png. Run it with: mvn -B test -Dtest=RunWallpaper
 */
@RunWith(RobolectricTestRunner.class)
public class RunWallpaper {
	static {
		System.loadLibrary("offscreengl");
	}

	/** Makes a new offscreen GL ES 2.0 context of the given size current on this thread. */
	static native boolean makeCurrent(int width, int height);

	/** The current surface's pixels as ARGB, top row first. */
	static native int[] readPixels(int width, int height);

	static final DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
	static final int width = display.widthPixels, height = display.heightPixels;

	/** Starts the service and creates its engine; es2 reports GL ES 2.0 as the device's. */
	static GLEngine start(boolean es2) {
		WallpaperServiceWave service = Robolectric.setupService(WallpaperServiceWave.class);
		if (es2) {
			ConfigurationInfo info = new ConfigurationInfo();
			info.reqGlEsVersion = 0x20000;
			shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		}
		GLEngine engine = (GLEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	static Object field(GLEngine engine, String name) throws ReflectiveOperationException {
		Field field = GLEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(engine);
	}

	static GLSurfaceView.Renderer renderer(GLEngine engine) throws ReflectiveOperationException {
		return (GLSurfaceView.Renderer) field(engine, "effectwt");
	}

	/** Runs the task on the engine's GL thread, through its event queue, and waits for it. */
	static <T> T onGlThread(GLEngine engine, Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		((GLSurfaceView) field(engine, "glSurfaceView")).queueEvent(future);
		return future.get(60, TimeUnit.SECONDS);
	}

	/** Gives the engine's renderer a new surface of the display's size, as the GL thread does. */
	static void surface(GLEngine engine) throws Exception {
		onGlThread(engine, () -> {
			assertTrue(makeCurrent(width, height));
			renderer(engine).onSurfaceChanged(null, width, height);
			return null;
		});
	}

	/** Draws count frames with the engine's renderer and returns the last one's pixels. */
	static int[] frames(GLEngine engine, int count) throws Exception {
		return onGlThread(engine, () -> {
			for (int i = 0; i < count; i++) {
				renderer(engine).onDrawFrame(null);
			}
			return readPixels(width, height);
		});
	}

	/** Dispatches a touch, then recycles the event as the framework does. */
	static void touch(GLEngine engine, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void run() throws Exception {
		GLEngine engine = start(true);
		engine.onVisibilityChanged(true);
		surface(engine);
		frames(engine, 5);
		touch(engine, MotionEvent.ACTION_DOWN, width / 3f, height / 3f);
		frames(engine, 10);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
		int[] pixels = frames(engine, 5);
		File file = new File("target/wallpaper.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wallpaper frame written to " + file.getAbsolutePath());
	}
}
