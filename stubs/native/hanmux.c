/* Stand-in for the hanmux native muxer: a plain stand-in that checks URLs and codecs,
 * records the codec configs and counts the frames and bytes it is given. It does not send
 * anything over the network. With no network there is no handshake, so the stage goes from
 * init (1) to ready (10) once every config the open asked for has been set.
 *
 * nativeWrite returns 0 when the frame is taken: VideoEncoder and AudioEncoder count a frame
 * only when write() == 0. A dropped frame (no config yet, or video before the first key frame)
 * returns 1 and counts in dropped. Errors return -1 and set the error string. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define STAGE_INIT 1
#define STAGE_READY 10
#define LOG_INFO 32

typedef struct {
    pthread_mutex_t lock;
    char *url;
    int has_video, has_audio, allow_ess, log_level, stage;
    unsigned char *vcfg, *acfg;
    int vcfg_len, acfg_len, width, height, rate, channels;
    int seen_key;
    jlong vframes, vbytes, aframes, abytes, keys, vpts, apts, dropped;
    jlong last_write_ms; /* monotonic ms of the last accepted frame */
    char err[160];
} Mux;

static const char *const SCHEMES[][3] = {
    {"srt", "srt://", NULL}, {"rtmp", "rtmp://", "rtmps://"}, {"rtsp", "rtsp://", "rtsps://"},
    {"whip", "https://", "http://"}, {"webrtc", "https://", "http://"}, {"webrtc", "wss://", NULL},
};
#define NSCHEMES ((int) (sizeof SCHEMES / sizeof SCHEMES[0]))

static jlong now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Whether url starts with a scheme of kind (any kind when kind is NULL). */
static int scheme_ok(const char *kind, const char *url) {
    if (!url) return 0;
    for (int i = 0; i < NSCHEMES; i++) {
        if (kind && strcasecmp(kind, SCHEMES[i][0]) != 0) continue;
        for (int j = 1; j < 3; j++)
            if (SCHEMES[i][j] && strncasecmp(url, SCHEMES[i][j], strlen(SCHEMES[i][j])) == 0) return 1;
    }
    return 0;
}

/* Caller holds the lock. */
static void update_stage(Mux *m) {
    if ((!m->has_video || m->vcfg_len > 0) && (!m->has_audio || m->acfg_len > 0)) m->stage = STAGE_READY;
}

static int set_config(JNIEnv *env, jlong h, jbyteArray cfg, jint len, int video, int a, int b) {
    Mux *m = (Mux *) (intptr_t) h;
    if (!m) return -1;
    pthread_mutex_lock(&m->lock);
    int rc = -1;
    if (!cfg || len <= 0 || (*env)->GetArrayLength(env, cfg) < len) {
        snprintf(m->err, sizeof m->err, "%s config: empty or short (len %d)", video ? "video" : "audio", (int) len);
    } else {
        unsigned char *copy = malloc((size_t) len);
        if (!copy) {
            snprintf(m->err, sizeof m->err, "out of memory");
        } else {
            (*env)->GetByteArrayRegion(env, cfg, 0, len, (jbyte *) copy);
            if (video) { free(m->vcfg); m->vcfg = copy; m->vcfg_len = len; m->width = a; m->height = b; }
            else { free(m->acfg); m->acfg = copy; m->acfg_len = len; m->rate = a; m->channels = b; }
            update_stage(m);
            if (m->log_level >= LOG_INFO)
                fprintf(stderr, "hanmux: %s config %d bytes (%d, %d), stage %d\n",
                        video ? "video" : "audio", (int) len, a, b, m->stage);
            rc = 0;
        }
    }
    pthread_mutex_unlock(&m->lock);
    return rc;
}

static int codec_ok(const char *kind, const char *codec) {
    static const char *const video[] = {"H.264", "h264", "avc", "H.265", "h265", "hevc", NULL};
    static const char *const audio[] = {"aac", "opus", NULL};
    const char *const *list = strcasecmp(kind, "video") == 0 ? video : strcasecmp(kind, "audio") == 0 ? audio : NULL;
    for (int i = 0; list && list[i]; i++)
        if (strcasecmp(codec, list[i]) == 0) return 1;
    return 0;
}

/* Runs test on the UTF-8 text of two strings; false when either is null. */
static jboolean test_strings(JNIEnv *env, jstring a, jstring b, int (*test)(const char *, const char *)) {
    if (!a || !b) return JNI_FALSE;
    const char *x = (*env)->GetStringUTFChars(env, a, NULL);
    const char *y = (*env)->GetStringUTFChars(env, b, NULL);
    int ok = x && y && test(x, y);
    if (x) (*env)->ReleaseStringUTFChars(env, a, x);
    if (y) (*env)->ReleaseStringUTFChars(env, b, y);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_xyz_prinefen_media_HanMux_nativeSupports(JNIEnv *env, jclass c, jstring kind, jstring url) {
    (void) c;
    return test_strings(env, kind, url, scheme_ok);
}

JNIEXPORT jboolean JNICALL Java_xyz_prinefen_media_HanMux_nativeSupportsCodec(JNIEnv *env, jclass c, jstring kind, jstring codec) {
    (void) c;
    return test_strings(env, kind, codec, codec_ok);
}

JNIEXPORT jlong JNICALL Java_xyz_prinefen_media_HanMux_nativeOpen(JNIEnv *env, jclass c, jstring url, jstring format,
        jstring extraOpts, jboolean hasVideo, jboolean hasAudio, jboolean allowEss, jint logLevel) {
    (void) c; (void) format; (void) extraOpts; /* nothing to negotiate, so format and options are unused */
    if (!url) return 0;
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    if (!u) return 0;
    Mux *m = scheme_ok(NULL, u) ? calloc(1, sizeof *m) : NULL;
    if (m && !(m->url = strdup(u))) { free(m); m = NULL; }
    if (m) {
        pthread_mutex_init(&m->lock, NULL);
        m->has_video = hasVideo; m->has_audio = hasAudio; m->allow_ess = allowEss;
        m->log_level = logLevel; m->stage = STAGE_INIT;
        update_stage(m); /* an open asking for neither stream has nothing to wait for */
        if (logLevel >= LOG_INFO)
            fprintf(stderr, "hanmux: open %s (video %d, audio %d), stage %d\n", u, !!hasVideo, !!hasAudio, m->stage);
    } else if (logLevel >= LOG_INFO) {
        fprintf(stderr, "hanmux: open failed (%s): %s\n", scheme_ok(NULL, u) ? "out of memory" : "unknown scheme", u);
    }
    (*env)->ReleaseStringUTFChars(env, url, u);
    return (jlong) (intptr_t) m;
}

JNIEXPORT jint JNICALL Java_xyz_prinefen_media_HanMux_nativeConfigVideo(JNIEnv *env, jclass c, jlong h, jbyteArray cfg, jint len, jint w, jint hgt) {
    (void) c;
    return set_config(env, h, cfg, len, 1, w, hgt);
}

JNIEXPORT jint JNICALL Java_xyz_prinefen_media_HanMux_nativeConfigAudio(JNIEnv *env, jclass c, jlong h, jbyteArray cfg, jint len, jint rate, jint ch) {
    (void) c;
    return set_config(env, h, cfg, len, 0, rate, ch);
}

/* Nothing is sent, so the frame is not copied: a direct buffer only has its range checked,
 * and a heap buffer is taken as valid, with len counted. */
JNIEXPORT jint JNICALL Java_xyz_prinefen_media_HanMux_nativeWrite(JNIEnv *env, jclass c, jlong h, jboolean video,
        jlong ptsUs, jobject data, jint off, jint len, jboolean key) {
    (void) c;
    Mux *m = (Mux *) (intptr_t) h;
    if (!m) return -1;
    jlong cap = data ? (*env)->GetDirectBufferCapacity(env, data) : -1;
    pthread_mutex_lock(&m->lock);
    int rc;
    if (!data || off < 0 || len <= 0 || (cap >= 0 && (jlong) off + len > cap)) {
        snprintf(m->err, sizeof m->err, "write: bad buffer (off %d, len %d, capacity %lld)", (int) off, (int) len, (long long) cap);
        rc = -1;
    } else if ((video ? m->vcfg_len : m->acfg_len) <= 0 || (video && !key && !m->seen_key)) {
        m->dropped++;
        rc = 1;
    } else {
        if (video) {
            m->seen_key = 1; m->vframes++; m->vbytes += len; m->vpts = ptsUs;
            if (key) m->keys++;
        } else {
            m->aframes++; m->abytes += len; m->apts = ptsUs;
        }
        m->last_write_ms = now_ms();
        rc = 0;
    }
    pthread_mutex_unlock(&m->lock);
    return rc;
}

JNIEXPORT void JNICALL Java_xyz_prinefen_media_HanMux_nativeClose(JNIEnv *env, jclass c, jlong h) {
    (void) env; (void) c;
    Mux *m = (Mux *) (intptr_t) h;
    if (!m) return;
    if (m->log_level >= LOG_INFO)
        fprintf(stderr, "hanmux: close %s: video %lld frames, audio %lld frames, %lld dropped\n",
                m->url, (long long) m->vframes, (long long) m->aframes, (long long) m->dropped);
    pthread_mutex_destroy(&m->lock);
    free(m->url); free(m->vcfg); free(m->acfg); free(m);
}

JNIEXPORT jstring JNICALL Java_xyz_prinefen_media_HanMux_nativeError(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    Mux *m = (Mux *) (intptr_t) h;
    if (!m) return NULL;
    char buf[sizeof m->err];
    pthread_mutex_lock(&m->lock);
    memcpy(buf, m->err, sizeof buf);
    pthread_mutex_unlock(&m->lock);
    return buf[0] ? (*env)->NewStringUTF(env, buf) : NULL;
}

/* video frames, video bytes, audio frames, audio bytes, key frames, last video pts, last audio pts (us) */
JNIEXPORT jlongArray JNICALL Java_xyz_prinefen_media_HanMux_nativeMetrics(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    Mux *m = (Mux *) (intptr_t) h;
    if (!m) return NULL;
    pthread_mutex_lock(&m->lock);
    jlong v[7] = {m->vframes, m->vbytes, m->aframes, m->abytes, m->keys, m->vpts, m->apts};
    pthread_mutex_unlock(&m->lock);
    jlongArray a = (*env)->NewLongArray(env, 7);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 7, v);
    return a;
}

/* A write is "sent" the moment it is taken, so no frame is ever waiting: the depth is always 0. */
JNIEXPORT jint JNICALL Java_xyz_prinefen_media_HanMux_nativeQueueDepth(JNIEnv *env, jclass c, jlong h) {
    (void) env; (void) c;
    return h ? 0 : -1;
}

/* A getter that reads one value under the lock; none is the answer for a zero handle. */
#define GETTER(type, name, none, expr) \
    JNIEXPORT type JNICALL Java_xyz_prinefen_media_HanMux_##name(JNIEnv *env, jclass c, jlong h) { \
        (void) env; (void) c; \
        Mux *m = (Mux *) (intptr_t) h; \
        if (!m) return none; \
        pthread_mutex_lock(&m->lock); \
        type v = (expr); \
        pthread_mutex_unlock(&m->lock); \
        return v; \
    }

/* ms since the last accepted frame, 0 before any */
GETTER(jlong, nativeStallMs, 0, m->vframes + m->aframes > 0 ? now_ms() - m->last_write_ms : 0)
GETTER(jlong, nativeDropped, 0, m->dropped)
GETTER(jint, nativeStage, 0, m->stage)
