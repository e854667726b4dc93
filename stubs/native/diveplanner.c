/*
 * Stand-in for the native library "Diveplanner" (no registry serves it): a JNI shim that
 * exports every external fun the app calls and hands each call to the Kotlin engine in
 * stubs/nativelib (class nativelib.NativeLibrary). FindClass from inside a native method uses
 * the class loader of the calling class, so the engine is looked up in the same loader as the
 * app (Robolectric's sandbox).
 */
#include <jni.h>

static jmethodID engineMethod(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "nativelib/NativeLibrary");
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jstring callString(JNIEnv *env, const char *name, jstring arg)
{
    jclass cls;
    jmethodID method = engineMethod(env, &cls, name, "(Ljava/lang/String;)Ljava/lang/String;");
    if (method == NULL)
        return NULL;
    return (jstring)(*env)->CallStaticObjectMethod(env, cls, method, arg);
}

static void callVoid(JNIEnv *env, const char *name, jstring arg)
{
    jclass cls;
    jmethodID method = engineMethod(env, &cls, name, arg ? "(Ljava/lang/String;)V" : "()V");
    if (method == NULL)
        return;
    if (arg)
        (*env)->CallStaticVoidMethod(env, cls, method, arg);
    else
        (*env)->CallStaticVoidMethod(env, cls, method);
}

JNIEXPORT jstring JNICALL
Java_com_valvavel_diveplanner_APIAdapterKtKt_jniCallLibrary(JNIEnv *env, jclass cls, jstring request)
{
    return callString(env, "callLibrary", request);
}

JNIEXPORT jstring JNICALL
Java_com_valvavel_diveplanner_headlessinterface_HeadlessAPIKt_jniCallInterface(JNIEnv *env, jclass cls, jstring request)
{
    return callString(env, "callInterface", request);
}

JNIEXPORT void JNICALL
Java_com_valvavel_diveplanner_utility_LocalizeKt_jniSetResourcesPath(JNIEnv *env, jclass cls, jstring path)
{
    callVoid(env, "setResourcesPath", path);
}

JNIEXPORT void JNICALL
Java_com_valvavel_diveplanner_utility_LocalizeKt_jniLoadLanguage(JNIEnv *env, jclass cls, jstring language)
{
    callVoid(env, "loadLanguage", language);
}

JNIEXPORT jstring JNICALL
Java_com_valvavel_diveplanner_utility_LocalizeKt_jniGetLocalizedString(JNIEnv *env, jclass cls, jstring key)
{
    return callString(env, "getLocalizedString", key);
}

JNIEXPORT void JNICALL
Java_com_valvavel_diveplanner_headlessinterface_NotificationsCenterKt_jniSubscribeForMessage(JNIEnv *env, jclass cls, jstring message)
{
    callVoid(env, "subscribeForMessage", message);
}

JNIEXPORT void JNICALL
Java_com_valvavel_diveplanner_headlessinterface_NotificationsCenterKt_jniUnsubscribeForMessage(JNIEnv *env, jclass cls, jstring message)
{
    callVoid(env, "unsubscribeForMessage", message);
}

JNIEXPORT void JNICALL
Java_com_valvavel_diveplanner_headlessinterface_NotificationsCenterKt_jniRunEventLoopOnce(JNIEnv *env, jclass cls)
{
    callVoid(env, "runEventLoopOnce", NULL);
}
