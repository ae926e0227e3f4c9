/*
 * Stand-in for the program's missing JNI library helpers-lib (libhelpers-lib.so).
 * It does the byte work its Java callers need on NV21 frames (w*h Y bytes, then w*h/2 bytes of
 * interleaved V,U; width and height even):
 *  - ru.selmemex.android.helper.CropNV21Helper.nativeCropNV21ToRGB: copies an NV21 region of a
 *    frame Mat into a (3h/2 x w) CV_8UC1 Mat, still NV21 (the Java side allocates it). The Mats
 *    are read through openpnp OpenCV's own static JNI accessors of org.opencv.core.Mat
 *    (n_rows, n_cols, n_type, n_step1, n_dataAddr), so no cv::Mat layout is assumed here.
 *  - ru.selmemex.android.helper.ColorHelper: an image store for video overlays (NV21 pictures and
 *    8-bit glyph masks, drawn into frames clipped to them), 180-degree rotation and the NV21 to
 *    U-plane + V-plane split.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---- CropNV21Helper ---- */

static jlong mat_call_long(JNIEnv *env, jclass mat, const char *name, const char *sig, jlong addr)
{
    jmethodID m = (*env)->GetStaticMethodID(env, mat, name, sig);
    if (m == NULL) return 0;
    if (sig[3] == 'I') return (*env)->CallStaticIntMethod(env, mat, m, addr);
    return (*env)->CallStaticLongMethod(env, mat, m, addr);
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_helper_CropNV21Helper_nativeCropNV21ToRGB(
        JNIEnv *env, jclass cls, jlong src, jlong dst, jint x, jint y, jint w, jint h)
{
    jclass mat = (*env)->FindClass(env, "org/opencv/core/Mat");
    if (mat == NULL) return;

    int srcRows = (int) mat_call_long(env, mat, "n_rows", "(J)I", src);
    int srcCols = (int) mat_call_long(env, mat, "n_cols", "(J)I", src);
    int srcType = (int) mat_call_long(env, mat, "n_type", "(J)I", src);
    long srcStep = (long) mat_call_long(env, mat, "n_step1", "(J)J", src);
    unsigned char *s = (unsigned char *) (intptr_t) mat_call_long(env, mat, "n_dataAddr", "(J)J", src);
    int dstRows = (int) mat_call_long(env, mat, "n_rows", "(J)I", dst);
    int dstCols = (int) mat_call_long(env, mat, "n_cols", "(J)I", dst);
    int dstType = (int) mat_call_long(env, mat, "n_type", "(J)I", dst);
    long dstStep = (long) mat_call_long(env, mat, "n_step1", "(J)J", dst);
    unsigned char *d = (unsigned char *) (intptr_t) mat_call_long(env, mat, "n_dataAddr", "(J)J", dst);
    if ((*env)->ExceptionCheck(env)) return;

    /* both CV_8UC1 (type 0); the destination must hold 3h/2 rows of w bytes */
    if (s == NULL || d == NULL || srcType != 0 || dstType != 0) return;
    if (w <= 0 || h <= 0 || dstCols < w || dstRows < h + h / 2) return;

    int frameH = srcRows * 2 / 3;
    int frameW = srcCols;
    x &= ~1;
    y &= ~1;

    for (int r = 0; r < h + h / 2; r++) {
        unsigned char *out = d + r * dstStep;
        /* rows 0..h-1 are Y, the rest interleaved VU at half height */
        int sr = r < h ? y + r : frameH + y / 2 + (r - h);
        int rowOk = r < h ? (y + r >= 0 && y + r < frameH) : (y / 2 + (r - h) >= 0 && y / 2 + (r - h) < frameH / 2);
        for (int c = 0; c < w; c++) {
            int sc = x + c;
            if (rowOk && sc >= 0 && sc < frameW)
                out[c] = s[sr * srcStep + sc];
            else
                out[c] = r < h ? 0 : 128;   /* outside the frame: black */
        }
    }
}

/* ---- ColorHelper ---- */

typedef struct {
    int id, width, height, length;
    unsigned char *data;
} Image;

typedef struct {
    pthread_mutex_t lock;
    Image *images;
    int count, capacity;
} DrawStore;

JNIEXPORT jlong JNICALL Java_ru_selmemex_android_helper_ColorHelper_nativeInitDrawImg(JNIEnv *env, jclass cls)
{
    DrawStore *store = calloc(1, sizeof(DrawStore));
    pthread_mutex_init(&store->lock, NULL);
    return (jlong) (intptr_t) store;
}

static Image *find_image(DrawStore *store, int id)
{
    for (int i = 0; i < store->count; i++)
        if (store->images[i].id == id) return &store->images[i];
    return NULL;
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_helper_ColorHelper_nativeAddImg(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint id, jint w, jint h)
{
    DrawStore *store = (DrawStore *) (intptr_t) handle;
    if (store == NULL || data == NULL || w <= 0 || h <= 0) return;

    int length = (*env)->GetArrayLength(env, data);
    unsigned char *copy = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) copy);

    pthread_mutex_lock(&store->lock);
    Image *img = find_image(store, id);
    if (img == NULL) {
        if (store->count == store->capacity) {
            store->capacity = store->capacity ? store->capacity * 2 : 32;
            store->images = realloc(store->images, store->capacity * sizeof(Image));
        }
        img = &store->images[store->count++];
    } else {
        free(img->data);
    }
    img->id = id;
    img->width = w;
    img->height = h;
    img->length = length;
    img->data = copy;
    pthread_mutex_unlock(&store->lock);
}

/* Copies an NV21 picture with its top-left corner at (x, y); chroma lands on the 2x2 block of (x, y). */
static void draw_picture(unsigned char *f, int fw, int fh, const Image *img, int x, int y)
{
    int iw = img->width, ih = img->height;
    if (img->length < iw * ih + (iw / 2) * (ih / 2) * 2) return;

    for (int r = 0; r < ih; r++) {
        int fy = y + r;
        if (fy < 0 || fy >= fh) continue;
        for (int c = 0; c < iw; c++) {
            int fx = x + c;
            if (fx >= 0 && fx < fw) f[fy * fw + fx] = img->data[r * iw + c];
        }
    }
    const unsigned char *vu = img->data + iw * ih;
    unsigned char *fvu = f + fw * fh;
    for (int r = 0; r < ih / 2; r++) {
        int fy = (y >> 1) + r;
        if (fy < 0 || fy >= fh / 2) continue;
        for (int c = 0; c < iw / 2; c++) {
            int fx = (x >> 1) + c;
            if (fx < 0 || fx >= fw / 2) continue;
            fvu[fy * fw + 2 * fx] = vu[r * iw + 2 * c];
            fvu[fy * fw + 2 * fx + 1] = vu[r * iw + 2 * c + 1];
        }
    }
}

/* Paints white text: Y is raised toward 255 by the mask value, chroma set neutral under set pixels. */
static void draw_mask(unsigned char *f, int fw, int fh, const Image *img, int x, int y)
{
    int iw = img->width, ih = img->height;
    if (img->length < iw * ih) return;

    unsigned char *fvu = f + fw * fh;
    for (int r = 0; r < ih; r++) {
        int fy = y + r;
        if (fy < 0 || fy >= fh) continue;
        for (int c = 0; c < iw; c++) {
            int fx = x + c;
            int m = img->data[r * iw + c];
            if (fx < 0 || fx >= fw || m == 0) continue;
            unsigned char *py = &f[fy * fw + fx];
            *py = (unsigned char) (*py + ((255 - *py) * m) / 255);
            if (m >= 128) {
                fvu[(fy / 2) * fw + (fx & ~1)] = 128;
                fvu[(fy / 2) * fw + (fx & ~1) + 1] = 128;
            }
        }
    }
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_helper_ColorHelper_nativeDrawToImg(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray frame, jintArray quads, jint w, jint h)
{
    DrawStore *store = (DrawStore *) (intptr_t) handle;
    if (store == NULL || frame == NULL || quads == NULL || w <= 0 || h <= 0) return;
    if ((*env)->GetArrayLength(env, frame) < w * h + w * h / 2) return;

    int n = (*env)->GetArrayLength(env, quads) / 4;
    jint *q = (*env)->GetIntArrayElements(env, quads, NULL);
    unsigned char *f = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
    if (q == NULL || f == NULL) {
        if (f != NULL) (*env)->ReleasePrimitiveArrayCritical(env, frame, f, 0);
        if (q != NULL) (*env)->ReleaseIntArrayElements(env, quads, q, JNI_ABORT);
        return;
    }

    pthread_mutex_lock(&store->lock);
    for (int i = 0; i < n; i++) {
        Image *img = find_image(store, q[4 * i]);
        if (img == NULL) continue;
        if (q[4 * i + 3] == 1)
            draw_picture(f, w, h, img, q[4 * i + 1], q[4 * i + 2]);
        else
            draw_mask(f, w, h, img, q[4 * i + 1], q[4 * i + 2]);
    }
    pthread_mutex_unlock(&store->lock);

    (*env)->ReleasePrimitiveArrayCritical(env, frame, f, 0);
    (*env)->ReleaseIntArrayElements(env, quads, q, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_helper_ColorHelper_nativeRotateNv21(
        JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h)
{
    int ySize = w * h, pairs = ySize / 4;
    if (src == NULL || dst == NULL || w <= 0 || h <= 0) return;
    if ((*env)->GetArrayLength(env, src) < ySize + 2 * pairs || (*env)->GetArrayLength(env, dst) < ySize + 2 * pairs) return;

    unsigned char *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    unsigned char *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    if (s != NULL && d != NULL) {
        for (int i = 0; i < ySize; i++)
            d[i] = s[ySize - 1 - i];
        /* VU pairs in reverse order, each pair kept as V,U */
        for (int i = 0; i < pairs; i++) {
            d[ySize + 2 * i] = s[ySize + 2 * (pairs - 1 - i)];
            d[ySize + 2 * i + 1] = s[ySize + 2 * (pairs - 1 - i) + 1];
        }
    }
    if (d != NULL) (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    if (s != NULL) (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_helper_ColorHelper_nativeNV21toYUV420PlanarOnlyUV(
        JNIEnv *env, jclass cls, jbyteArray nv21, jbyteArray uvOut, jint w, jint h)
{
    int ySize = w * h, pairs = ySize / 4;
    if (nv21 == NULL || uvOut == NULL || w <= 0 || h <= 0) return;
    if ((*env)->GetArrayLength(env, nv21) < ySize + 2 * pairs || (*env)->GetArrayLength(env, uvOut) < 2 * pairs) return;

    unsigned char *s = (*env)->GetPrimitiveArrayCritical(env, nv21, NULL);
    unsigned char *d = (*env)->GetPrimitiveArrayCritical(env, uvOut, NULL);
    if (s != NULL && d != NULL) {
        for (int i = 0; i < pairs; i++) {
            d[i] = s[ySize + 2 * i + 1];        /* U */
            d[pairs + i] = s[ySize + 2 * i];    /* V */
        }
    }
    if (d != NULL) (*env)->ReleasePrimitiveArrayCritical(env, uvOut, d, 0);
    if (s != NULL) (*env)->ReleasePrimitiveArrayCritical(env, nv21, s, JNI_ABORT);
}
