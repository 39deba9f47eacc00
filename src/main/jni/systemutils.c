/* libsystemutils: SystemUtils.getabi(), the ABI folder name of this machine's processor. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_org_zennorel_vpn_lib_SystemUtils_getabi(JNIEnv *env, jclass cls) {
#if defined(__aarch64__)
    return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__arm__)
    return (*env)->NewStringUTF(env, "armeabi-v7a");
#elif defined(__x86_64__)
    return (*env)->NewStringUTF(env, "x86_64");
#else
    return (*env)->NewStringUTF(env, "x86");
#endif
}
