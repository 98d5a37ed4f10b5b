/*
 * Stand-in for the native game engine (the renderer .so the app ships in assets libs/ and loads
 * with System.load). It implements every JNI method of com.norlavex.lib.DemoGLSurfaceView,
 * com.norlavex.lib.DemoRenderer and com.norlavex.lib.AInputConnection, and plays no game: init
 * succeeds, each call received is printed as one line "[engine] <call> <args>" on stdout (line
 * breaks inside values printed as \n and \r), and the engine messages and input states a run
 * gives it are handed out one per poll. nativeRender, nativeGetMessage and nativeGetInputState
 * print only when they hand something out ("[engine] message <line>", "[engine] input <line>").
 *
 * Environment variables:
 *   AGM_ENGINE_LOG       file that every printed line is also appended to.
 *   AGM_ENGINE_MESSAGES  file of engine messages ("id@arg1@arg2..."), one per line; each
 *                        nativeGetMessage returns the next complete line not yet handed out, or null.
 *   AGM_ENGINE_INPUT     file of input states, one per line: "1 <text>" (show input with text),
 *                        "2" (hide), "3" (exit); each nativeGetInputState returns the next line's
 *                        number, else 0. nativeGetInputString returns the text of the last "1" line.
 * Both files are read from a byte offset, so lines appended later are picked up; a file that has
 * become shorter than the offset (recreated) is read again from its start. Blank lines are skipped.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FN(cls, name) JNICALL Java_com_norlavex_lib_##cls##_##name

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static jclass string_class;
static jmethodID string_new, string_bytes;
static jstring utf8_name;

/* A line file read from a byte offset. */
typedef struct { const char *env; long offset; } source;
static source messages = { "AGM_ENGINE_MESSAGES", 0 }, inputs = { "AGM_ENGINE_INPUT", 0 };
static char *input_text;

/* Prints one line (line breaks escaped) to stdout and appends it to AGM_ENGINE_LOG if set. */
static void say(const char *fmt, ...) {
    va_list ap, ap2;
    va_start(ap, fmt);
    va_copy(ap2, ap);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *raw = malloc(n + 1), *line = malloc(2 * n + 2), *p = line;
    vsnprintf(raw, n + 1, fmt, ap2);
    va_end(ap2);
    for (int i = 0; i < n; i++) {
        if (raw[i] == '\n' || raw[i] == '\r') { *p++ = '\\'; *p++ = raw[i] == '\n' ? 'n' : 'r'; }
        else *p++ = raw[i];
    }
    *p++ = '\n';
    *p = 0;
    pthread_mutex_lock(&log_lock);
    fputs(line, stdout);
    fflush(stdout);
    const char *path = getenv("AGM_ENGINE_LOG");
    FILE *f = path && *path ? fopen(path, "a") : NULL;
    if (f) { fputs(line, f); fclose(f); }
    pthread_mutex_unlock(&log_lock);
    free(raw);
    free(line);
}

/* Next complete non-blank line of the source's file (\r\n stripped, malloc'd), or NULL. Call with state_lock held. */
static char *next_line(source *src) {
    const char *path = getenv(src->env);
    FILE *f = path && *path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    struct stat st;
    if (fstat(fileno(f), &st) == 0 && st.st_size < src->offset) src->offset = 0;
    fseek(f, src->offset, SEEK_SET);
    char *line = NULL;
    size_t cap = 0;
    ssize_t len;
    while ((len = getline(&line, &cap, f)) > 0 && line[len - 1] == '\n') {
        src->offset += len;
        while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r')) line[--len] = 0;
        if (len > 0) { fclose(f); return line; }
    }
    fclose(f);
    free(line);
    return NULL;
}

/* Java string as malloc'd UTF-8 ("null" for null). */
static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("null");
    jbyteArray b = (*env)->CallObjectMethod(env, s, string_bytes, utf8_name);
    if ((*env)->ExceptionCheck(env) || !b) { (*env)->ExceptionClear(env); return strdup(""); }
    jsize n = (*env)->GetArrayLength(env, b);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)out);
    out[n] = 0;
    (*env)->DeleteLocalRef(env, b);
    return out;
}

/* UTF-8 bytes as a Java string (new String(bytes, "UTF-8")). */
static jstring jstr(JNIEnv *env, const char *s) {
    jsize n = (jsize)strlen(s);
    jbyteArray b = (*env)->NewByteArray(env, n);
    if (!b) return NULL;
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)s);
    jstring out = (*env)->NewObject(env, string_class, string_new, b, utf8_name);
    (*env)->DeleteLocalRef(env, b);
    return out;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*env)->FindClass(env, "java/lang/String");
    string_class = (*env)->NewGlobalRef(env, c);
    string_new = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
    string_bytes = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
    utf8_name = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    return JNI_VERSION_1_6;
}

/* ---- DemoGLSurfaceView ---- */

JNIEXPORT void FN(DemoGLSurfaceView, nativeKeyDown)(JNIEnv *env, jclass c, jint code) { say("[engine] nativeKeyDown %d", code); }
JNIEXPORT void FN(DemoGLSurfaceView, nativeKeyUp)(JNIEnv *env, jclass c, jint code) { say("[engine] nativeKeyUp %d", code); }
JNIEXPORT void FN(DemoGLSurfaceView, nativePause)(JNIEnv *env, jclass c) { say("[engine] nativePause"); }
JNIEXPORT void FN(DemoGLSurfaceView, nativeResume)(JNIEnv *env, jclass c) { say("[engine] nativeResume"); }
JNIEXPORT void FN(DemoGLSurfaceView, nativeVirtualPointerPressed)(JNIEnv *env, jclass c, jint x, jint y) { say("[engine] nativeVirtualPointerPressed %d %d", x, y); }
JNIEXPORT void FN(DemoGLSurfaceView, nativeVirtualPointerMove)(JNIEnv *env, jclass c, jint x, jint y) { say("[engine] nativeVirtualPointerMove %d %d", x, y); }
JNIEXPORT void FN(DemoGLSurfaceView, nativeVirtualPointerDragged)(JNIEnv *env, jclass c, jint x, jint y) { say("[engine] nativeVirtualPointerDragged %d %d", x, y); }
JNIEXPORT void FN(DemoGLSurfaceView, nativeVirtualPointerReleased)(JNIEnv *env, jclass c, jint x, jint y) { say("[engine] nativeVirtualPointerReleased %d %d", x, y); }
JNIEXPORT void FN(DemoGLSurfaceView, nativeSetVirtualPointerEnable)(JNIEnv *env, jclass c, jint on) { say("[engine] nativeSetVirtualPointerEnable %d", on); }
JNIEXPORT void FN(DemoGLSurfaceView, nativePointerPressed)(JNIEnv *env, jclass c, jint id, jint x, jint y) { say("[engine] nativePointerPressed %d %d %d", id, x, y); }
JNIEXPORT void FN(DemoGLSurfaceView, nativePointerDragged)(JNIEnv *env, jclass c, jint id, jint x, jint y) { say("[engine] nativePointerDragged %d %d %d", id, x, y); }
JNIEXPORT void FN(DemoGLSurfaceView, nativePointerReleased)(JNIEnv *env, jclass c, jint id, jint x, jint y) { say("[engine] nativePointerReleased %d %d %d", id, x, y); }
JNIEXPORT void FN(DemoGLSurfaceView, nativeKeyRock)(JNIEnv *env, jclass c, jint rockerX, jint rockerY) { say("[engine] nativeKeyRock %d %d", rockerX, rockerY); }

JNIEXPORT void FN(DemoGLSurfaceView, nativeSetString)(JNIEnv *env, jclass c, jstring key, jstring value) {
    char *k = cstr(env, key), *v = cstr(env, value);
    say("[engine] nativeSetString %s=%s", k, v);
    free(k);
    free(v);
}

/* ---- AInputConnection ---- */

JNIEXPORT void FN(AInputConnection, nativeSetInputString)(JNIEnv *env, jclass c, jstring str) {
    char *s = cstr(env, str);
    say("[engine] nativeSetInputString %s", s);
    free(s);
}

/* ---- DemoRenderer ---- */

JNIEXPORT void FN(DemoRenderer, nativeDone)(JNIEnv *env, jclass c) { say("[engine] nativeDone"); }
JNIEXPORT void FN(DemoRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { say("[engine] nativeResize %d %d", w, h); }
JNIEXPORT void FN(DemoRenderer, nativeReload)(JNIEnv *env, jclass c, jint w, jint h) { say("[engine] nativeReload %d %d", w, h); }
JNIEXPORT void FN(DemoRenderer, nativeRender)(JNIEnv *env, jclass c) { /* nothing is drawn, nothing handed out */ }

JNIEXPORT jboolean FN(DemoRenderer, nativeInit)(JNIEnv *env, jclass c, jint w, jint h) {
    say("[engine] nativeInit %d %d", w, h);
    return JNI_TRUE;
}

JNIEXPORT jint FN(DemoRenderer, nativeGetJniInterfaceVersion)(JNIEnv *env, jclass c) {
    say("[engine] nativeGetJniInterfaceVersion 1");
    return 1;
}

JNIEXPORT void FN(DemoRenderer, nativeSetAssetMgr)(JNIEnv *env, jclass c, jobject am) {
    say("[engine] nativeSetAssetMgr %s", am ? "set" : "null");
}

JNIEXPORT jstring FN(DemoRenderer, nativeGetMessage)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&state_lock);
    char *line = next_line(&messages);
    pthread_mutex_unlock(&state_lock);
    if (!line) return NULL;
    say("[engine] message %s", line);
    jstring out = jstr(env, line);
    free(line);
    return out;
}

JNIEXPORT jint FN(DemoRenderer, nativeGetInputState)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&state_lock);
    char *line = next_line(&inputs), *rest = NULL;
    int state = line ? (int)strtol(line, &rest, 10) : 0;
    if (state == 1) {
        if (*rest == ' ' || *rest == '\t') rest++;
        free(input_text);
        input_text = strdup(rest);
    }
    pthread_mutex_unlock(&state_lock);
    if (line) say("[engine] input %s", line);
    free(line);
    return state;
}

JNIEXPORT jstring FN(DemoRenderer, nativeGetInputString)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&state_lock);
    char *text = strdup(input_text ? input_text : "");
    pthread_mutex_unlock(&state_lock);
    say("[engine] nativeGetInputString %s", text);
    jstring out = jstr(env, text);
    free(text);
    return out;
}

JNIEXPORT void FN(DemoRenderer, nativeRunScript)(JNIEnv *env, jclass c, jstring name, jstring param) {
    char *n = cstr(env, name), *p = cstr(env, param);
    say("[engine] nativeRunScript %s %s", n, p);
    free(n);
    free(p);
}

/* The app sends a 4-byte big-endian status and the body: both are printed, the body if it is text. */
JNIEXPORT void FN(DemoRenderer, nativeRunScriptByteArray)(JNIEnv *env, jclass c, jstring name, jbyteArray data) {
    char *n = cstr(env, name);
    jsize len = data ? (*env)->GetArrayLength(env, data) : 0;
    unsigned char *b = malloc(len + 1);
    if (len) (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)b);
    if (len < 4) {
        say("[engine] nativeRunScriptByteArray %s <%d bytes>", n, (int)len);
    } else {
        int status = (int)((unsigned)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]), text = 1;
        for (jsize i = 4; i < len; i++)
            if (b[i] < 0x20 && b[i] != '\t' && b[i] != '\n' && b[i] != '\r') text = 0;
        say("[engine] nativeRunScriptByteArray %s <%d bytes> status=%d body=%.*s", n, (int)len, status,
            text ? (int)(len - 4) : 8, text ? (char *)b + 4 : "<binary>");
    }
    free(b);
    free(n);
}

JNIEXPORT jstring FN(DemoRenderer, nativeGetWord)(JNIEnv *env, jclass c, jint code) {
    /* The word for a character code is that character; no word for a bad code. */
    jchar u[2];
    jsize n = 0;
    if (code > 0 && code < 0x10000) u[n++] = (jchar)code;
    else if (code >= 0x10000 && code <= 0x10FFFF) {
        u[n++] = (jchar)(0xD800 + ((code - 0x10000) >> 10));
        u[n++] = (jchar)(0xDC00 + ((code - 0x10000) & 0x3FF));
    }
    jstring word = (*env)->NewString(env, u, n);
    char *w = cstr(env, word);
    say("[engine] nativeGetWord %d %s", code, w);
    free(w);
    return word;
}

JNIEXPORT jstring FN(DemoRenderer, nativeGetWords)(JNIEnv *env, jclass c, jstring token) {
    /* No word table: a token stands for itself. */
    char *t = cstr(env, token);
    say("[engine] nativeGetWords %s", t);
    free(t);
    return token ? token : jstr(env, "");
}

JNIEXPORT void FN(DemoRenderer, nativeSendResult)(JNIEnv *env, jclass c, jstring param) {
    char *p = cstr(env, param);
    say("[engine] nativeSendResult %s", p);
    free(p);
}

JNIEXPORT void FN(DemoRenderer, nativeSendRecordData)(JNIEnv *env, jclass c, jbyteArray data) {
    say("[engine] nativeSendRecordData <%d bytes>", data ? (int)(*env)->GetArrayLength(env, data) : 0);
}
