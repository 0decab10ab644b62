/*
 * Tests the wave wallpaper engine under Robolectric through the helpers of RunWallpaper: start
 * builds the engine, surface makes an offscreen GL context current on the engine's GL thread,
 * frames draws and reads back pixels, and touch dispatches events. Rain drops are watched as tasks
 * on the main looper, and preferences written with commit are expected to reach the running engine
 * at once. A test must call surface before frames so that a context is current when drawing.
 */
package com.mitanix.androidlwp;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static com.mitanix.androidlwp.RunWallpaper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.mitanix.androidlwp.WallpaperServiceWave.GLEngine;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceWaveTest {
	private static final int IMAGE1 = 0xff1e88e5, IMAGE4 = 0xfffdd835, RED = 0xffff0000, BLUE = 0xff0000ff;
	private final ShadowLooper looper = shadowOf(getMainLooper());
	private final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private GLEngine engine;
	/**
	 * Pixels of the first frame, drawn before any touch or drop; later frames are compared with
	 * it.
	 */
	private int[] flat;

	/** Starts the engine with GL ES 2.0, gives it a surface and draws one frame of still water. */
	private void startDrawing() throws Exception {
		engine = start(true);
		surface(engine);
		flat = frames(engine, 1);
	}

	/** Whether a pixel within 12 pixels of (x, y) differs between the two frames. */
	private static boolean changedNear(int[] before, int[] after, int x, int y) {
		// The window spans 24 pixels each way and is clipped to the surface, so a probe at (width,
		// height) only checks the last 12 rows and columns. Indexing as j * width + i relies on
		// readPixels giving rows top first.
		for (int j = Math.max(0, y - 12); j < Math.min(height, y + 12); j++) {
			for (int i = Math.max(0, x - 12); i < Math.min(width, x + 12); i++) {
				if (before[j * width + i] != after[j * width + i]) {
					return true;
				}
			}
		}
		return false;
	}

	/** Milliseconds until the next rain drop, or -1 when none is scheduled. */
	private long nextDropIn() {
		Duration next = looper.getNextScheduledTaskTime();
		// An empty queue gives a zero time. Any other time is absolute uptime, so the current
		// uptime is subtracted to get the delay.
		return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
	}

	@Test
	public void showsThePictureUprightOverTheWholeSurface() throws Exception {
		startDrawing();
		// With no touch or drop, every pixel of the still frame shows the picture's colour.
		assertTrue(Arrays.stream(flat).allMatch(pixel -> pixel == IMAGE1));

		// A 1x2 picture, red over blue, stretched over the surface must put red in both top
		// corners and blue in both bottom corners.
		engine.setwall = Bitmap.createBitmap(new int[] {RED, BLUE}, 1, 2, Bitmap.Config.ARGB_8888);
		surface(engine);
		int[] frame = frames(engine, 1);
		assertArrayEquals(new int[] {RED, RED, BLUE, BLUE},
				new int[] {frame[0], frame[width - 1], frame[(height - 1) * width], frame[height * width - 1]});
	}

	@Test
	public void withoutGlEs2ItWarnsAndNeverRains() {
		engine = start(false);
		assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
		assertFalse(engine.rendererSet);
		engine.onVisibilityChanged(true);
		// Without a renderer, becoming visible schedules no drop.
		assertEquals(-1, nextDropIn());
	}

	@Test
	public void touchDownAndMoveOnTheSurfaceRippleAroundThePointOnly() throws Exception {
		startDrawing();
		// An up with no down before it, and a down off the left edge, must leave the frame
		// unchanged.
		touch(engine, ACTION_UP, width / 2f, height / 2f);
		touch(engine, ACTION_DOWN, -1, height / 2f);
		assertArrayEquals(flat, frames(engine, 1));

		// The blocking task holds the GL thread, so both touches are queued before either is
		// applied.
		CountDownLatch held = new CountDownLatch(1);
		((GLSurfaceView) field(engine, "glSurfaceView")).queueEvent(new FutureTask<>(() -> {
			held.await();
			return null;
		}));
		touch(engine, ACTION_DOWN, width / 4f, height / 4f);
		touch(engine, ACTION_UP, width, height); // reuses the recycled event while the GL thread is busy
		// Only the quarter point may ripple, so the queued down must have kept its own coordinates
		// after its event was recycled.
		held.countDown();
		int[] frame = frames(engine, 1);
		assertTrue(changedNear(flat, frame, width / 4, height / 4));
		assertFalse(changedNear(flat, frame, width, height));

		touch(engine, ACTION_MOVE, width * 3 / 4f, height * 3 / 4f);
		assertTrue(changedNear(frame, frames(engine, 1), width * 3 / 4, height * 3 / 4));
	}

	@Test
	public void ripplesSpreadAndFade() throws Exception {
		startDrawing();
		touch(engine, ACTION_DOWN, width / 2f, height / 2f);
		// A point 60 pixels away is still unchanged after one frame but has changed after 15 more,
		// showing the ripple spreading; after 300 frames the water is exactly flat again.
		assertFalse(changedNear(flat, frames(engine, 1), width / 2 + 60, height / 2));
		assertTrue(changedNear(flat, frames(engine, 15), width / 2 + 60, height / 2));
		assertArrayEquals(flat, frames(engine, 300));
	}

	@Test
	public void rainFallsAtOnceThenEveryIntervalWhileVisible() throws Exception {
		startDrawing();
		engine.onVisibilityChanged(true);
		assertEquals(5001, nextDropIn());
		assertFalse(Arrays.equals(flat, frames(engine, 1)));

		preferences.edit().putInt("getkttdo", 250).commit();
		// The new interval only counts from the next scheduling, which happens when the pending
		// drop runs.
		looper.runToNextTask();
		assertEquals(2499, nextDropIn());

		// Hiding, disabling rain or destroying the engine each clear the pending drop; re-enabling
		// while visible schedules one again.
		engine.onVisibilityChanged(false);
		assertEquals(-1, nextDropIn());
		engine.onVisibilityChanged(true);
		preferences.edit().putBoolean("rain_enable", false).commit();
		assertEquals(-1, nextDropIn());
		preferences.edit().putBoolean("rain_enable", true).commit();
		assertEquals(2499, nextDropIn());
		engine.onDestroy();
		assertEquals(-1, nextDropIn());

		preferences.edit().putBoolean("rain_enable", false).commit();
		start(true).onVisibilityChanged(true);
		assertEquals(-1, nextDropIn());
	}

	@Test
	public void settingsChangedWhileRunningTakeEffect() throws Exception {
		engine = start(true);
		preferences.edit().putString("imgwakl", "3").commit();
		assertEquals(IMAGE4, engine.setwall.getPixel(0, 0));
		preferences.edit().putString("imgwakl", "8").commit();
		assertNull(engine.setwall);

		preferences.edit().putInt("getktrain", 150).commit();
		// this$0 is the service instance that encloses the inner GLEngine.
		assertEquals(4, ((WallpaperServiceWave) field(engine, "this$0")).ktmuaroi, 0);
	}

	@Test
	public void releasedWaterIgnoresDropsAndFramesUntilRestarted() throws Exception {
		startDrawing();
		// The release runs on the GL thread, where the context is current; after it, touches
		// change nothing until surface is called again.
		onGlThread(engine, () -> {
			openglwave.release();
			return null;
		});
		touch(engine, ACTION_DOWN, width / 2f, height / 2f);
		assertArrayEquals(flat, frames(engine, 1));

		surface(engine);
		touch(engine, ACTION_DOWN, width / 2f, height / 2f);
		assertTrue(changedNear(flat, frames(engine, 1), width / 2, height / 2));
	}
}
