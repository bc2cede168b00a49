/*
 * Plain stand-in for the native library vibra_fp (not served by any registry). It does not compute
 * Shazam's real fingerprint: it hashes the samples it is given into a signature data URI, so the
 * same samples give the same signature and other samples another.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static uint64_t fnv1a(uint64_t h, const uint8_t *data, size_t len) {
    for (size_t i = 0; i < len; i++) {
        h ^= data[i];
        h *= 1099511628211ULL;
    }
    return h;
}

JNIEXPORT jstring JNICALL Java_com_syvovik_recognizer_shazam_VibraFp_fromSignedPcmI16(
        JNIEnv *env, jobject thiz, jbyteArray rawPcm, jint sampleRate, jint channelCount) {
    (void) thiz;
    jsize len = (*env)->GetArrayLength(env, rawPcm);
    jbyte *pcm = (*env)->GetByteArrayElements(env, rawPcm, NULL);
    if (pcm == NULL) return NULL;

    /* 32 signature bytes: four 64-bit hashes with different seeds over the format and samples. */
    uint8_t sig[32];
    int32_t header[2] = { sampleRate, channelCount };
    for (int k = 0; k < 4; k++) {
        uint64_t h = 14695981039346656037ULL + (uint64_t) k * 0x9E3779B97F4A7C15ULL;
        h = fnv1a(h, (const uint8_t *) header, sizeof header);
        h = fnv1a(h, (const uint8_t *) pcm, (size_t) len);
        for (int b = 0; b < 8; b++) sig[k * 8 + b] = (uint8_t) (h >> (8 * b));
    }
    (*env)->ReleaseByteArrayElements(env, rawPcm, pcm, JNI_ABORT);

    char out[128] = "data:audio/vnd.shazam.sig;base64,";
    size_t o = strlen(out);
    for (size_t i = 0; i < sizeof sig; i += 3) {
        uint32_t n = (uint32_t) sig[i] << 16;
        if (i + 1 < sizeof sig) n |= (uint32_t) sig[i + 1] << 8;
        if (i + 2 < sizeof sig) n |= sig[i + 2];
        out[o++] = B64[(n >> 18) & 63];
        out[o++] = B64[(n >> 12) & 63];
        out[o++] = i + 1 < sizeof sig ? B64[(n >> 6) & 63] : '=';
        out[o++] = i + 2 < sizeof sig ? B64[n & 63] : '=';
    }
    out[o] = '\0';
    return (*env)->NewStringUTF(env, out);
}
