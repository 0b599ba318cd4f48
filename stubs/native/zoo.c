/*
 * Stand-in for the native library "zoo" that misc.Util loads. It hides nothing and decodes nothing:
 * getPinkElephant(n) answers with the value that the settings file named by the system property
 * "zoo.settings" gives for n (a line "n=value"), or with an empty array where none is given.
 * The values are this machine's stand-in server routes (stubs/zoo.properties), never the app's own.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jbyteArray bytes(JNIEnv *env, const char *text, jsize len) {
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (result != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) text);
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_zenratra_keosklib_misc_Util_getPinkElephant(JNIEnv *env, jclass clazz, jint num) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "zoo.settings"));
    if (value == NULL) {
        return bytes(env, "", 0);
    }
    const char *path = (*env)->GetStringUTFChars(env, value, NULL);
    FILE *file = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, value, path);
    if (file == NULL) {
        return bytes(env, "", 0);
    }
    char line[1024];
    jbyteArray result = NULL;
    while (result == NULL && fgets(line, sizeof line, file) != NULL) {
        char *end;
        long key = strtol(line, &end, 10);
        if (end != line && *end == '=' && key == num) {
            char *text = end + 1;
            size_t len = strcspn(text, "\r\n");
            result = bytes(env, text, (jsize) len);
        }
    }
    fclose(file);
    return result != NULL ? result : bytes(env, "", 0);
}
