/*
 * Stand-in for libairlink, the Wi-Fi set-up ("AirLink") sender that airlink/AirlinkManager.java
 * loads. The real library broadcasts the network's name and password to a camera waiting to be
 * set up; no such camera is rebuilt here, so nothing is sent: the calls keep the sender's state
 * and answer 0 (done) or -1 (start before init).
 */
#include <jni.h>

static int initialised, sending;

JNIEXPORT jint JNICALL Java_dssl_client_airlink_AirlinkManager_initAirlink(JNIEnv *env, jobject self)
{
    initialised = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_dssl_client_airlink_AirlinkManager_startAirlink(JNIEnv *env, jobject self,
        jstring ssid, jstring password, jcharArray passwordBytes, jstring localIp, jbyte version)
{
    if (!initialised) return -1;
    sending = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_dssl_client_airlink_AirlinkManager_stopAirlink(JNIEnv *env, jobject self)
{
    sending = 0;
    return 0;
}
