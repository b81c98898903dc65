/*
 * Stand-in for the native library bodyhealthvision, the on-device vision model engine, which
 * can't be had here. It implements only LocalAnalysis's three native methods. It runs no model:
 * each answer is one of the quoted alternatives of the grammar, chosen from the pixels' luma
 * spread and mean colour. A device build needs the real engine library in its place.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int threads; } Engine;

static int readable(JNIEnv *env, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = name ? fopen(name, "rb") : NULL;
    if (name) (*env)->ReleaseStringUTFChars(env, path, name);
    if (!file) return 0;
    fclose(file);
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_galrodor_bodyhealth_LocalAnalysis_openEngine(
        JNIEnv *env, jclass type, jstring model, jstring projector, jint threads) {
    if (!readable(env, model) || !readable(env, projector)) return 0;
    Engine *engine = malloc(sizeof(Engine));
    if (!engine) return 0;
    engine->threads = threads;
    return (jlong) (intptr_t) engine;
}

/* Whether the grammar lists "label" as one of its quoted alternatives. */
static int offers(const char *grammar, const char *label) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", label);
    return strstr(grammar, quoted) != NULL;
}

JNIEXPORT jstring JNICALL Java_com_galrodor_bodyhealth_LocalAnalysis_reviewImage(
        JNIEnv *env, jclass type, jlong engine, jbyteArray rgb, jint width, jint height,
        jstring question, jstring grammar) {
    if (engine == 0 || width <= 0 || height <= 0
            || (*env)->GetArrayLength(env, rgb) != (jsize) width * height * 3) return NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, rgb, NULL);
    double red = 0, green = 0, blue = 0, sum = 0, squares = 0, count = (double) width * height;
    for (jsize i = 0; i < (jsize) width * height; i++) {
        double r = (unsigned char) bytes[i * 3], g = (unsigned char) bytes[i * 3 + 1],
                b = (unsigned char) bytes[i * 3 + 2];
        double luma = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        red += r; green += g; blue += b; sum += luma; squares += luma * luma;
    }
    (*env)->ReleaseByteArrayElements(env, rgb, bytes, JNI_ABORT);
    red /= count; green /= count; blue /= count;
    double mean = sum / count, deviation = sqrt(fmax(0, squares / count - mean * mean));
    const char *rules = (*env)->GetStringUTFChars(env, grammar, NULL);
    const char *answer;
    if (offers(rules, "Yes")) answer = deviation >= 8 ? "Yes" : "No";
    else if (deviation < 16) answer = "unclear";
    else if (offers(rules, "redness") && red - green >= 40 && red - blue >= 40) answer = "redness";
    else if (offers(rules, "yellow tone") && red - blue >= 40 && green - blue >= 40) answer = "yellow tone";
    else answer = "none";
    (*env)->ReleaseStringUTFChars(env, grammar, rules);
    return (*env)->NewStringUTF(env, answer);
}

JNIEXPORT void JNICALL Java_com_galrodor_bodyhealth_LocalAnalysis_closeEngine(
        JNIEnv *env, jclass type, jlong engine) {
    free((Engine *) (intptr_t) engine);
}
