/*
 * Test helper that plays the phone's GPU for RunWallpaper: an offscreen OpenGL ES 2.0 context from
 * Mesa's EGL (surfaceless platform, a pbuffer surface) and a read-back of its pixels.
 */
#include <jni.h>
#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES2/gl2.h>
#include <stdlib.h>

JNIEXPORT jboolean JNICALL Java_com_mitanix_androidlwp_RunWallpaper_makeCurrent(JNIEnv *env, jclass cls,
		jint width, jint height) {
	EGLDisplay display = eglGetPlatformDisplay(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL);
	EGLint configAttributes[] = {EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_NONE};
	EGLint surfaceAttributes[] = {EGL_WIDTH, width, EGL_HEIGHT, height, EGL_NONE};
	EGLint contextAttributes[] = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE};
	EGLConfig config;
	EGLint found = 0;
	eglInitialize(display, NULL, NULL);
	eglBindAPI(EGL_OPENGL_ES_API);
	eglChooseConfig(display, configAttributes, &config, 1, &found);
	EGLSurface surface = eglCreatePbufferSurface(display, config, surfaceAttributes);
	EGLContext context = eglCreateContext(display, config, EGL_NO_CONTEXT, contextAttributes);
	return found && eglMakeCurrent(display, surface, surface, context);
}

/* The surface's pixels as ARGB ints, top row first, as Bitmap.createBitmap takes them. */
JNIEXPORT jintArray JNICALL Java_com_mitanix_androidlwp_RunWallpaper_readPixels(JNIEnv *env, jclass cls,
		jint width, jint height) {
	unsigned char *rgba = malloc(width * height * 4);
	jintArray result = (*env)->NewIntArray(env, width * height);
	jint *argb = (*env)->GetIntArrayElements(env, result, NULL);
	glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, rgba);
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			unsigned char *p = rgba + ((height - 1 - y) * width + x) * 4;
			argb[y * width + x] = (jint) ((unsigned) p[3] << 24 | p[0] << 16 | p[1] << 8 | p[2]);
		}
	}
	(*env)->ReleaseIntArrayElements(env, result, argb, 0);
	free(rgba);
	return result;
}
