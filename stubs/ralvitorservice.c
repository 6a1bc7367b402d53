/*
 * Native part of the stand-in for the Control Panel app's RalvitorService (stubs/java): the
 * connected Unix socket pair it hands out, since ParcelFileDescriptor.createSocketPair gives no
 * real descriptors under Robolectric.
 */
#include <errno.h>
#include <jni.h>
#include <string.h>
#include <sys/socket.h>

JNIEXPORT jintArray JNICALL
Java_ru_ralvitor_stubs_RalvitorService_socketPair(JNIEnv *env, jclass clazz) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_STREAM, 0, fds) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), strerror(errno));
        return NULL;
    }
    const jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}
