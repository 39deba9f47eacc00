/* libfileutils: ZennoRelVpnService.setBlocking(fd, block), sets (block != 0) or clears O_NONBLOCK. */
#include <jni.h>
#include <fcntl.h>

JNIEXPORT void JNICALL Java_org_zennorel_vpn_lib_ZennoRelVpnService_setBlocking(JNIEnv *env, jclass cls, jint fd, jint block) {
    int flags = fcntl(fd, F_GETFL, 0);
    if (flags < 0) return;
    fcntl(fd, F_SETFL, block ? (flags & ~O_NONBLOCK) : (flags | O_NONBLOCK));
}
