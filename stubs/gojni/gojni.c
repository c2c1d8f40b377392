/*
 * Stand-in for the Go side of gomobile's libgojni.so: the three libbox value types ApiError,
 * ConnectionInfo and ServiceStatusMessage. Each object lives here under its refnum; a number field
 * (Code or Status) and up to three object fields (strings or nested proxies) are kept as set.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

typedef struct {
    jlong number;
    jobject refs[3];
} go_object;

static go_object *objects;
static jint count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jint new_object(void) {
    pthread_mutex_lock(&lock);
    go_object *grown = realloc(objects, sizeof(go_object) * (count + 1));
    jint refnum = 0;
    if (grown != NULL) {
        objects = grown;
        objects[count] = (go_object){0, {NULL, NULL, NULL}};
        refnum = ++count;
    }
    pthread_mutex_unlock(&lock);
    return refnum;
}

static go_object *object_of(JNIEnv *env, jobject proxy) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, proxy), "refnum", "I");
    jint refnum = (*env)->GetIntField(env, proxy, field);
    pthread_mutex_lock(&lock);
    go_object *object = refnum > 0 && refnum <= count ? &objects[refnum - 1] : NULL;
    pthread_mutex_unlock(&lock);
    return object;
}

static jobject get_ref(JNIEnv *env, jobject proxy, int slot) {
    go_object *object = object_of(env, proxy);
    return object == NULL || object->refs[slot] == NULL ? NULL : (*env)->NewLocalRef(env, object->refs[slot]);
}

static void set_ref(JNIEnv *env, jobject proxy, int slot, jobject value) {
    go_object *object = object_of(env, proxy);
    if (object == NULL) return;
    if (object->refs[slot] != NULL) (*env)->DeleteGlobalRef(env, object->refs[slot]);
    object->refs[slot] = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

static jlong get_number(JNIEnv *env, jobject proxy) {
    go_object *object = object_of(env, proxy);
    return object == NULL ? 0 : object->number;
}

static void set_number(JNIEnv *env, jobject proxy, jlong value) {
    go_object *object = object_of(env, proxy);
    if (object != NULL) object->number = value;
}

#define NEW(type) \
    JNIEXPORT jint JNICALL Java_io_nekohasekai_libbox_##type##__1_1New(JNIEnv *env, jclass clazz) { return new_object(); }
#define REF(type, name, slot, jtype) \
    JNIEXPORT jtype JNICALL Java_io_nekohasekai_libbox_##type##_get##name(JNIEnv *env, jobject self) { return (jtype) get_ref(env, self, slot); } \
    JNIEXPORT void JNICALL Java_io_nekohasekai_libbox_##type##_set##name(JNIEnv *env, jobject self, jtype value) { set_ref(env, self, slot, value); }

NEW(ApiError)
REF(ApiError, Message, 0, jstring)
JNIEXPORT jlong JNICALL Java_io_nekohasekai_libbox_ApiError_getCode(JNIEnv *env, jobject self) { return get_number(env, self); }
JNIEXPORT void JNICALL Java_io_nekohasekai_libbox_ApiError_setCode(JNIEnv *env, jobject self, jlong value) { set_number(env, self, value); }
JNIEXPORT jstring JNICALL Java_io_nekohasekai_libbox_ApiError_error(JNIEnv *env, jobject self) { return (jstring) get_ref(env, self, 0); }

NEW(ConnectionInfo)
REF(ConnectionInfo, Protocol, 0, jstring)
REF(ConnectionInfo, RelayIP, 1, jstring)
REF(ConnectionInfo, UpStream, 2, jstring)

NEW(ServiceStatusMessage)
REF(ServiceStatusMessage, ConnInfo, 0, jobject)
REF(ServiceStatusMessage, ApiError, 1, jobject)
JNIEXPORT jint JNICALL Java_io_nekohasekai_libbox_ServiceStatusMessage_getStatus(JNIEnv *env, jobject self) { return (jint) get_number(env, self); }
JNIEXPORT void JNICALL Java_io_nekohasekai_libbox_ServiceStatusMessage_setStatus(JNIEnv *env, jobject self, jint value) { set_number(env, self, value); }
