/*
 * Stands in for libGCIP_Android, the scanner vendor's native bubble-sheet reader, bound over JNI
 * to com.obdera.sdk.gcip.GCIPAndroid. It is a device-side reader and is not rebuilt: this stand-in
 * finds no form in any frame, and its licence handshake refuses every challenge response.
 * Built by the pom (antrun, gcc) into target/native/libGCIP_Android.so.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_getChallenge(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "no-licence");
}

/* The handshake always refuses: no response unlocks the reader. */
JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_setChallengeResponse(JNIEnv *env, jobject self, jstring response) {
}

JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_setDebugDir(JNIEnv *env, jobject self, jstring dir) {
}

JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_setGcipV2(JNIEnv *env, jobject self, jboolean enable) {
}

JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_init(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_finit(JNIEnv *env, jobject self) {
}

/* No form is found: no corners, and the last scan stays empty. */
JNIEXPORT jobjectArray JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_readImage(JNIEnv *env, jobject self, jint width, jint height, jbyteArray yuv, jboolean isHighRes) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_getLastScan(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
