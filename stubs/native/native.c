/*
 * Stand-in for libnative, the app's media library that MainActivity loads; here it holds the
 * talk-back natives of audio/AudioReceiver.java. sendVoice posts each voice packet to the URL it
 * is given, as the Java path through SimpleHttpNetworking does (through the JVM's
 * HttpURLConnection, so the app's trust settings apply), and keeps the reply's error code and the
 * streak of failed posts for reownErrorString and getTimeoutResponsesStreak.
 * computeFrequencyPowers splits 8 kHz PCM into BANDS bands of FRAME-sample DFT frames and returns,
 * per band, its level in dB summed over the samples (so that dividing by the sample count gives
 * the mean level); samples short of a whole frame are kept for the next call.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 200
#define BANDS 10

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char error[256];
static int streak;
static jobject current;

static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    va_list ap;
    va_start(ap, sig);
    jobject r = NULL;
    if (m && sig[strlen(sig) - 1] == 'V') (*env)->CallVoidMethodV(env, o, m, ap);
    else if (m && sig[strlen(sig) - 1] == 'I') (*env)->CallIntMethodV(env, o, m, ap);
    else if (m) r = (*env)->CallObjectMethodV(env, o, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT void JNICALL Java_dssl_client_audio_AudioReceiver_sendVoice(JNIEnv *env, jobject self, jstring url, jbyteArray data)
{
    jclass U = (*env)->FindClass(env, "java/net/URL");
    jobject u = (*env)->NewObject(env, U, (*env)->GetMethodID(env, U, "<init>", "(Ljava/lang/String;)V"), url);
    jobject c = failed(env) ? NULL : call(env, u, "openConnection", "()Ljava/net/URLConnection;");
    if (failed(env) || !c) {
        pthread_mutex_lock(&mu);
        streak++;
        pthread_mutex_unlock(&mu);
        return;
    }
    pthread_mutex_lock(&mu);
    current = (*env)->NewGlobalRef(env, c);
    pthread_mutex_unlock(&mu);
    call(env, c, "setConnectTimeout", "(I)V", 1000);
    call(env, c, "setReadTimeout", "(I)V", 500);
    call(env, c, "setDoOutput", "(Z)V", JNI_TRUE);
    call(env, c, "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V",
         (*env)->NewStringUTF(env, "Content-Type"), (*env)->NewStringUTF(env, "application/octet-stream"));
    jobject out = call(env, c, "getOutputStream", "()Ljava/io/OutputStream;");
    if (!failed(env) && out) {
        call(env, out, "write", "([B)V", data);
        call(env, out, "close", "()V");
    }
    jobject in = failed(env) ? NULL : call(env, c, "getInputStream", "()Ljava/io/InputStream;");
    jobject body = failed(env) || !in ? NULL : call(env, in, "readAllBytes", "()[B");
    int timeout = failed(env) || !body;
    if (in) { call(env, in, "close", "()V"); failed(env); }
    char reply[1024] = "";
    if (body) {
        jsize n = (*env)->GetArrayLength(env, body);
        if (n > (jsize)sizeof reply - 1) n = sizeof reply - 1;
        (*env)->GetByteArrayRegion(env, body, 0, n, (jbyte *)reply);
        reply[n] = 0;
    }
    pthread_mutex_lock(&mu);
    if (current) (*env)->DeleteGlobalRef(env, current);
    current = NULL;
    streak = timeout ? streak + 1 : 0;
    const char *s = strstr(reply, "\"success\"");
    const char *code = strstr(reply, "\"error_code\"");
    if (!timeout && s && atoi(strchr(s, ':') ? strchr(s, ':') + 1 : "0") != 1) {
        const char *v = code && strchr(code + 12, '"') ? strchr(code + 12, '"') + 1 : "";
        snprintf(error, sizeof error, "%.*s", (int)strcspn(v, "\""), v);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_dssl_client_audio_AudioReceiver_stopSendingVoice(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    jobject c = current ? (*env)->NewLocalRef(env, current) : NULL;
    streak = 0;
    error[0] = 0;
    pthread_mutex_unlock(&mu);
    if (c) { call(env, c, "disconnect", "()V"); failed(env); }
}

JNIEXPORT jstring JNICALL Java_dssl_client_audio_AudioReceiver_reownErrorString(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    jstring s = (*env)->NewStringUTF(env, error);
    error[0] = 0;
    pthread_mutex_unlock(&mu);
    return s;
}

JNIEXPORT jint JNICALL Java_dssl_client_audio_AudioReceiver_getTimeoutResponsesStreak(JNIEnv *env, jobject self)
{
    return streak;
}

static short pending[FRAME];
static int npending;

JNIEXPORT jdoubleArray JNICALL Java_dssl_client_audio_AudioReceiver_computeFrequencyPowers(JNIEnv *env, jclass cls, jshortArray samples)
{
    jsize n = (*env)->GetArrayLength(env, samples);
    jshort *in = (*env)->GetShortArrayElements(env, samples, NULL);
    double powers[BANDS] = { 0 };
    pthread_mutex_lock(&mu);
    for (jsize i = 0; i < n; i++) {
        pending[npending++] = in[i];
        if (npending < FRAME) continue;
        npending = 0;
        for (int b = 0; b < BANDS; b++) {
            double band = 0;
            for (int k = 1 + b * FRAME / 2 / BANDS; k <= (b + 1) * FRAME / 2 / BANDS; k++) {
                double re = 0, im = 0;
                for (int t = 0; t < FRAME; t++) {
                    re += pending[t] * cos(2 * M_PI * k * t / FRAME);
                    im -= pending[t] * sin(2 * M_PI * k * t / FRAME);
                }
                band += 2 * (re * re + im * im) / ((double)FRAME * FRAME);
            }
            powers[b] += FRAME * 10 * log10(1 + band);
        }
    }
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);
    jdoubleArray out = (*env)->NewDoubleArray(env, BANDS);
    (*env)->SetDoubleArrayRegion(env, out, 0, BANDS, powers);
    return out;
}

JNIEXPORT void JNICALL Java_dssl_client_audio_AudioReceiver_discardFrequencyComputingState(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    npending = 0;
    pthread_mutex_unlock(&mu);
}
