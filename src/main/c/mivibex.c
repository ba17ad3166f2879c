/*
 * libmivibex: the password hash and the request signature of the app (User's external funs).
 * Digests are taken with java.security.MessageDigest through JNI, so only the JDK's headers are needed.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *package_name;  /* kept by nativeInit: the key of calls signed without a user */
static jlong login_uid;     /* kept by nativeLogin */
static char *login_sig;

static char *dup_string(JNIEnv *env, jstring str) {
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return copy;
}

static jobject new_digest(JNIEnv *env, jclass *cls) {
    *cls = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID get_instance = (*env)->GetStaticMethodID(env, *cls, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    return (*env)->CallStaticObjectMethod(env, *cls, get_instance, (*env)->NewStringUTF(env, "SHA-256"));
}

static void update_array(JNIEnv *env, jclass cls, jobject digest, jbyteArray bytes) {
    (*env)->CallVoidMethod(env, digest, (*env)->GetMethodID(env, cls, "update", "([B)V"), bytes);
}

static void update(JNIEnv *env, jclass cls, jobject digest, const void *data, jsize len) {
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, data);
    update_array(env, cls, digest, bytes);
    (*env)->DeleteLocalRef(env, bytes);
}

static jbyteArray finish(JNIEnv *env, jclass cls, jobject digest) {
    return (*env)->CallObjectMethod(env, digest, (*env)->GetMethodID(env, cls, "digest", "()[B"));
}

static void put_long(unsigned char *out, jlong value) {
    for (int i = 7; i >= 0; i--, value >>= 8) {
        out[i] = (unsigned char) (value & 0xff);
    }
}

JNIEXPORT void JNICALL Java_com_mivibex_taijijiaoxue_data_User_00024Companion_nativeInit(
        JNIEnv *env, jobject thiz, jobject ctx) {
    jclass cls = (*env)->GetObjectClass(env, ctx);
    jmethodID get_name = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
    free(package_name);
    package_name = dup_string(env, (*env)->CallObjectMethod(env, ctx, get_name));
}

JNIEXPORT void JNICALL Java_com_mivibex_taijijiaoxue_data_User_00024Companion_nativeLogin(
        JNIEnv *env, jobject thiz, jlong uid, jstring sig) {
    free(login_sig);
    login_sig = dup_string(env, sig);
    login_uid = uid;
}

/* SHA-256 of the password's UTF-8 bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_mivibex_taijijiaoxue_data_User_00024Companion_getPwd(
        JNIEnv *env, jobject thiz, jstring password) {
    jclass cls;
    jobject digest = new_digest(env, &cls);
    jmethodID get_bytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, password), "getBytes",
            "(Ljava/lang/String;)[B");
    update_array(env, cls, digest,
            (*env)->CallObjectMethod(env, password, get_bytes, (*env)->NewStringUTF(env, "UTF-8")));
    return finish(env, cls, digest);
}

/*
 * SHA-256 over the first len bytes of buf, time and uid as 8-byte big-endian numbers, then the key:
 * the signed-in user's sig when uid is that user's id and not 0, otherwise the package name.
 */
JNIEXPORT jbyteArray JNICALL Java_com_mivibex_taijijiaoxue_data_User_00024Companion_getSign(
        JNIEnv *env, jobject thiz, jbyteArray buf, jint len, jlong time, jlong uid) {
    jclass cls;
    jobject digest = new_digest(env, &cls);
    jbyte *body = (*env)->GetByteArrayElements(env, buf, NULL);
    update(env, cls, digest, body, len);
    (*env)->ReleaseByteArrayElements(env, buf, body, JNI_ABORT);
    unsigned char numbers[16];
    put_long(numbers, time);
    put_long(numbers + 8, uid);
    update(env, cls, digest, numbers, sizeof(numbers));
    const char *key = (uid != 0 && uid == login_uid && login_sig) ? login_sig : package_name;
    if (key) {
        update(env, cls, digest, key, (jsize) strlen(key));
    }
    return finish(env, cls, digest);
}
