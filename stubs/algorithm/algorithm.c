/*
 * Stand-in for the outside native library "algorithm" that AlgoHelper loads (stubs/algorithm):
 * small working versions of only the natives the project calls. Audio is 8 kHz mono, 16-bit.
 * Built by the Maven build with gcc into target/native/libalgorithm.so.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FS 8000
#define AEC_TAPS 64
#define CLIP_LEVEL 32767
#define AGC_TARGET_RMS 6000.0f
#define AGC_NOISE_RMS 30.0f
#define ENV_BLOCK 80 /* 10 ms: the envelope runs at 100 Hz */
#define ENV_RATE (FS / ENV_BLOCK)

static short saturate(float v) {
    return v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : (short) lrintf(v);
}

/* ---- echo cancelling: NLMS filter of the speaker signal, subtracted from the microphone ---- */
static float aec_weights[AEC_TAPS];
static float aec_history[AEC_TAPS]; /* speaker samples, newest first */

static void aec_reset(void) {
    memset(aec_weights, 0, sizeof aec_weights);
    memset(aec_history, 0, sizeof aec_history);
}

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_aec_1process_1init(JNIEnv *env, jclass cls) {
    aec_reset();
}

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_aec_1process_1release(JNIEnv *env, jclass cls) {
    aec_reset();
}

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_aec_1process(JNIEnv *env, jclass cls,
        jshortArray mic, jshortArray spk, jshortArray out) {
    jsize n = (*env)->GetArrayLength(env, mic);
    jshort *m = (*env)->GetShortArrayElements(env, mic, NULL);
    jshort *s = (*env)->GetShortArrayElements(env, spk, NULL);
    jshort *o = (*env)->GetShortArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) {
        memmove(aec_history + 1, aec_history, (AEC_TAPS - 1) * sizeof(float));
        aec_history[0] = s[i];
        float echo = 0, power = AEC_TAPS * 100.0f;
        for (int k = 0; k < AEC_TAPS; k++) {
            echo += aec_weights[k] * aec_history[k];
            power += aec_history[k] * aec_history[k];
        }
        float err = m[i] - echo;
        o[i] = saturate(err);
        float step = 0.5f * err / power;
        for (int k = 0; k < AEC_TAPS; k++) {
            aec_weights[k] += step * aec_history[k];
        }
    }
    (*env)->ReleaseShortArrayElements(env, mic, m, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, spk, s, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, o, 0);
}

/* ---- clipping repair: a flat run at full scale becomes a rounded peak joining its neighbours ---- */
static float clip_previous; /* last sample of the previous frame */

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_init_1clip_1distortion(JNIEnv *env, jclass cls) {
    clip_previous = 0;
}

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_release_1clip_1distortion(JNIEnv *env, jclass cls) {
    clip_previous = 0;
}

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_clip_1distortion(JNIEnv *env, jclass cls, jshortArray buf) {
    jsize n = (*env)->GetArrayLength(env, buf);
    jshort *b = (*env)->GetShortArrayElements(env, buf, NULL);
    for (jsize i = 0; i < n;) {
        int sign = b[i] >= CLIP_LEVEL ? 1 : b[i] <= -CLIP_LEVEL ? -1 : 0;
        if (sign == 0) {
            i++;
            continue;
        }
        jsize start = i;
        while (i < n && b[i] * sign >= CLIP_LEVEL) {
            i++;
        }
        float left = start > 0 ? b[start - 1] : clip_previous;
        float right = i < n ? b[i] : left;
        float peak = sign * (float) CLIP_LEVEL;
        for (jsize k = start; k < i; k++) {
            float t = (float) (k - start + 1) / (i - start + 1);
            float base = left + (right - left) * t;
            b[k] = saturate(base + (peak - base) * sinf((float) M_PI * t));
        }
    }
    clip_previous = n > 0 ? b[n - 1] : clip_previous;
    (*env)->ReleaseShortArrayElements(env, buf, b, 0);
}

/* ---- automatic gain: the frame's level moves toward a target, the gain ramping across the frame ---- */
static float agc_gain = 1.0f;

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_init_1agcProcess(JNIEnv *env, jclass cls) {
    agc_gain = 1.0f;
}

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_release_1agcProcess(JNIEnv *env, jclass cls) {
    agc_gain = 1.0f;
}

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_agc_1process(JNIEnv *env, jclass cls, jshortArray buf) {
    jsize n = (*env)->GetArrayLength(env, buf);
    jshort *b = (*env)->GetShortArrayElements(env, buf, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) {
        sum += (double) b[i] * b[i];
    }
    float rms = n > 0 ? (float) sqrt(sum / n) : 0;
    float next = agc_gain;
    if (rms > AGC_NOISE_RMS) {
        float wanted = fminf(fmaxf(AGC_TARGET_RMS / rms, 0.1f), 30.0f);
        next = agc_gain + 0.25f * (wanted - agc_gain);
    }
    for (jsize i = 0; i < n; i++) {
        b[i] = saturate(b[i] * (agc_gain + (next - agc_gain) * (i + 1) / n));
    }
    agc_gain = next;
    (*env)->ReleaseShortArrayElements(env, buf, b, 0);
}

/* ---- bell-mode filter: second-order Butterworth low-pass at 1 kHz, state kept across frames ---- */
static float filter_z1, filter_z2;

JNIEXPORT void JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_filter_1process(JNIEnv *env, jclass cls, jshortArray buf) {
    const float k = tanf((float) M_PI * 1000.0f / FS), q = (float) M_SQRT1_2;
    const float norm = 1.0f / (1.0f + k / q + k * k);
    const float b0 = k * k * norm, b1 = 2.0f * b0, b2 = b0;
    const float a1 = 2.0f * (k * k - 1.0f) * norm, a2 = (1.0f - k / q + k * k) * norm;
    jsize n = (*env)->GetArrayLength(env, buf);
    jshort *b = (*env)->GetShortArrayElements(env, buf, NULL);
    for (jsize i = 0; i < n; i++) {
        float x = b[i], y = b0 * x + filter_z1;
        filter_z1 = b1 * x - a1 * y + filter_z2;
        filter_z2 = b2 * x - a2 * y;
        b[i] = saturate(y);
    }
    (*env)->ReleaseShortArrayElements(env, buf, b, 0);
}

/* ---- heart rate: the period of the sound's envelope, by autocorrelation over 40 to 200 bpm ---- */
JNIEXPORT jint JNICALL Java_com_talnozo_minttialgolib_AlgoHelper_getHeartRate(JNIEnv *env, jclass cls, jshortArray data) {
    const int min_lag = ENV_RATE * 60 / 200, max_lag = ENV_RATE * 60 / 40;
    jsize n = (*env)->GetArrayLength(env, data);
    int m = n / ENV_BLOCK;
    if (m <= min_lag + 1) {
        return 0;
    }
    jshort *d = (*env)->GetShortArrayElements(env, data, NULL);
    float *envelope = calloc(m, sizeof(float));
    float mean = 0, energy = 0;
    for (int j = 0; j < m; j++) {
        for (int i = 0; i < ENV_BLOCK; i++) {
            envelope[j] += fabsf(d[j * ENV_BLOCK + i]);
        }
        envelope[j] /= ENV_BLOCK;
        mean += envelope[j] / m;
    }
    (*env)->ReleaseShortArrayElements(env, data, d, JNI_ABORT);
    for (int j = 0; j < m; j++) {
        envelope[j] -= mean;
        energy += envelope[j] * envelope[j];
    }
    int top = max_lag + 1 < m - 1 ? max_lag + 1 : m - 1;
    float corr[top + 1];
    int best = 0;
    for (int lag = min_lag - 1; lag <= top; lag++) {
        corr[lag] = 0;
        for (int j = 0; j + lag < m; j++) {
            corr[lag] += envelope[j] * envelope[j + lag];
        }
        corr[lag] /= energy > 0 ? energy : 1;
        if (lag >= min_lag && lag < top && (best == 0 || corr[lag] > corr[best])) {
            best = lag;
        }
    }
    free(envelope);
    /* A quiet window (an envelope that hardly moves) or a weak period holds no beat. */
    if (energy < m * 100.0f || best == 0 || corr[best] < 0.25f) {
        return 0;
    }
    float curve = corr[best - 1] - 2 * corr[best] + corr[best + 1];
    float lag = best + (curve < 0 ? 0.5f * (corr[best - 1] - corr[best + 1]) / curve : 0);
    return (jint) lrintf(60.0f * ENV_RATE / lag);
}
