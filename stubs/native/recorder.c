/*
 * Stand-in for the maker's native libraries behind com.rd.recorder.Recorder (encoder and
 * streamer) and com.rd.recorder.GL2Renderer (GL renderer). It is a plain stand-in: no codec,
 * no RTMP, no GL. Built into libLiveRecorder.so.
 *
 * Each Java object keeps its native state through its int field m_nNativeHandle (0 = none).
 * Recorder output: "live" 0 writes records to a local file, otherwise a plain TCP connection
 * is opened to the host:port of an rtmp:// URL (1935 by default). Every record is a 4-byte
 * tag ("VID0" camera frame, "TEX0" texture frame, "AUD0" PCM samples), a 4-byte native-endian
 * payload length, then the payload. Errors use the maker's form -((line << 16) | code), which
 * Recorder.findError decodes: 2 connect failed, 3 push failed, 8 video encode failed,
 * 9 audio encode failed, 14 invalid parameter.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define ERR(code) (-((__LINE__ << 16) | (code)))
enum { E_CONNECT = 2, E_PUSH = 3, E_VIDEO = 8, E_AUDIO = 9, E_PARAM = 14 };  /* Recorder's table */

static const char TRAILER[8] = {'R', 'D', 'M', 'A', 'R', 'K', '0', '1'};

/* ---- per-object state and the handle table ---------------------------------------------- */

enum { KIND_REC = 1, KIND_GL = 2, MAX_SLOTS = 1024 };

struct rec {
    pthread_mutex_t lock;                 /* must stay first: the table locks it generically */
    int debug, orientation, hold_on_data, timeout_us;
    int video[5];                         /* width, height, frame rate, bitrate, key interval */
    int audio[3];                         /* sample rate, channels, bits per sample */
    int mute, mix, bound, osd_x, osd_y, osd_count, custom_len;
    double mix_factor;
    long long countdown_ms;
    FILE *file;                           /* local output, or */
    int sock, open, paused;               /* sock: the TCP connection, -1 when none */
    jbyte *frame;                         /* the latest camera frame */
    int frame_len;
    long long acc_ms, seg_start, frames;  /* recorded time (pauses excluded), frames written */
};

struct gl {
    pthread_mutex_t lock;
    int texture, configured, width, height, rotation, front, orientation;
    int custom_bmp, face_frames, osd_x, osd_y, osd_count, filters, frames;
};

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static struct { int handle, kind; void *obj; } slots[MAX_SLOTS];
static int next_handle = 1, next_texture = 1;

static jfieldID handle_field(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID id = (*env)->GetFieldID(env, cls, "m_nNativeHandle", "I");
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* Slot index holding the object's handle, -1 when none; call with table_lock held. */
static int find_slot(JNIEnv *env, jobject self, jfieldID fid, int kind)
{
    int h = (*env)->GetIntField(env, self, fid);
    for (int i = 0; h && i < MAX_SLOTS; i++)
        if (slots[i].handle == h && slots[i].kind == kind) return i;
    return -1;
}

static void rec_init(struct rec *r) { r->sock = -1; r->mix_factor = 1.0; r->timeout_us = 5000000; }

/* Finds (or, with create, makes) the object's state and returns it locked; NULL if none. */
static void *acquire(JNIEnv *env, jobject self, int kind, int create)
{
    jfieldID fid = handle_field(env, self);
    if (!fid) return NULL;
    void *obj = NULL;
    pthread_mutex_lock(&table_lock);
    int at = find_slot(env, self, fid, kind);
    if (at >= 0) obj = slots[at].obj;
    for (int i = 0; !obj && create && i < MAX_SLOTS; i++) {
        if (slots[i].handle) continue;
        obj = calloc(1, kind == KIND_REC ? sizeof(struct rec) : sizeof(struct gl));
        if (!obj) break;
        pthread_mutex_init((pthread_mutex_t *)obj, NULL);
        if (kind == KIND_REC) rec_init(obj);
        slots[i].handle = next_handle++;
        slots[i].kind = kind;
        slots[i].obj = obj;
        (*env)->SetIntField(env, self, fid, slots[i].handle);
    }
    /* Locked while the table is held, so destroy() cannot free it under a waiting caller. */
    if (obj) pthread_mutex_lock((pthread_mutex_t *)obj);
    pthread_mutex_unlock(&table_lock);
    return obj;
}

static void leave(void *obj) { pthread_mutex_unlock((pthread_mutex_t *)obj); }

/* Removes the object's state from the table, waits for its current user, then frees it. */
static void destroy(JNIEnv *env, jobject self, int kind, void (*cleanup)(void *))
{
    jfieldID fid = handle_field(env, self);
    if (!fid) return;
    void *obj = NULL;
    pthread_mutex_lock(&table_lock);
    int at = find_slot(env, self, fid, kind);
    if (at >= 0) { obj = slots[at].obj; slots[at].handle = 0; slots[at].obj = NULL; }
    (*env)->SetIntField(env, self, fid, 0);
    if (obj) pthread_mutex_lock((pthread_mutex_t *)obj);
    pthread_mutex_unlock(&table_lock);
    if (!obj) return;
    if (cleanup) cleanup(obj);
    pthread_mutex_unlock((pthread_mutex_t *)obj);
    pthread_mutex_destroy((pthread_mutex_t *)obj);
    free(obj);
}

/* ---- Recorder: output and timing --------------------------------------------------------- */

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static long long recorded_ms(struct rec *r)
{
    return r->acc_ms + (r->open && !r->paused ? now_ms() - r->seg_start : 0);
}

static void close_output(struct rec *r)
{
    if (r->open && !r->paused) r->acc_ms += now_ms() - r->seg_start;
    if (r->file) fclose(r->file);
    if (r->sock >= 0) close(r->sock);
    r->file = NULL;
    r->sock = -1;
    r->open = r->paused = 0;
}

static void rec_cleanup(void *obj)
{
    struct rec *r = obj;
    close_output(r);
    free(r->frame);
}

static void set_send_timeout(int sock, int us)
{
    struct timeval tv = { us / 1000000, us % 1000000 };
    setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

/* Writes one record; returns the bytes written, or -1 when the output failed. */
static int put_record(struct rec *r, const char *tag, const void *data, size_t len)
{
    char head[8];
    uint32_t n32 = (uint32_t)len;
    memcpy(head, tag, 4);
    memcpy(head + 4, &n32, 4);
    const void *parts[2] = { head, data };
    size_t sizes[2] = { sizeof head, len };
    for (int i = 0; i < 2; i++) {
        if (r->file) {
            if (sizes[i] && fwrite(parts[i], 1, sizes[i], r->file) != sizes[i]) return -1;
            continue;
        }
        for (size_t done = 0; done < sizes[i];) {
            ssize_t w = send(r->sock, (const char *)parts[i] + done, sizes[i] - done, MSG_NOSIGNAL);
            if (w < 0 && errno == EINTR) continue;
            if (w <= 0) return -1;
            done += (size_t)w;
        }
    }
    if (r->file && fflush(r->file) != 0) return -1;
    return (int)(sizeof head + len);
}

/* Opens "host[:port]" taken from an rtmp:// URL; returns 0 or an error in the encoded form. */
static int open_rtmp(struct rec *r, const char *url)
{
    if (strncmp(url, "rtmp://", 7) != 0) return ERR(E_PARAM);
    const char *p = url + 7, *end;
    char host[256], port[8] = "1935";
    if (*p == '[') {                                  /* [IPv6]:port */
        end = strchr(++p, ']');
        if (!end) return ERR(E_PARAM);
    } else {
        end = p + strcspn(p, ":/");
    }
    size_t n = (size_t)(end - p);
    if (n == 0 || n >= sizeof host) return ERR(E_PARAM);
    memcpy(host, p, n);
    host[n] = 0;
    if (*end == ']') end++;
    if (*end == ':') {
        size_t digits = strspn(end + 1, "0123456789");
        if (digits == 0 || digits > 5 || (end[1 + digits] && end[1 + digits] != '/')) return ERR(E_PARAM);
        memcpy(port, end + 1, digits);
        port[digits] = 0;
    }
    struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *res, *ai;
    if (getaddrinfo(host, port, &hints, &res) != 0) return ERR(E_CONNECT);
    int sock = -1;
    for (ai = res; ai && sock < 0; ai = ai->ai_next) {
        sock = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (sock < 0) continue;
        set_send_timeout(sock, r->timeout_us);      /* Linux also bounds connect() by it */
        if (connect(sock, ai->ai_addr, ai->ai_addrlen) != 0) { close(sock); sock = -1; }
    }
    freeaddrinfo(res);
    if (sock < 0) return ERR(E_CONNECT);
    r->sock = sock;
    return 0;
}

/* ---- Recorder natives -------------------------------------------------------------------- */

#define REC_FN(ret, name) JNIEXPORT ret JNICALL Java_com_rd_recorder_Recorder_##name
#define GL_FN(ret, name) JNIEXPORT ret JNICALL Java_com_rd_recorder_GL2Renderer_##name
/* Runs stmt on the object's state (r or g) under its lock; nothing when it has none. */
#define REC_KEEP(stmt) do { struct rec *r = acquire(env, self, KIND_REC, 0); \
                            if (r) { stmt; leave(r); } } while (0)
#define GL_KEEP(stmt) do { struct gl *g = acquire(env, self, KIND_GL, 0); \
                           if (g) { stmt; leave(g); } } while (0)

REC_FN(jint, initialize)(JNIEnv *env, jobject self, jint what, jintArray args)
{
    if (what == 8) { destroy(env, self, KIND_REC, rec_cleanup); return 0; }
    jint v[5] = {0};
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    if (n > 5) n = 5;
    if (n > 0) (*env)->GetIntArrayRegion(env, args, 0, n, v);
    if (what == 3 && (n < 2 || v[0] <= 0 || v[1] <= 0 || (n > 2 && v[2] <= 0))) return ERR(E_PARAM);
    if (what == 2 && (n < 1 || v[0] <= 0 || (n > 1 && v[1] <= 0))) return ERR(E_PARAM);
    struct rec *r = acquire(env, self, KIND_REC, 1);
    if (!r) return ERR(E_PARAM);
    int result = 0;
    switch (what) {
    case 2: memcpy(r->audio, v, sizeof r->audio); break;
    case 3: memcpy(r->video, v, sizeof r->video); break;
    case 5: r->orientation = v[0]; break;
    case 6: r->hold_on_data = v[0]; break;
    case 7: r->debug = v[0]; break;
    case 9:
        if (v[0] > 0) r->timeout_us = v[0];
        if (r->sock >= 0) set_send_timeout(r->sock, r->timeout_us);
        break;
    default: result = ERR(E_PARAM);
    }
    leave(r);
    return result;
}

REC_FN(jint, startStreamTransmission)(JNIEnv *env, jobject self, jstring jargs, jint pixelFormat,
                                      jlong eglContext, jlong videoFormat, jint rotationBit, jobject player)
{
    if (!jargs) return ERR(E_PARAM);
    const char *s = (*env)->GetStringUTFChars(env, jargs, NULL);
    if (!s) return ERR(E_PARAM);
    /* "id|output|name|live": the name runs from the second '|' to the last one. */
    char *args = strdup(s);
    (*env)->ReleaseStringUTFChars(env, jargs, s);
    if (!args) return ERR(E_PARAM);
    char *p1 = strchr(args, '|'), *p2 = p1 ? strchr(p1 + 1, '|') : NULL, *p3 = strrchr(args, '|');
    if (!p2 || p3 == p2) { free(args); return ERR(E_PARAM); }
    *p3 = 0;
    const char *name = p2 + 1, *live = p3 + 1;
    struct rec *r = acquire(env, self, KIND_REC, 0);
    if (!r) { free(args); return ERR(E_PARAM); }
    close_output(r);
    r->acc_ms = r->frames = 0;
    int result = 0;
    if (!*name || strcmp(name, "null") == 0) {
        result = ERR(E_PARAM);                        /* String.format turns a null name into "null" */
    } else if (strcmp(live, "0") == 0) {
        r->file = fopen(name, "wb");
        if (!r->file) result = ERR(E_PARAM);
    } else {
        result = open_rtmp(r, name);
    }
    if (result == 0) { r->open = 1; r->seg_start = now_ms(); }
    if (r->debug) fprintf(stderr, "[LiveRecorder stand-in] start %s (live %s): %d\n", name, live, result);
    leave(r);
    free(args);
    return result;
}

REC_FN(jint, pauseStreamTransmission)(JNIEnv *env, jobject self, jobject player)
{
    REC_KEEP(if (r->open && !r->paused) { r->acc_ms += now_ms() - r->seg_start; r->paused = 1; });
    return 0;
}

REC_FN(jint, continueStreamTransmission)(JNIEnv *env, jobject self, jobject player)
{
    REC_KEEP(if (r->open && r->paused) { r->seg_start = now_ms(); r->paused = 0; });
    return 0;
}

REC_FN(jint, stopStreamTransmission)(JNIEnv *env, jobject self, jobject player)
{
    REC_KEEP(close_output(r));
    return 0;
}

REC_FN(void, setCameraPreviewData)(JNIEnv *env, jobject self, jbyteArray data)
{
    if (!data) return;
    jsize n = (*env)->GetArrayLength(env, data);
    struct rec *r = acquire(env, self, KIND_REC, 0);
    if (!r) return;
    if (n != r->frame_len) {
        jbyte *buf = realloc(r->frame, n > 0 ? (size_t)n : 1);
        if (buf) { r->frame = buf; r->frame_len = n; }
    }
    if (n == r->frame_len) (*env)->GetByteArrayRegion(env, data, 0, n, r->frame);
    leave(r);
}

/*
 * Writes one video record and unlocks r. While paused (or before any camera frame) nothing is
 * written and 1 is returned, not 0: Recorder.onEncodeResult stops the recording on any result
 * <= 0, and camera frames keep arriving while a recording is paused.
 */
static int put_video(struct rec *r, const char *tag, const void *data, size_t len)
{
    int result = 0;
    if (!r->open) result = 0;
    else if (r->paused || !data) result = 1;
    else if ((result = put_record(r, tag, data, len)) < 0) result = r->file ? ERR(E_VIDEO) : ERR(E_PUSH);
    else r->frames++;
    leave(r);
    return result;
}

REC_FN(jint, videoEncodeAndTransmit)(JNIEnv *env, jobject self)
{
    struct rec *r = acquire(env, self, KIND_REC, 0);
    return r ? put_video(r, "VID0", r->frame, (size_t)r->frame_len) : 0;
}

REC_FN(jint, videoTextureEncodeAndTransmit)(JNIEnv *env, jobject self, jboolean faceFront,
                                            jint encodeType, jlong timestamp, jfloatArray matrix, jintArray size)
{
    /* The record: timestamp (8 bytes), front flag, encode type, texture width and height. */
    int32_t body[6] = { 0, 0, faceFront ? 1 : 0, encodeType, 0, 0 };
    int64_t ts = timestamp;
    memcpy(body, &ts, sizeof ts);
    if (size && (*env)->GetArrayLength(env, size) >= 2) (*env)->GetIntArrayRegion(env, size, 0, 2, body + 4);
    struct rec *r = acquire(env, self, KIND_REC, 0);
    return r ? put_video(r, "TEX0", body, sizeof body) : 0;
}

REC_FN(jint, audioEncodeAndTransmit)(JNIEnv *env, jobject self, jshortArray buffer, jint length)
{
    if (!buffer || length <= 0) return 0;
    jsize n = (*env)->GetArrayLength(env, buffer);
    if (length < n) n = length;
    if (n <= 0) return 0;
    jshort *pcm = calloc((size_t)n, sizeof *pcm);
    if (!pcm) return ERR(E_AUDIO);
    struct rec *r = acquire(env, self, KIND_REC, 0);
    if (!r) { free(pcm); return 0; }
    int result = 0;
    if (r->open && !r->paused) {
        if (!r->mute) (*env)->GetShortArrayRegion(env, buffer, 0, n, pcm);
        if ((result = put_record(r, "AUD0", pcm, (size_t)n * sizeof *pcm)) < 0)
            result = r->file ? ERR(E_AUDIO) : ERR(E_PUSH);
    }
    leave(r);
    free(pcm);
    return result;
}

/* Small setters: they only keep what they are given. */
REC_FN(void, enableMixAudio)(JNIEnv *env, jobject self, jboolean on) { REC_KEEP(r->mix = on ? 1 : 0); }
REC_FN(void, setMixAudioFactor)(JNIEnv *env, jobject self, jdouble f) { REC_KEEP(r->mix_factor = f); }
REC_FN(jint, onBind)(JNIEnv *env, jobject self, jobject player) { REC_KEEP(r->bound = player != NULL); return 0; }
REC_FN(jint, setAudioMute)(JNIEnv *env, jobject self, jboolean mute) { REC_KEEP(r->mute = mute ? 1 : 0); return 0; }
REC_FN(jint, setCountdownTime)(JNIEnv *env, jobject self, jlong ms) { REC_KEEP(r->countdown_ms = ms); return 0; }

REC_FN(void, setCustomData)(JNIEnv *env, jobject self, jobject bitmap, jbyteArray data)
{
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    REC_KEEP(r->custom_len = n);
}

REC_FN(jint, updateOSD)(JNIEnv *env, jobject self, jobject bitmap, jint x, jint y)
{
    REC_KEEP(r->osd_x = x; r->osd_y = y; r->osd_count += bitmap != NULL);
    return 0;
}

REC_FN(jint, getRecordUploadedTime)(JNIEnv *env, jobject self)
{
    jint ms = 0;
    REC_KEEP(ms = (jint)recorded_ms(r));
    return ms;
}

REC_FN(jint, getRecordFps)(JNIEnv *env, jobject self)
{
    jint fps = 0;
    REC_KEEP(long long ms = recorded_ms(r); fps = ms > 0 ? (jint)(r->frames * 1000 / ms) : 0);
    return fps;
}

/* Marking: a fixed 8-byte trailer appended to the file (no encryption). */
static FILE *open_regular(JNIEnv *env, jstring jpath, const char *mode)
{
    if (!jpath) return NULL;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path) return NULL;
    struct stat st;
    FILE *f = stat(path, &st) == 0 && S_ISREG(st.st_mode) ? fopen(path, mode) : NULL;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return f;
}

/* 1 when f ends with the trailer, 0 when not, -1 on a read error. */
static int has_trailer(FILE *f)
{
    char tail[sizeof TRAILER];
    if (fseek(f, 0, SEEK_END) != 0) return -1;
    long size = ftell(f);
    if (size < 0) return -1;
    if (size < (long)sizeof tail) return 0;
    if (fseek(f, -(long)sizeof tail, SEEK_END) != 0 || fread(tail, 1, sizeof tail, f) != sizeof tail) return -1;
    return memcmp(tail, TRAILER, sizeof tail) == 0;
}

REC_FN(jint, apiIsRDEncyptVideo)(JNIEnv *env, jclass cls, jstring jpath)
{
    FILE *f = open_regular(env, jpath, "rb");
    if (!f) return ERR(E_PARAM);
    int marked = has_trailer(f);
    fclose(f);
    return marked < 0 ? ERR(E_PARAM) : marked;
}

REC_FN(jint, apiRDVideoEncypt)(JNIEnv *env, jclass cls, jstring jpath)
{
    FILE *f = open_regular(env, jpath, "rb+");
    if (!f) return ERR(E_PARAM);
    int result = has_trailer(f);
    if (result < 0) result = ERR(E_PARAM);
    else if (result == 1) result = 0;
    else if (fseek(f, 0, SEEK_END) != 0 || fwrite(TRAILER, 1, sizeof TRAILER, f) != sizeof TRAILER)
        result = ERR(E_PARAM);
    if (fclose(f) != 0 && result == 0) result = ERR(E_PARAM);
    return result;
}

/* ---- GL2Renderer natives: state only, no GL ---------------------------------------------- */

GL_FN(jint, initilize)(JNIEnv *env, jobject self)
{
    struct gl *g = acquire(env, self, KIND_GL, 1);
    if (!g) return 0;
    pthread_mutex_lock(&table_lock);
    jint id = g->texture = next_texture++;      /* a new id for every GL surface */
    pthread_mutex_unlock(&table_lock);
    g->configured = 0;
    leave(g);
    return id;
}

GL_FN(jint, initilizeConfiguration)(JNIEnv *env, jobject self, jintArray params, jint rotation)
{
    jint v[2] = {0, 0};
    if (!params || (*env)->GetArrayLength(env, params) < 2) return -1;
    (*env)->GetIntArrayRegion(env, params, 0, 2, v);
    if (v[0] <= 0 || v[1] <= 0) return -1;
    struct gl *g = acquire(env, self, KIND_GL, 0);
    if (!g) return -1;
    g->width = v[0]; g->height = v[1]; g->rotation = rotation; g->configured = 1;
    leave(g);
    return 0;
}

GL_FN(void, setFacingFrontCamera)(JNIEnv *env, jobject self, jboolean front, jint orientation)
{
    struct gl *g = acquire(env, self, KIND_GL, 1);    /* may come before initilize */
    if (g) { g->front = front ? 1 : 0; g->orientation = orientation; leave(g); }
}

GL_FN(jint, initilizeFilter)(JNIEnv *env, jobject self, jint id, jbyteArray data)
{
    if (!data || (*env)->GetArrayLength(env, data) <= 0) return -1;
    GL_KEEP(g->filters++);
    return 0;
}

GL_FN(jint, renderPreivewData)(JNIEnv *env, jobject self, jintArray value, jfloatArray matrix, jint flag)
{
    jint id = 0;
    GL_KEEP(g->frames++; id = g->texture);
    return id;
}

GL_FN(jint, renderTexture)(JNIEnv *env, jobject self, jint textureId, jfloatArray matrix, jint base,
                           jintArray beauty, jint level)
{
    GL_KEEP(g->frames++);
    return textureId;
}

GL_FN(void, initilizeCustomFrameBmp)(JNIEnv *env, jobject self, jobject bmp) { GL_KEEP(g->custom_bmp = bmp != NULL); }
GL_FN(void, renderFrameFace)(JNIEnv *env, jobject self, jobject bmp) { GL_KEEP(g->face_frames += bmp != NULL); }

GL_FN(void, renderOSD)(JNIEnv *env, jobject self, jobject bmp, jint x, jint y)
{
    GL_KEEP(g->osd_x = x; g->osd_y = y; g->osd_count += bmp != NULL);
}

GL_FN(void, release)(JNIEnv *env, jobject self) { destroy(env, self, KIND_GL, NULL); }
