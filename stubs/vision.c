/*
 * Stand-in for the native library beltalor_vision (a model runner is not rebuilt here). It answers
 * the JNI calls VisionEngine makes: nativeLoad checks that both model files exist, nativeGenerate
 * reports each photo through NativeProgress and returns a JSON text computed from its input (or
 * "!error: " and the reason), nativeUnload frees what nativeLoad kept.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *loaded;

static char *copy(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT void JNICALL Java_com_beltalor_app_VisionEngine_nativeInit(JNIEnv *env, jobject self, jstring dir) {}

JNIEXPORT jstring JNICALL Java_com_beltalor_app_VisionEngine_nativeLoad(JNIEnv *env, jobject self,
        jstring model, jstring mmproj, jint threads, jint nCtx) {
    jstring files[2] = { model, mmproj };
    for (int i = 0; i < 2; i++) {
        char *path = copy(env, files[i]);
        FILE *f = fopen(path, "rb");
        if (!f) {
            char msg[4200];
            snprintf(msg, sizeof msg, "model file missing: %s", path);
            free(path);
            return (*env)->NewStringUTF(env, msg);
        }
        fclose(f);
        if (i == 0) { free(loaded); loaded = path; } else free(path);
    }
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_beltalor_app_VisionEngine_nativeGenerate(JNIEnv *env, jobject self,
        jstring prompt, jstring schema, jint maxTokens, jobjectArray images, jobject progress) {
    if (!loaded) return (*env)->NewStringUTF(env, "!error: no model is loaded");
    jclass cls = (*env)->GetObjectClass(env, progress);
    jmethodID photos = (*env)->GetMethodID(env, cls, "photos", "(II)V");
    jmethodID text = (*env)->GetMethodID(env, cls, "text", "(Ljava/lang/String;)V");
    jsize n = (*env)->GetArrayLength(env, images);
    long bytes = 0;
    unsigned sum = 0;
    for (jsize i = 0; i < n; i++) {
        jbyteArray img = (*env)->GetObjectArrayElement(env, images, i);
        jsize len = (*env)->GetArrayLength(env, img);
        jbyte *b = (*env)->GetByteArrayElements(env, img, NULL);
        int jpeg = len > 2 && (unsigned char) b[0] == 0xFF && (unsigned char) b[1] == 0xD8;
        for (jsize k = 0; k < len; k++) sum = sum * 31 + (unsigned char) b[k];
        (*env)->ReleaseByteArrayElements(env, img, b, JNI_ABORT);
        if (!jpeg) {
            char msg[64];
            snprintf(msg, sizeof msg, "!error: photo %d is not a JPEG", (int) i + 1);
            return (*env)->NewStringUTF(env, msg);
        }
        bytes += len;
        (*env)->CallVoidMethod(env, progress, photos, (jint) (i + 1), (jint) n);
    }
    const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
    int words = 0;
    for (const char *c = p, *prev = " "; *c; prev = c++)
        if (*c != ' ' && *prev == ' ') words++;
    (*env)->ReleaseStringUTFChars(env, prompt, p);
    char out[256];
    snprintf(out, sizeof out, "{\"photos\":%d,\"bytes\":%ld,\"checksum\":\"%08x\",\"prompt_words\":%d,\"schema_chars\":%d,\"max_tokens\":%d}",
             (int) n, bytes, sum, words, (int) (*env)->GetStringLength(env, schema), (int) maxTokens);
    (*env)->CallVoidMethod(env, progress, text, (*env)->NewStringUTF(env, out));
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_com_beltalor_app_VisionEngine_nativeUnload(JNIEnv *env, jobject self) {
    free(loaded);
    loaded = NULL;
}
