/*
 * Stand-in for the vendor's native library librtconnection.so, which can't be had here. It holds
 * only the JNI function that RtPcsc declares and keeps a global reference to the context it gets,
 * as the real library keeps it for its later calls into BindingsStorage.
 */
#include <jni.h>
#include <stdio.h>

static jobject appContext;

JNIEXPORT void JNICALL
Java_ru_ralvitor_rtpcsc_RtPcsc_setNativeAppContext(JNIEnv *env, jclass clazz, jobject context) {
    // A global reference keeps the context valid after this call returns.
    appContext = (*env)->NewGlobalRef(env, context);
    fprintf(stderr, "rtconnection stand-in: app context kept\n");
}
