/* Stand-in for the native audio core "plukcore": packs 16-bit samples into byte buffers. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CHUNK_SIZE 4096
#define BUFFER_CAPACITY 32768

/* State behind a handle from _open. */
typedef struct {
    jobject parent;   /* global ref to the NativeCore */
    char *label;      /* the file name, kept only as a label */
} core_state;

JNIEXPORT jint JNICALL
Java_net_pridano_arcanum_c_NativeCore__1getChunkSize(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return CHUNK_SIZE;
}

JNIEXPORT jint JNICALL
Java_net_pridano_arcanum_c_NativeCore__1getBufferCapacity(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return BUFFER_CAPACITY;
}

JNIEXPORT jlong JNICALL
Java_net_pridano_arcanum_c_NativeCore__1open(JNIEnv *env, jclass cls, jobject parent, jstring fileName)
{
    core_state *state;
    (void) cls;

    if (parent == NULL) {
        return 0;
    }
    state = calloc(1, sizeof(core_state));
    if (state == NULL) {
        return 0;
    }
    if (fileName != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, fileName, NULL);
        if (chars == NULL) {
            free(state);
            return 0;
        }
        state->label = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, fileName, chars);
    }
    state->parent = (*env)->NewGlobalRef(env, parent);
    if (state->parent == NULL) {
        free(state->label);
        free(state);
        return 0;
    }
    return (jlong) (intptr_t) state;
}

JNIEXPORT void JNICALL
Java_net_pridano_arcanum_c_NativeCore__1close(JNIEnv *env, jclass cls, jlong handle)
{
    core_state *state = (core_state *) (intptr_t) handle;
    (void) cls;

    if (state == NULL) {
        return;
    }
    (*env)->DeleteGlobalRef(env, state->parent);
    free(state->label);
    free(state);
}

JNIEXPORT void JNICALL
Java_net_pridano_arcanum_c_NativeCore__1process(JNIEnv *env, jclass cls, jlong handle,
        jobject chunk, jobject buffer)
{
    core_state *state = (core_state *) (intptr_t) handle;
    jclass chunkClass, bufferClass, parentClass;
    jfieldID chunkData, bufferData, bufferLength;
    jmethodID submit;
    jshortArray samples;
    jbyteArray bytes;
    jshort *in;
    jbyte *out;
    jsize count, capacity, i;
    jint length;
    (void) cls;

    if (state == NULL || chunk == NULL || buffer == NULL) {
        return;
    }

    chunkClass = (*env)->GetObjectClass(env, chunk);
    chunkData = (*env)->GetFieldID(env, chunkClass, "data", "[S");
    if (chunkData == NULL) {
        return;
    }
    bufferClass = (*env)->GetObjectClass(env, buffer);
    bufferData = (*env)->GetFieldID(env, bufferClass, "data", "[B");
    if (bufferData == NULL) {
        return;
    }
    bufferLength = (*env)->GetFieldID(env, bufferClass, "length", "I");
    if (bufferLength == NULL) {
        return;
    }
    parentClass = (*env)->GetObjectClass(env, state->parent);
    submit = (*env)->GetMethodID(env, parentClass, "submit",
            "(Lnet/pridano/arcanum/c/Buffer;)Lnet/pridano/arcanum/c/Buffer;");
    if (submit == NULL) {
        return;
    }

    samples = (*env)->GetObjectField(env, chunk, chunkData);
    if (samples == NULL) {
        return;
    }
    count = (*env)->GetArrayLength(env, samples);
    /* Copied out, so no Java calls happen while holding array elements. */
    in = malloc(count > 0 ? (size_t) count * sizeof(jshort) : 1);
    if (in == NULL) {
        return;
    }
    (*env)->GetShortArrayRegion(env, samples, 0, count, in);

    bytes = (*env)->GetObjectField(env, buffer, bufferData);
    capacity = bytes != NULL ? (*env)->GetArrayLength(env, bytes) : 0;
    length = (*env)->GetIntField(env, buffer, bufferLength);
    out = bytes != NULL ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    if (bytes != NULL && out == NULL) {
        free(in);
        return;
    }

    for (i = 0; i < count; i++) {
        unsigned short sample = (unsigned short) in[i];
        int half;
        for (half = 0; half < 2; half++) {
            if (length >= capacity) {
                /* Full: hand it over and carry on in the buffer submit returns. */
                jobject next;
                if (out != NULL) {
                    (*env)->ReleaseByteArrayElements(env, bytes, out, 0);
                    out = NULL;
                }
                (*env)->SetIntField(env, buffer, bufferLength, length);
                next = (*env)->CallObjectMethod(env, state->parent, submit, buffer);
                if ((*env)->ExceptionCheck(env) || next == NULL) {
                    free(in);
                    return;
                }
                if (bytes != NULL) {
                    (*env)->DeleteLocalRef(env, bytes);
                }
                if (!(*env)->IsSameObject(env, next, buffer)) {
                    (*env)->DeleteLocalRef(env, buffer);
                }
                buffer = next;
                bytes = (*env)->GetObjectField(env, buffer, bufferData);
                capacity = bytes != NULL ? (*env)->GetArrayLength(env, bytes) : 0;
                length = (*env)->GetIntField(env, buffer, bufferLength);
                if (capacity <= length) {
                    /* The new buffer has no room either: give up rather than loop. */
                    free(in);
                    return;
                }
                out = (*env)->GetByteArrayElements(env, bytes, NULL);
                if (out == NULL) {
                    free(in);
                    return;
                }
            }
            out[length++] = (jbyte) (half == 0 ? sample & 0xff : sample >> 8);
        }
    }

    if (out != NULL) {
        (*env)->ReleaseByteArrayElements(env, bytes, out, 0);
    }
    (*env)->SetIntField(env, buffer, bufferLength, length);
    free(in);
}
