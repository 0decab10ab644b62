/*
 * Runs a live wallpaper that draws a water ripple effect through a GLSurfaceView bound to the
 * wallpaper's own surface, with the drawing done by native openglwave calls. At creation, and
 * again through the preference listener, it reads four settings: the background image index, the
 * drop size, the rain speed and whether rain is on. While the wallpaper is visible and rain is on,
 * a Handler runnable keeps rescheduling itself and adds a drop at a random screen point every
 * rainInterval ms. Touches add a drop where the finger is. Drops go to the GL thread through
 * queueEvent. When the surface changes, the renderer rotates the chosen bitmap and initializes the
 * native state, and each frame is capped near 45 fps.
 */
package com.mitanix.androidlwp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WallpaperServiceWave extends WallpaperService {
	/**
	 * Frames counted since fpsStartTime; logFrameRate resets it to zero about once per second.
	 */
	private int frameCount;
	/**
	 * Drop size set by Loadkt as slider value / 50 + 1, so the default slider value of 100 gives
	 * 3.
	 */
	public float ktmuaroi;
	private Context context = this;

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	public class GLEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private static final String TAG = "GLEngine";
		public static final int ID_SOUND_UP = 0;
		private final Handler mHandler = new Handler();
		private int tdktkhim;
		private long rainSpeed;
		public boolean mVisible;
		/**
		 * Delay in ms between automatic drops, derived from rainSpeed by setRainSpeed.
		 */
		private long rainInterval;
		private WaterRenderer effectwt;
		private int width;
		private int height;
		private Random rand;
		private WallpaperGLSurfaceView glSurfaceView;
		public String imgwall;
		public String fps;
		public String rainsizeflag;
		public String rainsppedflag;
		private long fpsStartTime;
		private long lastFrameTime;

		public float sizerain;
		public Bitmap setwall;
		/**
		 * True only after the ES 2.0 check passed and setRenderer ran; visibility and preference
		 * handling skip all GL work while it is false.
		 */
		public boolean rendererSet;
		public Boolean rainEnabled;

		public GLEngine() {
		}

		@SuppressLint("NewApi")
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
// ta lay do phan giai man hinh
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Screen size bounds the random drop positions until onSurfaceChanged replaces it.
			width = metrics.widthPixels;
			height = metrics.heightPixels;

			rand = new Random();

			// Lấy ra giá trị hiện tại được lưu trong shareference
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WallpaperServiceWave.this);
			preferences.registerOnSharedPreferenceChangeListener(this);

			// Read image choice from shared preferences
			// thong qua key va lay gia trị ve de xem no mac dinh là gia trị gí
			imgwall = preferences.getString("imgwakl", "0");
			// *********************************
			// set anh tu phan Settings
			upwallpaperos(imgwall);
			// *********************************

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WallpaperServiceWave.this);

			// Integer division: the default 100 gives 2, and any value below 50 gives 0.
			tdktkhim = sharedPreferences.getInt("getktrain", 100) / 50;
			Loadkt(tdktkhim);

			rainSpeed = PreferenceManager.getDefaultSharedPreferences(WallpaperServiceWave.this).getInt("getkttdo", 100);
			setRainSpeed(rainSpeed);

			rainEnabled = preferences.getBoolean("rain_enable", true);
			// ta khoi tao 1 bien trong android GLSurfaceView
			glSurfaceView = new WallpaperGLSurfaceView(WallpaperServiceWave.this);
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// 0x20000 is OpenGL ES 2.0 in the reqGlEsVersion encoding, with the major version in
			// the upper 16 bits; emulator builds, detected by fingerprint or model strings, are
			// also accepted.
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && (Build.FINGERPRINT.startsWith("generic")
					|| Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL
					.contains("Android SDK built for x86")));
			// khoi tao rendering
			effectwt = new WaterRenderer(WallpaperServiceWave.this);
			if (supportsEs2) {
				// The client version must be set before setRenderer, which starts the GL thread.
				glSurfaceView.setEGLContextClientVersion(2);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Asks to keep the EGL context across onPause, so GL state can survive when
					// the wallpaper is hidden and shown again.
					glSurfaceView.setPreserveEGLContextOnPause(true);
				}
				glSurfaceView.setRenderer(effectwt);
				rendererSet = true;
			} else {
				// Without a renderer, rendererSet stays false and the engine draws nothing.
				Toast.makeText(WallpaperServiceWave.this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// *********************************
			// update dimens
			this.width = width;
			// These bound rand.nextInt in requestCapture, which needs both values to be positive.
			this.height = height;
			// *********************************
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			this.mVisible = visible;

			if (rendererSet) {
				// khi ta bat man hinh len hoac quay la man hinh
				if (visible) {
					// The GL thread is resumed first so that the drops queued by drawFrame get
					// run.
					glSurfaceView.onResume();
					if (rainEnabled == true) {
						drawFrame();
					} else {
						mHandler.removeCallbacks(mDrawCube);
					}
				} else {
					// maybe is only sceen off
					// hoac ta tat man hinh
					mHandler.removeCallbacks(mDrawCube);
					// Pending drops are cancelled before the GL thread pauses.
					glSurfaceView.onPause();
				}
			}
		}

		/**
		 * Removing before posting keeps at most one pending mDrawCube, so one random drop falls
		 * every rainInterval ms while visible and rain is enabled.
		 */
		void drawFrame() {
			// The first call adds a drop at once, and later drops come from mDrawCube, so the loop
			// ends on the first tick after mVisible or rainEnabled turns false.
			glSurfaceView.requestCapture(1f, 2f);
			mHandler.removeCallbacks(mDrawCube);
			if (mVisible == true && rainEnabled == true) {
				mHandler.postDelayed(mDrawCube, rainInterval);
			}
		}

		/**
		 * Runs on the thread that created mHandler and closes the drawFrame loop.
		 */
		private final Runnable mDrawCube = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clearing mVisible stops any later drawFrame call from posting again.
			this.mVisible = false;
			mHandler.removeCallbacks(mDrawCube);
			PreferenceManager.getDefaultSharedPreferences(WallpaperServiceWave.this).unregisterOnSharedPreferenceChangeListener(this);
			// Detaching the GL view stops its render thread.
			glSurfaceView.onWallpaperDestroy();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// The raw action is not masked, so only plain DOWN and MOVE reach the GL view;
			// pointer-indexed multi-touch actions and UP are not forwarded.
			final int index = event.getAction();
			switch (index) {
			case MotionEvent.ACTION_DOWN: {
				glSurfaceView.onTouchEvent(event);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				glSurfaceView.onTouchEvent(event);
				break;
			}
			}
			super.onTouchEvent(event);
		}

		// các hàm để tương tác với các tp trong shareref
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Each branch recomputes its derived value exactly as onCreate does.
			if (key.equals("imgwakl")) {
				imgwall = sharedPreferences.getString(key, "0");
				upwallpaperos(imgwall);
			} else if (key.compareToIgnoreCase("getktrain") == 0) {
				tdktkhim = (int) (sharedPreferences.getInt("getktrain", 100) / 50);
				Loadkt(tdktkhim);

			} else if (key.compareToIgnoreCase("getkttdo") == 0) {
				rainSpeed = sharedPreferences.getInt("getkttdo", 100);
				setRainSpeed(rainSpeed);
			} else if (key.equals("rain_enable")) {
				rainEnabled = sharedPreferences.getBoolean(key, true);
				// The rain loop restarts only when the renderer exists and the wallpaper is
				// visible; otherwise the pending drop is cancelled.
				if (rendererSet && mVisible && rainEnabled) {
					drawFrame();
				} else {
					mHandler.removeCallbacks(mDrawCube);
				}
			}
		}

		/**
		 * Synchronized on the engine, like the copy in WaterRenderer.onSurfaceChanged, so the GL
		 * thread never copies a bitmap while it is being recycled or replaced.
		 */
		private synchronized void upwallpaperos(String index) {

			// use anh dc chon lam wallpaper

			if (setwall != null) {
				// The old bitmap is freed before the new one is decoded, so the two are never held
				// at once.
				if (!setwall.isRecycled()) {
					System.out.println("Bitmap will be recycled!");
					setwall.recycle();
					setwall = null;
				}
			}
			Bitmap temp = null;
			// Any index outside "0" to "7" leaves setwall null.
			if (index.equals("0")) {
				temp = BitmapFactory.decodeResource(getResources(), R.drawable.image1);
			} else if (index.equals("1")) {
				temp = BitmapFactory.decodeResource(getResources(), R.drawable.image2);
			} else if (index.equals("2")) {
				temp = BitmapFactory.decodeResource(getResources(), R.drawable.image3);
			} else if (index.equals("3")) {
				temp = BitmapFactory.decodeResource(getResources(), R.drawable.image4);
			} else if (index.equals("4")) {
				temp = BitmapFactory.decodeResource(getResources(), R.drawable.image5);
			} else if (index.equals("5")) {
				temp = BitmapFactory.decodeResource(getResources(), R.drawable.image6);
			} else if (index.equals("6")) {
				temp = BitmapFactory.decodeResource(getResources(), R.drawable.image7);
			} else if (index.equals("7")) {
				temp = BitmapFactory.decodeResource(getResources(), R.drawable.image8);
			}

			setwall = temp;
		}

		// vì mỗi tận 50 đơn vị lên ms cần set vận tốc xuống 50ms
		// nên phải 1 tói ưu hóa lại
		private void setRainSpeed(long rainSpeed) {

			// Above 200 the result turns negative, for example 250 gives 10000 − 12500 + 1 =
			// −2499; at exactly 200 it gives 1.
			rainInterval = ((long) (10000 - rainSpeed * 50)) + 1;
			/*
			 rainSpeed  rainInterval
			 	100		5001
			 	1		9951
			 	20		9001
			 	50		7501
			 	*/
			if (rainInterval < 0) {
				// Negation turns −2499 into a delay of 2499 ms.
				rainInterval *= -1;
			}

		}

		private void Loadkt(int tdktkhim) {
			// cập nhật lại kích thước mưa
			ktmuaroi = (tdktkhim + 1);
		}

		class WallpaperGLSurfaceView extends GLSurfaceView {
			private static final String TAG = "WallpaperGLSurfaceView";

			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				// Hands back the wallpaper's holder, so GL renders into the wallpaper surface and
				// not into a window of its own.
				return GLEngine.this.getSurfaceHolder();
			}

			public void onWallpaperDestroy() {
				// The view is never attached to a window, so detach is called directly to shut
				// down the GL thread.
				super.onDetachedFromWindow();
			}

			public void requestCapture(float a, float b) {
				// The random point is picked in [0, width) × [0, height) on the calling thread,
				// then the native call is queued for the GL thread.
				final float tempx = (float) (rand.nextInt(width));
				final float tempy = (float) (rand.nextInt(height));
				queueEvent(new Runnable() {
					@Override
					public void run() {
						openglwave.addDrop((float) tempx, (float) tempy);
					}
				});
			}

			@Override
			public boolean onTouchEvent(final MotionEvent event) {
				final float x = event.getX();
				final float y = event.getY();
				// The native call is queued so that it runs on the GL thread.
				queueEvent(new Runnable() {
					public void run() {
						openglwave.addDrop(x, y);
						Log.i("add by dev_a", "x = " + x + "" + "~~y = " + y);
					}
				});
				// Returning true consumes the event.
				return true;
			}
		}

		class WaterRenderer implements GLSurfaceView.Renderer {
			private final Context context;

			public WaterRenderer(Context context) {
				this.context = context;
			}

			@Override
			public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			}

			private void limitFrameRate(int framesPerSecond) {
				// At 45 fps the frame budget is 1000 / 45 = 22 ms in integer math, so a frame that
				// ended 10 ms ago sleeps 12 ms; a slow frame does not sleep.
				long elapsedFrameTimeMs = SystemClock.elapsedRealtime() - lastFrameTime;
				long expectedFrameTimeMs = 1000 / framesPerSecond;
				long timeToSleepMs = expectedFrameTimeMs - elapsedFrameTimeMs;
				if (timeToSleepMs > 0) {
					SystemClock.sleep(timeToSleepMs);

				}
				lastFrameTime = SystemClock.elapsedRealtime();
			}

			private void logFrameRate() {
				final long currentTimeMs = SystemClock.elapsedRealtime();
				double elapsedS = (currentTimeMs - fpsStartTime) / 1000.0;
				// Logs the mean rate only after at least a second has passed, then restarts the
				// window.
				if (elapsedS >= 1.0) {
					Log.v(TAG, (frameCount / elapsedS) + "fps");
					fpsStartTime = SystemClock.elapsedRealtime();
					frameCount = 0;
				}
				frameCount++;
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				limitFrameRate(45);
				logFrameRate();
				openglwave.render();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int widthDM, int heightDM) {

				// Passed to native init as its speed argument.
				float highestSpeed = 2.3f;

				// rotate the wallpaper bitmap before handing it to the native renderer
				Matrix m = new Matrix();

				m.setRotate(270);
				
				Bitmap name;
				// Same lock as upwallpaperos, so setwall cannot be recycled during the copy.
				synchronized (GLEngine.this) {
					name = Bitmap.createBitmap(setwall, 0, 0, setwall.getWidth(), setwall.getHeight(), m, true);
				}
				
				// Cell size is the width / 50 in integer math, for example 1080 gives 21.
				openglwave.init(name, widthDM / 50, highestSpeed, widthDM, heightDM);
			}
		}
	}
}
