// Stand-in for the native MagicClean image engine of the scan, library "MagicClean".
/*
 * Stand-in for the native MagicClean image engine (library "MagicClean") behind
 * com.adobe.dcmscan.CameraCleanAndroidShim and CameraCleanLiveEdgeDetectionAndroidShim.
 * Corners are the box of the pixels that differ from the border colour (else the whole frame),
 * the output size comes from the quadrilateral's sides, the crop maps the quadrilateral onto a
 * rectangle of that size, and the clean levels are done plainly: 0 keeps the picture, 1 keeps
 * the colours and stretches the contrast, 2 makes it grey, 3 makes it high contrast.
 * Pixels travel through android.graphics.Bitmap by JNI.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define BORDER_DIFFERENCE 48
#define LEVEL_ORIGINAL 0
#define LEVEL_AUTO 1
#define LEVEL_GRAYSCALE 2
#define LEVEL_WHITEBOARD 3

typedef struct {
    double x[4];
    double y[4];
} Quad;

static jint bitmapInt(JNIEnv *env, jobject bitmap, const char *method)
{
    jclass c = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, method, "()I"));
}

/* The bitmap's ARGB pixels, row by row; the caller frees them. */
static jint *readPixels(JNIEnv *env, jobject bitmap, jint *w, jint *h)
{
    *w = bitmapInt(env, bitmap, "getWidth");
    *h = bitmapInt(env, bitmap, "getHeight");
    jintArray array = (*env)->NewIntArray(env, *w * *h);
    if (array == NULL) {
        return NULL;
    }
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jmethodID getPixels = (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, *w, 0, 0, *w, *h);
    jint *pixels = malloc(sizeof(jint) * (size_t) (*w * *h));
    if (pixels != NULL) {
        (*env)->GetIntArrayRegion(env, array, 0, *w * *h, pixels);
    }
    (*env)->DeleteLocalRef(env, array);
    return pixels;
}

static jobject newBitmap(JNIEnv *env, const jint *pixels, jint w, jint h)
{
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) {
        return NULL;
    }
    (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, array, w, h, argb);
}

static int channelDifference(jint a, jint b)
{
    int max = 0;
    for (int shift = 0; shift <= 16; shift += 8) {
        int d = abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff));
        if (d > max) {
            max = d;
        }
    }
    return max;
}

/* Fills the quad (fractions of the frame, TL TR BR BL) with the box of the pixels that differ
 * from the top left pixel; returns 0 and the whole frame when there is no such box. */
static int findBox(const jint *pixels, jint w, jint h, Quad *q)
{
    int minX = w, minY = h, maxX = -1, maxY = -1;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            if (channelDifference(pixels[y * w + x], pixels[0]) > BORDER_DIFFERENCE) {
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
    }
    int found = maxX >= minX && maxY >= minY && (maxX - minX + 1) * 4 >= w && (maxY - minY + 1) * 4 >= h;
    double left = found ? (double) minX / w : 0.0;
    double right = found ? (double) (maxX + 1) / w : 1.0;
    double top = found ? (double) minY / h : 0.0;
    double bottom = found ? (double) (maxY + 1) / h : 1.0;
    q->x[0] = left;  q->y[0] = top;
    q->x[1] = right; q->y[1] = top;
    q->x[2] = right; q->y[2] = bottom;
    q->x[3] = left;  q->y[3] = bottom;
    return found;
}

static int readQuad(JNIEnv *env, jobjectArray points, Quad *q)
{
    if (points == NULL || (*env)->GetArrayLength(env, points) < 4) {
        return 0;
    }
    jclass pointClass = (*env)->FindClass(env, "android/graphics/PointF");
    jfieldID fx = (*env)->GetFieldID(env, pointClass, "x", "F");
    jfieldID fy = (*env)->GetFieldID(env, pointClass, "y", "F");
    for (int i = 0; i < 4; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, points, i);
        if (p == NULL) {
            return 0;
        }
        q->x[i] = (*env)->GetFloatField(env, p, fx);
        q->y[i] = (*env)->GetFloatField(env, p, fy);
        (*env)->DeleteLocalRef(env, p);
    }
    return 1;
}

static double side(const Quad *q, int i, double w, double h)
{
    int j = (i + 1) % 4;
    return hypot((q->x[j] - q->x[i]) * w, (q->y[j] - q->y[i]) * h);
}

/* Width from the longer of top and bottom, height from the longer of left and right, scaled
 * down to maxArea pixels when one is given. */
static void outputSize(const Quad *q, jint srcW, jint srcH, double maxArea, jint *w, jint *h)
{
    double width = fmax(side(q, 0, srcW, srcH), side(q, 2, srcW, srcH));
    double height = fmax(side(q, 1, srcW, srcH), side(q, 3, srcW, srcH));
    if (maxArea > 0.0 && width * height > maxArea) {
        double scale = sqrt(maxArea / (width * height));
        width *= scale;
        height *= scale;
    }
    *w = (jint) lround(width);
    *h = (jint) lround(height);
}

static int luminance(jint c)
{
    return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
}

static int clamp(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

static void clean(jint *pixels, jint count, jint level)
{
    int low = 255, high = 0;
    long sum = 0;
    for (jint i = 0; i < count; i++) {
        int l = luminance(pixels[i]);
        if (l < low) low = l;
        if (l > high) high = l;
        sum += l;
    }
    int range = high - low;
    int mean = count > 0 ? (int) (sum / count) : 0;
    for (jint i = 0; i < count; i++) {
        jint c = pixels[i];
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        if (level == LEVEL_AUTO && range > 0) {
            r = clamp((r - low) * 255 / range);
            g = clamp((g - low) * 255 / range);
            b = clamp((b - low) * 255 / range);
        } else if (level == LEVEL_GRAYSCALE) {
            r = g = b = luminance(c);
        } else if (level == LEVEL_WHITEBOARD) {
            r = g = b = luminance(c) >= mean ? 255 : clamp((luminance(c) - low) * 128 / (range > 0 ? range : 1));
        }
        pixels[i] = (jint) (0xff000000u | (unsigned) (r << 16) | (unsigned) (g << 8) | (unsigned) b);
    }
}

static jobject cropAndClean(JNIEnv *env, jobject image, jobjectArray points, jint level, jdouble maxArea)
{
    Quad q;
    jint srcW, srcH, w, h;
    if (image == NULL || !readQuad(env, points, &q)) {
        return NULL;
    }
    jint *src = readPixels(env, image, &srcW, &srcH);
    if (src == NULL) {
        return NULL;
    }
    outputSize(&q, srcW, srcH, maxArea, &w, &h);
    if (w < 1 || h < 1) {
        free(src);
        return NULL;
    }
    jint *out = malloc(sizeof(jint) * (size_t) (w * h));
    if (out == NULL) {
        free(src);
        return NULL;
    }
    for (jint v = 0; v < h; v++) {
        double t = (v + 0.5) / h;
        for (jint u = 0; u < w; u++) {
            double s = (u + 0.5) / w;
            double x = (1 - s) * (1 - t) * q.x[0] + s * (1 - t) * q.x[1] + s * t * q.x[2] + (1 - s) * t * q.x[3];
            double y = (1 - s) * (1 - t) * q.y[0] + s * (1 - t) * q.y[1] + s * t * q.y[2] + (1 - s) * t * q.y[3];
            int sx = (int) (x * srcW), sy = (int) (y * srcH);
            sx = sx < 0 ? 0 : (sx >= srcW ? srcW - 1 : sx);
            sy = sy < 0 ? 0 : (sy >= srcH ? srcH - 1 : sy);
            out[v * w + u] = src[sy * srcW + sx];
        }
    }
    free(src);
    if (level != LEVEL_ORIGINAL) {
        clean(out, w * h, level);
    }
    jobject result = newBitmap(env, out, w, h);
    free(out);
    return result;
}

static jobject lineInfo(JNIEnv *env, const Quad *q, int i, int horizontal, int found)
{
    jclass c = (*env)->FindClass(env, "com/adobe/dcmscan/CCornersInfo$LineInfo");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(DDDZDD[DIIDZ)V");
    int j = (i + 1) % 4;
    double a = q->y[j] - q->y[i];
    double b = q->x[i] - q->x[j];
    double cc = -(a * q->x[i] + b * q->y[i]);
    jdoubleArray weights = (*env)->NewDoubleArray(env, 0);
    return (*env)->NewObject(env, c, init, a, b, cc, (jboolean) horizontal, atan2(-a, -b), found ? 1.0 : 0.0,
            weights, found ? 1 : 0, found ? 1 : 0, found ? 1.0 : 0.0, (jboolean) !found);
}

static double cornerAngle(const Quad *q, int i)
{
    int prev = (i + 3) % 4, next = (i + 1) % 4;
    double ax = q->x[prev] - q->x[i], ay = q->y[prev] - q->y[i];
    double bx = q->x[next] - q->x[i], by = q->y[next] - q->y[i];
    double d = hypot(ax, ay) * hypot(bx, by);
    return d > 0 ? acos((ax * bx + ay * by) / d) * 180.0 / M_PI : 0.0;
}

/* findBox on the bitmap's pixels; -1 when there are none to read. */
static int findBoxIn(JNIEnv *env, jobject image, Quad *q)
{
    jint w, h;
    jint *pixels = image != NULL ? readPixels(env, image, &w, &h) : NULL;
    if (pixels == NULL) {
        return -1;
    }
    int found = findBox(pixels, w, h, q);
    free(pixels);
    return found;
}

static jobject cornersInfo(JNIEnv *env, jobject image)
{
    Quad q;
    int found = findBoxIn(env, image, &q);
    if (found < 0) {
        return NULL;
    }

    jclass pointClass = (*env)->FindClass(env, "android/graphics/PointF");
    jmethodID pointInit = (*env)->GetMethodID(env, pointClass, "<init>", "(FF)V");
    jobjectArray points = (*env)->NewObjectArray(env, 4, pointClass, NULL);
    for (int i = 0; i < 4; i++) {
        jobject p = (*env)->NewObject(env, pointClass, pointInit, (jfloat) q.x[i], (jfloat) q.y[i]);
        (*env)->SetObjectArrayElement(env, points, i, p);
        (*env)->DeleteLocalRef(env, p);
    }

    jclass quadClass = (*env)->FindClass(env, "com/adobe/dcmscan/CCornersInfo$QuadInfo");
    jmethodID quadInit = (*env)->GetMethodID(env, quadClass, "<init>",
            "(Lcom/adobe/dcmscan/CCornersInfo$LineInfo;Lcom/adobe/dcmscan/CCornersInfo$LineInfo;"
            "Lcom/adobe/dcmscan/CCornersInfo$LineInfo;Lcom/adobe/dcmscan/CCornersInfo$LineInfo;DDDDDDDD)V");
    jobject quad = (*env)->NewObject(env, quadClass, quadInit,
            lineInfo(env, &q, 0, 1, found), lineInfo(env, &q, 2, 1, found),
            lineInfo(env, &q, 3, 0, found), lineInfo(env, &q, 1, 0, found),
            side(&q, 0, 1, 1), side(&q, 1, 1, 1), side(&q, 2, 1, 1), side(&q, 3, 1, 1),
            cornerAngle(&q, 1), cornerAngle(&q, 2), cornerAngle(&q, 3), cornerAngle(&q, 0));

    jclass infoClass = (*env)->FindClass(env, "com/adobe/dcmscan/CCornersInfo");
    jmethodID infoInit = (*env)->GetMethodID(env, infoClass, "<init>",
            "([Landroid/graphics/PointF;DLcom/adobe/dcmscan/CCornersInfo$QuadInfo;)V");
    return (*env)->NewObject(env, infoClass, infoInit, points, 0.0, quad);
}

JNIEXPORT jboolean JNICALL Java_com_adobe_dcmscan_CameraCleanAndroidShim_setRenderScriptPathInternal(
        JNIEnv *env, jclass cls, jstring path)
{
    return path != NULL;
}

JNIEXPORT jobject JNICALL Java_com_adobe_dcmscan_CameraCleanAndroidShim_getCorners(
        JNIEnv *env, jobject thiz, jobject image)
{
    return cornersInfo(env, image);
}

JNIEXPORT jobject JNICALL Java_com_adobe_dcmscan_CameraCleanLiveEdgeDetectionAndroidShim_getCorners(
        JNIEnv *env, jobject thiz, jobject image)
{
    return cornersInfo(env, image);
}

JNIEXPORT jobject JNICALL Java_com_adobe_dcmscan_CameraCleanAndroidShim_cropAndCleanAuto(
        JNIEnv *env, jobject thiz, jobject image, jobjectArray points, jdouble maxArea)
{
    return cropAndClean(env, image, points, LEVEL_AUTO, maxArea);
}

JNIEXPORT jobject JNICALL Java_com_adobe_dcmscan_CameraCleanAndroidShim_cropAndCleanCustom(
        JNIEnv *env, jobject thiz, jobject image, jobjectArray points, jint level, jdouble maxArea)
{
    return cropAndClean(env, image, points, level, maxArea);
}

JNIEXPORT jintArray JNICALL Java_com_adobe_dcmscan_CameraCleanAndroidShim_getFinalWidthAndHeight(
        JNIEnv *env, jobject thiz, jobjectArray points, jint srcW, jint srcH, jdouble maxArea)
{
    Quad q;
    jint size[2] = {0, 0};
    if (readQuad(env, points, &q)) {
        outputSize(&q, srcW, srcH, maxArea, &size[0], &size[1]);
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

/* A camera scan is a photo in which a document stands out from its surroundings. */
JNIEXPORT jboolean JNICALL Java_com_adobe_dcmscan_CameraCleanAndroidShim_detectCameraScan(
        JNIEnv *env, jobject thiz, jobject image)
{
    Quad q;
    return findBoxIn(env, image, &q) > 0 ? JNI_TRUE : JNI_FALSE;
}
