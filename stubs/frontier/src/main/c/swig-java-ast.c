/*
 * Stand-in for the native analysis library (swig-java-ast). Its SWIG proxy classes in package
 * FrontierAPISwig are plain Java here, so this library only has to exist for
 * System.loadLibrary("swig-java-ast"); it does nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_8;
}
