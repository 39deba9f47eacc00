/* libprocessutils: ClientResolver.getUidName(uid, names), the user name of a uid into names[0]. */
#include <jni.h>
#include <pwd.h>
#include <sys/types.h>

JNIEXPORT jboolean JNICALL Java_org_zennorel_vpn_lib_ClientResolver_getUidName(JNIEnv *env, jclass cls, jint uid, jobjectArray names) {
    struct passwd *pw = getpwuid((uid_t) uid);
    if (pw == NULL || pw->pw_name == NULL || names == NULL || (*env)->GetArrayLength(env, names) < 1)
        return JNI_FALSE;
    (*env)->SetObjectArrayElement(env, names, 0, (*env)->NewStringUTF(env, pw->pw_name));
    return JNI_TRUE;
}
