/*
 * Stand-in for the program's missing JNI library recognition-lib (librecognition-lib.so), the
 * sign detector behind ru.selmemex.android.model.recognizer.NativeTrafficSignRecognizer.
 * The real one runs a neural network from encrypted models; that is not rebuilt. This one keeps
 * how many model files it was given and the network directory, and finds no signs: detectSigns
 * returns an empty NativeRecognition[].
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int modelCount;
    char *netsDir;
} Recognizer;

JNIEXPORT jlong JNICALL Java_ru_selmemex_android_model_recognizer_NativeTrafficSignRecognizer_initNativeTrafficSignRecognizer(
        JNIEnv *env, jobject self, jobjectArray names, jobjectArray data)
{
    Recognizer *r = calloc(1, sizeof(Recognizer));
    r->modelCount = names ? (*env)->GetArrayLength(env, names) : 0;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_model_recognizer_NativeTrafficSignRecognizer_initNativeNets(
        JNIEnv *env, jobject self, jlong handle, jstring dir)
{
    Recognizer *r = (Recognizer *) (intptr_t) handle;
    if (r == NULL || dir == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    if (s == NULL) return;
    free(r->netsDir);
    r->netsDir = strdup(s);
    (*env)->ReleaseStringUTFChars(env, dir, s);
}

JNIEXPORT jobjectArray JNICALL Java_ru_selmemex_android_model_recognizer_NativeTrafficSignRecognizer_detectSigns(
        JNIEnv *env, jobject self, jlong handle, jlong mat, jint roiX, jint roiY, jint roiW, jint roiH,
        jstring metaSignSlug, jint index)
{
    jclass cls = (*env)->FindClass(env, "ru/selmemex/android/model/recognizer/NativeRecognition");
    if (cls == NULL) return NULL;
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}
