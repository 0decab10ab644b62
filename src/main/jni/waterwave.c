/*
 * The water of WallpaperServiceWave: a damped height field that drops push down, drawn over the
 * chosen picture with OpenGL ES 2.0. All calls come on the GL thread, with the context current.
 */
#include <jni.h>
#include <GLES2/gl2.h>
#include <math.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_com_mitanix_androidlwp_openglwave_##name
#define DAMPING 0.97f
#define DROP_DEPTH 12.0f
#define DROP_RADIUS 2.5f
#define REFRACTION 0.004f
#define LIGHT 0.06f

static const char *vertexShader =
	"attribute vec2 position; attribute vec2 texCoord; attribute float light;"
	"varying vec2 vTexCoord; varying float vLight;"
	"void main() { gl_Position = vec4(position, 0.0, 1.0); vTexCoord = texCoord; vLight = light; }";
/* The texture holds the bitmap's ARGB ints as little-endian bytes, B G R A: bgra puts them back. */
static const char *fragmentShader =
	"precision mediump float; uniform sampler2D picture; varying vec2 vTexCoord; varying float vLight;"
	"void main() { vec4 c = texture2D(picture, vTexCoord).bgra; gl_FragColor = vec4(c.rgb * vLight, c.a); }";

/* The surface in pixels; the grid of (cols + 1) x (rows + 1) points, one cell per cellSize pixels. */
static int surfaceWidth, surfaceHeight, cols, rows;
static float maxSpeed;
/* One block: the height and speed of each point, then its vertex (position, texture coordinate, light). */
static float *height, *speed, *vertices;
static GLushort *indices;
static GLuint program, texture;

static void release(void) {
	free(height);
	free(indices);
	height = NULL;
	indices = NULL;
	glDeleteTextures(1, &texture);
	glDeleteProgram(program);
	texture = program = 0;
}

static void compile(GLenum type, const char *source) {
	GLuint shader = glCreateShader(type);
	glShaderSource(shader, 1, &source, NULL);
	glCompileShader(shader);
	glAttachShader(program, shader);
	glDeleteShader(shader);
}

/* The height at grid point (i, j), clamped to the edges. */
static float at(int i, int j) {
	i = i < 0 ? 0 : i > cols ? cols : i;
	j = j < 0 ? 0 : j > rows ? rows : j;
	return height[j * (cols + 1) + i];
}

void FN(init)(JNIEnv *env, jclass cls, jobject bitmap, jfloat cellSize, jfloat highestSpeed,
		jint widthDM, jint heightDM) {
	release();
	surfaceWidth = widthDM;
	surfaceHeight = heightDM;
	maxSpeed = highestSpeed;
	if (cellSize < 1) cellSize = 1;
	cols = widthDM / cellSize < 1 ? 1 : widthDM / cellSize;
	rows = heightDM / cellSize < 1 ? 1 : heightDM / cellSize;
	int points = (cols + 1) * (rows + 1);
	height = calloc(points * 7, sizeof(float));
	speed = height + points;
	vertices = speed + points;
	indices = malloc(cols * rows * 6 * sizeof(GLushort));
	for (int j = 0, n = 0; j < rows; j++) {
		for (int i = 0; i < cols; i++) {
			GLushort k = j * (cols + 1) + i, quad[] = {k, k + 1, k + cols + 1, k + 1, k + cols + 2, k + cols + 1};
			for (int q = 0; q < 6; q++) indices[n++] = quad[q];
		}
	}
	glViewport(0, 0, widthDM, heightDM);

	program = glCreateProgram();
	compile(GL_VERTEX_SHADER, vertexShader);
	compile(GL_FRAGMENT_SHADER, fragmentShader);
	glBindAttribLocation(program, 0, "position");
	glBindAttribLocation(program, 1, "texCoord");
	glBindAttribLocation(program, 2, "light");
	glLinkProgram(program);

	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	jintArray argb = (*env)->NewIntArray(env, w * h);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
			argb, 0, w, 0, 0, w, h);
	jint *pixels = (*env)->GetIntArrayElements(env, argb, NULL);
	glGenTextures(1, &texture);
	glBindTexture(GL_TEXTURE_2D, texture);
	GLenum parameters[] = {GL_TEXTURE_MIN_FILTER, GL_LINEAR, GL_TEXTURE_MAG_FILTER, GL_LINEAR,
		GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE};
	for (int p = 0; p < 8; p += 2) glTexParameteri(GL_TEXTURE_2D, parameters[p], parameters[p + 1]);
	glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
	(*env)->ReleaseIntArrayElements(env, argb, pixels, JNI_ABORT);
}

void FN(render)(JNIEnv *env, jclass cls) {
	if (!height) return;
	for (int j = 0; j <= rows; j++) {
		for (int i = 0; i <= cols; i++) {
			int k = j * (cols + 1) + i;
			float neighbours = (at(i - 1, j) + at(i + 1, j) + at(i, j - 1) + at(i, j + 1)) / 4;
			float v = (speed[k] + (neighbours - height[k]) / 2) * DAMPING;
			speed[k] = v > maxSpeed ? maxSpeed : v < -maxSpeed ? -maxSpeed : v;
		}
	}
	for (int k = 0; k < (cols + 1) * (rows + 1); k++) height[k] += speed[k];

	/* Each point: its place on screen, its texture coordinate shifted by the slope, its light. */
	float *vertex = vertices;
	for (int j = 0; j <= rows; j++) {
		for (int i = 0; i <= cols; i++) {
			float dx = (at(i + 1, j) - at(i - 1, j)) / 2, dy = (at(i, j + 1) - at(i, j - 1)) / 2;
			float u = (float) i / cols, v = (float) j / rows;
			*vertex++ = u * 2 - 1;
			*vertex++ = 1 - v * 2;
			/* The picture came turned by 270 degrees: its first row is the picture's right column. */
			*vertex++ = v + dy * REFRACTION;
			*vertex++ = 1 - u - dx * REFRACTION;
			*vertex++ = 1 + (dx - dy) * LIGHT;
		}
	}
	glUseProgram(program);
	glBindTexture(GL_TEXTURE_2D, texture);
	for (int a = 0; a < 3; a++) {
		glEnableVertexAttribArray(a);
		glVertexAttribPointer(a, a < 2 ? 2 : 1, GL_FLOAT, GL_FALSE, 5 * sizeof(float), vertices + a * 2);
	}
	glDrawElements(GL_TRIANGLES, cols * rows * 6, GL_UNSIGNED_SHORT, indices);
}

void FN(addDrop)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
	if (!height || x < 0 || y < 0 || x >= surfaceWidth || y >= surfaceHeight) return;
	float ci = x * cols / surfaceWidth, cj = y * rows / surfaceHeight;
	for (int j = cj - DROP_RADIUS; j <= cj + DROP_RADIUS + 1; j++) {
		for (int i = ci - DROP_RADIUS; i <= ci + DROP_RADIUS + 1; i++) {
			float d = hypotf(i - ci, j - cj);
			if (i >= 0 && j >= 0 && i <= cols && j <= rows && d < DROP_RADIUS) {
				height[j * (cols + 1) + i] -= DROP_DEPTH * (1 - d / DROP_RADIUS);
			}
		}
	}
}

void FN(release)(JNIEnv *env, jclass cls) {
	release();
}
