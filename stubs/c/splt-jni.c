/*
 * Stand-in for libsplt-jni.so, the native half of com.melrolia.music.CutActivity's MP3 cutter
 * (splt_mp3_file, initSpltJNI). It runs Debian's mp3splt program, which writes the part
 * between the two times to the destination file, and reports the end through the activity's
 * callbacks: splt_callback2(status, exit code) and splt_callback(status), status 8 when the
 * cut is done and 9 when it failed.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define SPLT_DONE 8
#define SPLT_ERROR 9

extern char **environ;

struct job {
    JavaVM *vm;
    jclass clazz;
    jobject weak_this;
    pid_t pid;
    char *dst;
};

/* The cut splt_mp3_file started; initSpltJNI then waits for it on a thread of its own. */
static pid_t s_pid = -1;
static char *s_dst;

/* mp3splt's time format: minutes.seconds.hundredths */
static void splt_time(char *buf, size_t len, jint ms)
{
    snprintf(buf, len, "%d.%02d.%02d", ms / 60000, ms / 1000 % 60, ms % 1000 / 10);
}

/* srcFile: {source path, destination path}; time_ms: {begin, end}. 0 when the cut started. */
JNIEXPORT jint JNICALL
Java_com_melrolia_music_CutActivity_splt_1mp3_1file(JNIEnv *env, jobject thiz,
        jobjectArray srcFile, jintArray time_ms)
{
    jstring jsrc, jdst;
    const char *src, *dst;
    jint t[2];
    char begin[32], end[32];
    posix_spawn_file_actions_t fa;
    pid_t pid;
    int rc;

    if (srcFile == NULL || time_ms == NULL || (*env)->GetArrayLength(env, srcFile) < 2
            || (*env)->GetArrayLength(env, time_ms) < 2)
        return -1;
    jsrc = (jstring) (*env)->GetObjectArrayElement(env, srcFile, 0);
    jdst = (jstring) (*env)->GetObjectArrayElement(env, srcFile, 1);
    if (jsrc == NULL || jdst == NULL)
        return -1;
    (*env)->GetIntArrayRegion(env, time_ms, 0, 2, t);
    splt_time(begin, sizeof(begin), t[0]);
    splt_time(end, sizeof(end), t[1]);

    src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    dst = (*env)->GetStringUTFChars(env, jdst, NULL);
    {
        /* -o - writes the cut to stdout, opened here on the destination file */
        char *argv[] = { "mp3splt", "-q", "-f", "-o", "-", (char *) src, begin, end, NULL };
        posix_spawn_file_actions_init(&fa);
        posix_spawn_file_actions_addopen(&fa, 1, dst, O_WRONLY | O_CREAT | O_TRUNC, 0644);
        rc = posix_spawnp(&pid, "mp3splt", &fa, NULL, argv, environ);
        posix_spawn_file_actions_destroy(&fa);
    }
    if (rc == 0) {
        free(s_dst);
        s_pid = pid;
        s_dst = strdup(dst);
    } else {
        fprintf(stderr, "splt-jni: cannot run mp3splt for %s: %s\n", dst, strerror(rc));
    }
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdst, dst);
    return rc == 0 ? 0 : -1;
}

static void *wait_cut(void *arg)
{
    struct job *job = arg;
    JNIEnv *env;
    int st = 0, code, status;
    jobject activity;
    jmethodID mid;

    while (waitpid(job->pid, &st, 0) < 0 && errno == EINTR)
        ;
    code = WIFEXITED(st) ? WEXITSTATUS(st) : -1;
    status = code == 0 ? SPLT_DONE : SPLT_ERROR;
    if (status == SPLT_ERROR)
        unlink(job->dst);

    if ((*job->vm)->AttachCurrentThread(job->vm, (void **) &env, NULL) == JNI_OK) {
        mid = (*env)->GetStaticMethodID(env, job->clazz, "splt_callback2", "(II)V");
        if (mid != NULL)
            (*env)->CallStaticVoidMethod(env, job->clazz, mid, status, code);
        (*env)->ExceptionClear(env);
        mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, job->weak_this), "get",
                "()Ljava/lang/Object;");
        activity = mid != NULL ? (*env)->CallObjectMethod(env, job->weak_this, mid) : NULL;
        (*env)->ExceptionClear(env);
        if (activity != NULL) {
            mid = (*env)->GetMethodID(env, job->clazz, "splt_callback", "(I)V");
            if (mid != NULL)
                (*env)->CallVoidMethod(env, activity, mid, status);
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteGlobalRef(env, job->weak_this);
        (*env)->DeleteGlobalRef(env, job->clazz);
        (*job->vm)->DetachCurrentThread(job->vm);
    }
    free(job->dst);
    free(job);
    return NULL;
}

/* weak_this: a WeakReference to the activity the end of the cut is reported to. */
JNIEXPORT void JNICALL
Java_com_melrolia_music_CutActivity_initSpltJNI(JNIEnv *env, jobject thiz, jobject weak_this)
{
    struct job *job;
    pthread_t thread;

    if (s_pid < 0)
        return;
    job = malloc(sizeof(*job));
    (*env)->GetJavaVM(env, &job->vm);
    job->clazz = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    job->weak_this = (*env)->NewGlobalRef(env, weak_this);
    job->pid = s_pid;
    job->dst = s_dst;
    s_pid = -1;
    s_dst = NULL;
    if (pthread_create(&thread, NULL, wait_cut, job) == 0)
        pthread_detach(thread);
}
