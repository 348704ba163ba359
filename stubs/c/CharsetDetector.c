/*
 * Stand-in for libCharsetDetector.so, the native half of
 * org.mozilla.charsetdetector.CharsetDetector (get_encoding(path)).
 * It hands the file's bytes to Debian's libuchardet and returns the charset name it finds,
 * "" when it finds none, or null when the file cannot be read.
 */
#include <jni.h>
#include <stdio.h>
#include <uchardet/uchardet.h>

JNIEXPORT jstring JNICALL
Java_org_mozilla_charsetdetector_CharsetDetector_get_1encoding(JNIEnv *env, jclass clazz,
        jstring path)
{
    const char *p;
    FILE *f;
    char buf[4096];
    size_t n;
    uchardet_t ud;
    jstring result;

    if (path == NULL)
        return NULL;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return NULL;
    f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL)
        return NULL;

    ud = uchardet_new();
    while ((n = fread(buf, 1, sizeof(buf), f)) > 0) {
        if (uchardet_handle_data(ud, buf, n) != 0)
            break;
    }
    fclose(f);
    uchardet_data_end(ud);
    result = (*env)->NewStringUTF(env, uchardet_get_charset(ud));
    uchardet_delete(ud);
    return result;
}
