/* Stand-in for the native game (libthreeaces.so: the Cocos2d-x engine and the game's C++ code),
 * which is not part of this repo. It implements every Java native method of the project and
 * reports each call with its arguments through android.util.Log under the tag "threeaces":
 * "<method> [<delegate>] <text>". */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(JNIEnv *env, const char *name, const char *delegate, jstring text)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "";
    size_t size = strlen(name) + strlen(delegate) + strlen(chars) + 3;
    char *line = malloc(size);
    snprintf(line, size, "%s %s%s", name, delegate, chars);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "threeaces"),
                                (*env)->NewStringUTF(env, line));
    free(line);
    if (text) (*env)->ReleaseStringUTFChars(env, text, chars);
}

static void reportDelegate(JNIEnv *env, const char *name, jint delegate, jstring text)
{
    char number[16];
    snprintf(number, sizeof number, "%d ", delegate);
    report(env, name, number, text);
}

#define PURCHASES(name) JNIEXPORT void JNICALL \
    Java_com_norletor_norletor_purchases_PurchasesHalper_##name(JNIEnv *env, jobject self, jstring text) \
    { report(env, #name, "", text); }

#define DELEGATE(cls, name) JNIEXPORT void JNICALL \
    Java_com_norletor_norletor_facebook_##cls##_##name(JNIEnv *env, jobject self, jint delegate, jstring text) \
    { reportDelegate(env, #name, delegate, text); }

PURCHASES(nativePriceDidComplateLoad)
PURCHASES(nativeDidComplatePurchase)
PURCHASES(nativePriceDidFailLoad)
DELEGATE(FBLoginDelegate, nativeLoginDidFail)
DELEGATE(FBDialogDelegate, nativeDialogDidComplete)
DELEGATE(FBDialogDelegate, nativeDialogDidFail)
DELEGATE(FBRequestDelegate, nativeRequestDidComplete)
DELEGATE(FBRequestDelegate, nativeRequestDidFail)

JNIEXPORT void JNICALL
Java_com_norletor_norletor_facebook_FBLoginDelegate_nativeLoginDidComplete(JNIEnv *env, jobject self, jint delegate)
{
    reportDelegate(env, "nativeLoginDidComplete", delegate, NULL);
}
