/*
 * JNI side of the engine: each task class's nativeRunTask calls the task's onTaskStart() on the
 * caller's thread, then runs its job on a thread of its own, which calls onTaskUpdate(percent) as
 * it goes and onTaskComplete(errno) once at the end. nativeCancelTask stops the task's running job.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavutil/error.h>
#include <libavutil/log.h>

#include "engine.h"

enum Job { JOB_CUT, JOB_COVER, JOB_AUDIO, JOB_WATERMARK };

struct Task {
    enum Job job;
    jobject object;
    jmethodID on_update;
    jmethodID on_complete;
    JNIEnv *env;
    volatile int canceled;
    int percent;
    char *input, *output, *cover, *graph;
    char **layers;
    int layer_count;
    int64_t start_ms, end_ms;
    Task *next;
};

static JavaVM *java_vm;
static pthread_mutex_t tasks_lock = PTHREAD_MUTEX_INITIALIZER;
static Task *running_tasks;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    java_vm = vm;
    av_log_set_level(AV_LOG_WARNING);
    return JNI_VERSION_1_6;
}

/* A listener's exception is printed and dropped, so that the job's thread goes on. */
static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

int task_progress(Task *task, int percent) {
    percent = percent < 0 ? 0 : percent > 100 ? 100 : percent;
    if (percent != task->percent) {
        task->percent = percent;
        (*task->env)->CallVoidMethod(task->env, task->object, task->on_update, percent);
        clear_exception(task->env);
    }
    return task->canceled;
}

static char *copy_string(JNIEnv *env, jstring string) {
    if (string == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

static void free_task(JNIEnv *env, Task *task) {
    (*env)->DeleteGlobalRef(env, task->object);
    for (int i = 0; i < task->layer_count; i++) {
        free(task->layers[i]);
    }
    free(task->layers);
    free(task->input);
    free(task->output);
    free(task->cover);
    free(task->graph);
    free(task);
}

static int run_job(Task *task) {
    if (task->input == NULL || task->output == NULL) {
        return AVERROR(EINVAL);
    }
    switch (task->job) {
        case JOB_CUT:
            return engine_remux(task, task->input, task->output, ENGINE_AUDIO | ENGINE_VIDEO,
                                task->start_ms, task->end_ms, NULL);
        case JOB_COVER:
            if (task->cover == NULL) {
                return AVERROR(EINVAL);
            }
            return engine_remux(task, task->input, task->output, ENGINE_AUDIO | ENGINE_VIDEO,
                                0, -1, task->cover);
        case JOB_AUDIO:
            return engine_remux(task, task->input, task->output, ENGINE_AUDIO, 0, -1, NULL);
        case JOB_WATERMARK:
            return engine_filter(task, task->input, (const char **) task->layers,
                                 task->layer_count, task->graph, task->output);
    }
    return AVERROR(EINVAL);
}

static void unlink_task(Task *task) {
    pthread_mutex_lock(&tasks_lock);
    for (Task **link = &running_tasks; *link != NULL; link = &(*link)->next) {
        if (*link == task) {
            *link = task->next;
            break;
        }
    }
    pthread_mutex_unlock(&tasks_lock);
}

static void *task_thread(void *arg) {
    Task *task = arg;
    JNIEnv *env;
    (*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL);
    task->env = env;
    int result = run_job(task);
    if (result != 0 && task->output != NULL) {
        remove(task->output);
    }
    unlink_task(task);

    (*env)->CallVoidMethod(env, task->object, task->on_complete, result);
    clear_exception(env);
    free_task(env, task);
    (*java_vm)->DetachCurrentThread(java_vm);
    return NULL;
}

/* Takes the callbacks on the caller's thread, calls onTaskStart() and starts the job's thread. */
static jint start_task(JNIEnv *env, jobject thiz, Task *task) {
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    task->object = (*env)->NewGlobalRef(env, thiz);
    task->on_update = (*env)->GetMethodID(env, clazz, "onTaskUpdate", "(I)V");
    task->on_complete = (*env)->GetMethodID(env, clazz, "onTaskComplete", "(I)V");
    task->percent = -1;
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, clazz, "onTaskStart", "()V"));

    pthread_mutex_lock(&tasks_lock);
    task->next = running_tasks;
    running_tasks = task;
    pthread_mutex_unlock(&tasks_lock);

    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int error = pthread_create(&thread, &attr, task_thread, task);
    pthread_attr_destroy(&attr);
    if (error != 0) {
        unlink_task(task);
        (*env)->CallVoidMethod(env, thiz, task->on_complete, AVERROR(error));
        free_task(env, task);
        return -1;
    }
    return 0;
}

static jint cancel_task(JNIEnv *env, jobject thiz) {
    jint found = 0;
    pthread_mutex_lock(&tasks_lock);
    for (Task *task = running_tasks; task != NULL; task = task->next) {
        if ((*env)->IsSameObject(env, task->object, thiz)) {
            task->canceled = 1;
            found = 1;
        }
    }
    pthread_mutex_unlock(&tasks_lock);
    return found ? 0 : -1;
}

static Task *new_task(JNIEnv *env, enum Job job, jstring input, jstring output) {
    Task *task = calloc(1, sizeof(Task));
    task->job = job;
    task->input = copy_string(env, input);
    task->output = copy_string(env, output);
    return task;
}

JNIEXPORT jint JNICALL Java_com_evtelin_engine_task_VideoCutTask_nativeRunTask(
        JNIEnv *env, jobject thiz, jstring input, jint start, jint end, jstring output) {
    Task *task = new_task(env, JOB_CUT, input, output);
    task->start_ms = start;
    task->end_ms = end;
    return start_task(env, thiz, task);
}

JNIEXPORT jint JNICALL Java_com_evtelin_engine_task_ChangeCoverTask_nativeRunTask(
        JNIEnv *env, jobject thiz, jstring input, jstring cover, jstring output) {
    Task *task = new_task(env, JOB_COVER, input, output);
    task->cover = copy_string(env, cover);
    return start_task(env, thiz, task);
}

JNIEXPORT jint JNICALL Java_com_evtelin_engine_task_ExportAudioTask_nativeRunTask(
        JNIEnv *env, jobject thiz, jstring input, jstring output) {
    return start_task(env, thiz, new_task(env, JOB_AUDIO, input, output));
}

JNIEXPORT jint JNICALL Java_com_evtelin_engine_task_AddWatermarkTask_nativeRunTask(
        JNIEnv *env, jobject thiz, jstring input, jobjectArray layers, jstring graph,
        jstring output) {
    Task *task = new_task(env, JOB_WATERMARK, input, output);
    task->graph = copy_string(env, graph);
    task->layer_count = layers == NULL ? 0 : (*env)->GetArrayLength(env, layers);
    task->layers = calloc(task->layer_count + 1, sizeof(char *));
    for (int i = 0; i < task->layer_count; i++) {
        jstring layer = (*env)->GetObjectArrayElement(env, layers, i);
        task->layers[i] = copy_string(env, layer);
        (*env)->DeleteLocalRef(env, layer);
    }
    return start_task(env, thiz, task);
}

JNIEXPORT jint JNICALL Java_com_evtelin_engine_task_VideoCutTask_nativeCancelTask(
        JNIEnv *env, jobject thiz) {
    return cancel_task(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_evtelin_engine_task_ChangeCoverTask_nativeCancelTask(
        JNIEnv *env, jobject thiz) {
    return cancel_task(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_evtelin_engine_task_ExportAudioTask_nativeCancelTask(
        JNIEnv *env, jobject thiz) {
    return cancel_task(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_evtelin_engine_task_AddWatermarkTask_nativeCancelTask(
        JNIEnv *env, jobject thiz) {
    return cancel_task(env, thiz);
}
