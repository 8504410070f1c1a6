/* Stand-in for the maker's native drm_agent (libdrmagent.so), written for tests: it has no licence service, so every DRM licence gate refuses. */
/*
 * ABI: UniFFI contract 26 as declared by the Kotlin binding (uniffi.drm_agent.UniffiLib,
 * checked by app.model.DrmAgentNative). RustBuffer = {u64 capacity; u64 len; u8 *data} by value,
 * RustCallStatus* last. Top-level strings are raw UTF-8 (length = RustBuffer.len); everything
 * else is big-endian UniFFI serialization inside a RustBuffer. The callee owns (frees) every
 * argument buffer; every returned or error buffer comes from malloc and goes back through
 * ffi_drmagent_rustbuffer_free.
 *
 * Call status: 0 ok; 1 typed error, error_buf = i32 tag + String fields (DrmErrorConverter);
 * 2 internal failure, error_buf = raw UTF-8 message.
 *
 * Plain work is done for real: init/running/device id, host URLs on this machine, per-stream
 * bookmark files, offline URL table, a session log file, subtitle parsing (WebVTT, SubRip, SAMI).
 * Files live in the appDataDir given to init: bookmarks-<fnv64>.bin, offline-urls.tsv, agent.log.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

/* DrmError tags, 1-based, in the order of the public mapping (sdk/DrmAgentKt.kt toManagedException):
 * 1 LicenseNotFound 2 LicenseCheckFailed 3 LicenseServerConnectionFailed 4 SessionNotFound
 * 5 SessionClosed 6 MultipleConnections 7 DeviceLimitExceeded 8 Unauthorized 9 NoAccessRights
 * 10 AccessRightsExpired 11 NoOfflineAccessRights 12 OfflineAccessRightsExpired
 * 13 PlaybackLimitExceeded 14 Network 15 DebuggingProxyDetected (all (detail: String))
 * 16 Unexpected (name: String, message: String). */
enum { ERR_SESSION_NOT_FOUND = 4, ERR_NO_ACCESS_RIGHTS = 9 };
#define NO_LICENCE "stand-in drm agent: no licence service, access refused"

/* ---------- buffers and serialization ---------- */

typedef struct { uint8_t *p; size_t len, cap; } Out;

static void out_put(Out *o, const void *src, size_t n) {
    if (!n) return;
    if (o->len + n > o->cap) {
        size_t c = o->cap ? o->cap : 64;
        while (c < o->len + n) c *= 2;
        uint8_t *p = realloc(o->p, c);
        if (!p) abort();
        o->p = p; o->cap = c;
    }
    memcpy(o->p + o->len, src, n);
    o->len += n;
}
static void out_u8(Out *o, uint8_t v) { out_put(o, &v, 1); }
static void out_u32(Out *o, uint32_t v) { uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v }; out_put(o, b, 4); }
static void out_u64(Out *o, uint64_t v) { out_u32(o, (uint32_t)(v >> 32)); out_u32(o, (uint32_t)v); }
static void out_str(Out *o, const char *s) { size_t n = strlen(s); out_u32(o, (uint32_t)n); out_put(o, s, n); }
static void out_opt_str(Out *o, const char *s) { out_u8(o, s != NULL); if (s) out_str(o, s); }
static void out_dur_ms(Out *o, uint64_t ms) { out_u64(o, ms / 1000); out_u32(o, (uint32_t)(ms % 1000) * 1000000u); }

static RustBuffer out_finish(Out *o) {
    if (!o->p && !(o->p = malloc(1))) abort();
    RustBuffer b = { o->cap, o->len, o->p };
    return b;
}
static RustBuffer rb_bytes(const void *src, size_t n) {
    RustBuffer b = { n, n, malloc(n ? n : 1) };
    if (!b.data) abort();
    if (n) memcpy(b.data, src, n);
    return b;
}
static RustBuffer rb_str(const char *s) { return rb_bytes(s, strlen(s)); }
static const RustBuffer RB_NONE = { 0, 0, NULL };

typedef struct { const uint8_t *p; size_t len, pos; int bad; } In;

static const uint8_t *in_take(In *in, size_t n) {
    if (in->bad || in->len - in->pos < n) { in->bad = 1; return NULL; }
    in->pos += n;
    return in->p + in->pos - n;
}
static uint64_t in_be(In *in, size_t n) {
    const uint8_t *b = in_take(in, n);
    uint64_t v = 0;
    for (size_t i = 0; b && i < n; i++) v = v << 8 | b[i];
    return v;
}
static int in_skip_str(In *in) { uint32_t n = (uint32_t)in_be(in, 4); in_take(in, n); return !in->bad; }
static int in_dur(In *in, uint64_t *secs, uint32_t *nanos) {
    *secs = in_be(in, 8); *nanos = (uint32_t)in_be(in, 4);
    if (*nanos >= 1000000000u) in->bad = 1;
    return !in->bad;
}
static int in_done(In *in) { return !in->bad && in->pos == in->len; }

/* ---------- call status ---------- */

static void fail(RustCallStatus *st, const char *fmt, ...) {
    char msg[512];
    va_list ap; va_start(ap, fmt); vsnprintf(msg, sizeof msg, fmt, ap); va_end(ap);
    if (!st) return;
    st->code = 2;
    st->error_buf = rb_str(msg);
}
static void drm_error(RustCallStatus *st, int32_t tag, const char *detail) {
    Out o = { 0 };
    out_u32(&o, (uint32_t)tag);
    out_str(&o, detail);
    if (!st) { free(o.p); return; }
    st->code = 1;
    st->error_buf = out_finish(&o);
}

/* Top-level String argument: copy to a C string and free the argument buffer. */
static char *take_str(RustBuffer b) {
    char *s = malloc(b.len + 1);
    if (!s) abort();
    if (b.len) memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}
/* Serialized argument: copy and free. */
static In take_in(RustBuffer b, uint8_t **keep) {
    *keep = malloc(b.len ? b.len : 1);
    if (!*keep) abort();
    if (b.len) memcpy(*keep, b.data, b.len);
    free(b.data);
    In in = { *keep, b.len, 0, 0 };
    return in;
}

/* ---------- state ---------- */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char *g_ua, *g_dir, *g_device;
static int g_running, g_port;

static uint64_t now_ms(void) {
    struct timeval tv; gettimeofday(&tv, NULL);
    return (uint64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}
static int mkdirs(const char *dir) {
    char p[4096];
    if (snprintf(p, sizeof p, "%s", dir) >= (int)sizeof p) return -1;
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0700); *s = '/'; }
    if (mkdir(p, 0700) && errno != EEXIST) return -1;
    struct stat sb;
    return stat(p, &sb) == 0 && S_ISDIR(sb.st_mode) ? 0 : -1;
}
static void path_of(char *out, size_t n, const char *name) { snprintf(out, n, "%s/%s", g_dir, name); }

/* One line per event in agent.log: epoch-ms TAB event TAB stream TAB detail (tabs/newlines blanked). */
static void log_event(const char *event, const char *stream, const char *fmt, ...) {
    if (!g_dir) return;
    char detail[512] = "", path[4200];
    if (fmt) { va_list ap; va_start(ap, fmt); vsnprintf(detail, sizeof detail, fmt, ap); va_end(ap); }
    path_of(path, sizeof path, "agent.log");
    FILE *f = fopen(path, "a");
    if (!f) return;
    const char *fields[3] = { event, stream ? stream : "", detail };
    fprintf(f, "%llu", (unsigned long long)now_ms());
    for (int i = 0; i < 3; i++) {
        fputc('\t', f);
        for (const char *c = fields[i]; *c; c++) fputc(*c == '\t' || *c == '\n' || *c == '\r' ? ' ' : *c, f);
    }
    fputc('\n', f);
    fclose(f);
}
/* Takes the lock; without a data folder, releases it, reports the failure and returns 0. */
static int lock_ready(RustCallStatus *st) {
    pthread_mutex_lock(&mu);
    if (g_dir) return 1;
    pthread_mutex_unlock(&mu);
    fail(st, "drm agent not initialised: call init first");
    return 0;
}

/* ---------- URLs and the item configuration (_ndrm_item_cfg_) ---------- */

static char *url_base(const char *url, const char *stop) { /* copy of url up to the first char in stop */
    size_t n = strcspn(url, stop);
    char *s = malloc(n + 1);
    memcpy(s, url, n); s[n] = 0;
    return s;
}
static int hexval(int c) { return c >= '0' && c <= '9' ? c - '0' : (c | 32) >= 'a' && (c | 32) <= 'f' ? (c | 32) - 'a' + 10 : -1; }
static int b64val(int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    return c == '-' || c == '+' ? 62 : c == '_' || c == '/' ? 63 : -1;
}
/* Minimal JSON walking: enough to find {"drm": {"appId": "...", "userId": "..."}} at top level. */
static const char *js_ws(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++; return p; }
static const char *js_str(const char *p) { /* p at '"'; returns past the closing quote or NULL */
    for (p++; *p && *p != '"'; p++) if (*p == '\\' && !*++p) return NULL;
    return *p ? p + 1 : NULL;
}
static const char *js_value(const char *p, int depth) {
    p = js_ws(p);
    if (*p == '"') return js_str(p);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        if (depth > 64) return NULL;
        p = js_ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') { if (*p != '"' || !(p = js_str(p))) return NULL; p = js_ws(p); if (*p++ != ':') return NULL; }
            if (!(p = js_value(p, depth + 1))) return NULL;
            p = js_ws(p);
            if (*p == close) return p + 1;
            if (*p++ != ',') return NULL;
            p = js_ws(p);
        }
    }
    if (!*p || strchr(",}]", *p)) return NULL;
    while (*p && !strchr(",}] \t\r\n", *p)) p++; /* number / true / false / null */
    return p;
}
/* Calls fn(key, keylen, value) for each member of the object at p; returns 0 if not an object. */
static int js_members(const char *p, int (*fn)(const char *, size_t, const char *, void *), void *ctx) {
    p = js_ws(p);
    if (*p != '{') return 0;
    p = js_ws(p + 1);
    if (*p == '}') return 1;
    for (;;) {
        const char *k = p, *e;
        if (*p != '"' || !(e = js_str(p))) return 0;
        p = js_ws(e);
        if (*p++ != ':') return 0;
        p = js_ws(p);
        if (fn(k + 1, (size_t)(e - k - 2), p, ctx)) return 1;
        if (!(p = js_value(p, 0))) return 0;
        p = js_ws(p);
        if (*p == '}') return 1;
        if (*p++ != ',') return 0;
        p = js_ws(p);
    }
}
static int drm_member(const char *k, size_t n, const char *v, void *ctx) {
    int *found = ctx;
    if (*v == '"' && n == 5 && !memcmp(k, "appId", 5)) *found |= 1;
    if (*v == '"' && n == 6 && !memcmp(k, "userId", 6)) *found |= 2;
    return 0;
}
static int top_member(const char *k, size_t n, const char *v, void *ctx) {
    if (n == 3 && !memcmp(k, "drm", 3)) { int f = 0; js_members(v, drm_member, &f); *(int *)ctx = f == 3; return 1; }
    return 0;
}
/* Same rule as Uri.toMediaItem: DRM media iff the item config has drm.appId and drm.userId strings. */
static int is_drm_url(const char *url) {
    static const char key[] = "_ndrm_item_cfg_=";
    const char *p = url + strcspn(url, "?#");
    while (*p == '?' || *p == '&') {
        p++;
        size_t vn = strcspn(p, "&#");
        if (strncmp(p, key, sizeof key - 1)) { p += vn; continue; }
        const char *v = p + sizeof key - 1;
        vn -= sizeof key - 1;
        char *json = malloc(vn + 1);
        size_t jn = 0;
        uint32_t acc = 0; int bits = 0;
        for (size_t i = 0; i < vn; i++) { /* percent-decoding, then base64url (or standard) decoding */
            int c = (unsigned char)v[i];
            if (c == '%' && i + 2 < vn && hexval(v[i + 1]) >= 0 && hexval(v[i + 2]) >= 0) { c = hexval(v[i + 1]) * 16 + hexval(v[i + 2]); i += 2; }
            int d = b64val(c);
            if (d < 0) continue; /* padding, whitespace */
            acc = acc << 6 | (uint32_t)d; bits += 6;
            if (bits >= 8) { bits -= 8; json[jn++] = (char)(acc >> bits); }
        }
        json[jn] = 0;
        int drm = 0;
        js_members(json, top_member, &drm);
        free(json);
        return drm; /* like getQueryParameter: the first occurrence decides */
    }
    return 0;
}

/* ---------- runtime ---------- */

uint32_t ffi_drmagent_uniffi_contract_version(void) { return 26; }

RustBuffer ffi_drmagent_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
    if (size > ((uint64_t)1 << 31)) { fail(st, "rustbuffer_alloc: size %llu too large", (unsigned long long)size); return RB_NONE; }
    RustBuffer b = { size, size, calloc(1, size ? size : 1) }; /* len == capacity, as UniFFI's alloc */
    if (!b.data) fail(st, "rustbuffer_alloc: out of memory");
    return b;
}
void ffi_drmagent_rustbuffer_free(RustBuffer b, RustCallStatus *st) { (void)st; free(b.data); }

/* Checksums as the 003 checker (app.model.DrmAgentNative) compares them, as signed 16-bit values. */
#define CK(fn, v) int16_t uniffi_drmagent_checksum_func_drm_agent_##fn(void) { return (int16_t)(v); }
CK(add_session_log, -24989) CK(close_video_stream, 23440) CK(commit_offline_url, 31872)
CK(detect_proxies_for_url, -21045) CK(get_bookmarks, 1193) CK(get_device_id, -3709)
CK(get_download_url, -20811) CK(get_host_url, -4910) CK(get_localhost_url, -25072)
CK(get_session_result, 1543) CK(get_session_settings, 9117) CK(init, 26435) CK(is_running, -11397)
CK(issue_auth_key, -24649) CK(keepalive_session, -12703) CK(notify_download_status, 8153)
CK(notify_playback_finish, -27736) CK(notify_playback_progress, -17472)
CK(offline_url_with_configurations, -9699) CK(open_video_stream, 13098) CK(parse_subtitle, 31188)
CK(restart, 11019) CK(send_offline_playback_logs, 11735) CK(set_device_id, -17874)
CK(sign_session_request, 14444) CK(update_bookmarks, 31361) CK(update_current_position, 25715)
CK(update_duration, 4252) CK(url_with_access_token, 11403)
#undef CK

#define FN(name) uniffi_drmagent_fn_func_drm_agent_##name

/* ---------- lifecycle ---------- */

static int reserve_port(void) { /* a free loopback port; nothing listens there, so connections are refused */
    int s = socket(AF_INET, SOCK_STREAM, 0), port = 0;
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    socklen_t n = sizeof a;
    if (s >= 0 && !bind(s, (struct sockaddr *)&a, sizeof a) && !getsockname(s, (struct sockaddr *)&a, &n)) port = ntohs(a.sin_port);
    if (s >= 0) close(s);
    return port ? port : 9;
}

void FN(init)(RustBuffer user_agent, RustBuffer app_data_dir, RustCallStatus *st) {
    char *ua = take_str(user_agent), *dir = take_str(app_data_dir);
    if (!*dir || mkdirs(dir)) { fail(st, "init: cannot use data folder '%s'", dir); free(ua); free(dir); return; }
    pthread_mutex_lock(&mu);
    free(g_ua); free(g_dir);
    g_ua = ua; g_dir = dir; g_running = 1;
    if (!g_port) g_port = reserve_port();
    log_event("init", NULL, "userAgent=%s", ua);
    pthread_mutex_unlock(&mu);
}
int8_t FN(is_running)(RustCallStatus *st) { (void)st; pthread_mutex_lock(&mu); int r = g_running; pthread_mutex_unlock(&mu); return (int8_t)r; }
void FN(restart)(RustCallStatus *st) {
    if (!lock_ready(st)) return;
    g_running = 1;
    log_event("restart", NULL, NULL);
    pthread_mutex_unlock(&mu);
}
void FN(set_device_id)(RustBuffer device_id, RustCallStatus *st) {
    char *id = take_str(device_id);
    pthread_mutex_lock(&mu);
    free(g_device); g_device = id;
    log_event("set_device_id", NULL, "%s", id);
    pthread_mutex_unlock(&mu);
    (void)st;
}
static RustBuffer host_url(const char *host, RustCallStatus *st) {
    char url[64];
    if (!lock_ready(st)) return RB_NONE;
    snprintf(url, sizeof url, "http://%s:%d", host, g_port);
    pthread_mutex_unlock(&mu);
    return rb_str(url);
}
RustBuffer FN(get_host_url)(RustCallStatus *st) { return host_url("127.0.0.1", st); }
RustBuffer FN(get_localhost_url)(RustCallStatus *st) { return host_url("localhost", st); }

/* ---------- licence gates: always refused ---------- */

static void refuse(const char *fn, const char *subject, int drm, RustCallStatus *st) {
    pthread_mutex_lock(&mu);
    log_event("refused", subject, "%s%s", fn, drm ? " (DRM configuration)" : "");
    pthread_mutex_unlock(&mu);
    drm_error(st, ERR_NO_ACCESS_RIGHTS, NO_LICENCE);
}
RustBuffer FN(open_video_stream)(RustBuffer url, RustCallStatus *st) {
    char *u = take_str(url);
    refuse("open_video_stream", u, is_drm_url(u), st);
    free(u);
    return RB_NONE;
}
void FN(keepalive_session)(RustBuffer stream_url, RustCallStatus *st) {
    char *u = take_str(stream_url);
    refuse("keepalive_session: no open session", u, 0, st);
    free(u);
}
void FN(notify_playback_progress)(RustBuffer stream_url, RustCallStatus *st) {
    char *u = take_str(stream_url);
    refuse("notify_playback_progress: no open session", u, 0, st);
    free(u);
}
RustBuffer FN(issue_auth_key)(RustBuffer mode, RustBuffer url, RustCallStatus *st) {
    uint8_t *keep; In in = take_in(mode, &keep);
    int32_t m = (int32_t)in_be(&in, 4);
    int ok = in_done(&in) && m >= 1;
    free(keep);
    char *u = take_str(url);
    if (!ok) fail(st, "issue_auth_key: invalid AuthMode value");
    else refuse("issue_auth_key", u, is_drm_url(u), st);
    free(u);
    return RB_NONE;
}
RustBuffer FN(get_download_url)(RustBuffer auth_key, RustCallStatus *st) {
    char *k = take_str(auth_key);
    refuse("get_download_url: no auth key was issued", k, 0, st);
    free(k);
    return RB_NONE;
}

/* ---------- session queries: no session is ever open ---------- */

RustBuffer FN(get_session_settings)(RustBuffer stream_url, RustCallStatus *st) {
    char *u = take_str(stream_url);
    int drm = is_drm_url(u);
    free(u);
    if (drm) { drm_error(st, ERR_SESSION_NOT_FOUND, "stand-in drm agent: no session for this stream"); return RB_NONE; }
    /* plain media: capture allowed, no watermark, no callback, content {lastPlayedTime: None, lastSyncedAt: None} */
    static const uint8_t plain[] = { 1, 0, 0, 0, 0 };
    return rb_bytes(plain, sizeof plain);
}
void FN(get_session_result)(RustBuffer stream_url, RustCallStatus *st) {
    free(take_str(stream_url));
    drm_error(st, ERR_SESSION_NOT_FOUND, "stand-in drm agent: no session for this stream");
}
RustBuffer FN(sign_session_request)(RustBuffer stream_url, RustBuffer range, RustCallStatus *st) {
    free(take_str(stream_url)); free(take_str(range));
    drm_error(st, ERR_SESSION_NOT_FOUND, "stand-in drm agent: no session to sign for");
    return RB_NONE;
}
RustBuffer FN(url_with_access_token)(RustBuffer stream_url, RustBuffer url, RustCallStatus *st) {
    (void)st;
    free(take_str(stream_url));
    return url; /* no session, so no token: the url as given (the buffer is ours, ownership goes back) */
}

/* ---------- session logs and notifications: recorded in agent.log ---------- */

static void record(const char *event, RustBuffer stream, const char *detail, RustCallStatus *st) {
    char *s = take_str(stream);
    pthread_mutex_lock(&mu);
    if (g_dir) log_event(event, s, "%s", detail);
    pthread_mutex_unlock(&mu);
    free(s);
    (void)st;
}
void FN(close_video_stream)(RustBuffer stream_url, RustCallStatus *st) { record("close_video_stream", stream_url, "", st); }

static int take_duration(RustBuffer b, char *txt, size_t n) {
    uint8_t *keep; In in = take_in(b, &keep);
    uint64_t s; uint32_t ns;
    int ok = in_dur(&in, &s, &ns) && in_done(&in);
    snprintf(txt, n, "%llu.%09u", (unsigned long long)s, ns);
    free(keep);
    return ok;
}
static void duration_event(const char *event, RustBuffer stream, RustBuffer d, RustCallStatus *st) {
    char txt[48];
    if (!take_duration(d, txt, sizeof txt)) { free(stream.data); fail(st, "%s: malformed Duration", event); return; }
    record(event, stream, txt, st);
}
void FN(update_duration)(RustBuffer stream_url, RustBuffer duration, RustCallStatus *st) { duration_event("update_duration", stream_url, duration, st); }
void FN(update_current_position)(RustBuffer stream_url, RustBuffer position, RustCallStatus *st) { duration_event("update_current_position", stream_url, position, st); }

/* PlaybackState: i32 tag (1 Playing, 2 Paused, 3 Stopped, 4 Seeking), Timestamp (i64 s, u32 ns),
 * position Duration, then rate f64 (Playing) or targetPosition Duration (Seeking). */
void FN(add_session_log)(RustBuffer stream_url, RustBuffer log, RustCallStatus *st) {
    static const char *names[] = { "Playing", "Paused", "Stopped", "Seeking" };
    uint8_t *keep; In in = take_in(log, &keep);
    char d[160];
    uint32_t tag = (uint32_t)in_be(&in, 4);
    int64_t ts = (int64_t)in_be(&in, 8); uint32_t tns = (uint32_t)in_be(&in, 4);
    uint64_t ps, ts2 = 0; uint32_t pns, tns2 = 0;
    in_dur(&in, &ps, &pns);
    int n = snprintf(d, sizeof d, "%s at=%lld.%09u position=%llu.%09u", tag >= 1 && tag <= 4 ? names[tag - 1] : "?",
                     (long long)ts, tns, (unsigned long long)ps, pns);
    if (tag == 1) { uint64_t bits = in_be(&in, 8); double rate; memcpy(&rate, &bits, 8); snprintf(d + n, sizeof d - n, " rate=%g", rate); }
    if (tag == 4) { in_dur(&in, &ts2, &tns2); snprintf(d + n, sizeof d - n, " target=%llu.%09u", (unsigned long long)ts2, tns2); }
    int ok = tag >= 1 && tag <= 4 && tns < 1000000000u && in_done(&in);
    free(keep);
    if (!ok) { free(stream_url.data); fail(st, "add_session_log: malformed PlaybackState"); return; }
    record("session_log", stream_url, d, st);
}
static int take_enum(RustBuffer b, int32_t *v) {
    uint8_t *keep; In in = take_in(b, &keep);
    *v = (int32_t)in_be(&in, 4);
    int ok = in_done(&in) && *v >= 1;
    free(keep);
    return ok;
}
void FN(notify_playback_finish)(RustBuffer stream_url, RustBuffer reason, RustCallStatus *st) {
    static const char *names[] = { "Ended", "UserExited", "Error" };
    int32_t r; char d[48];
    if (!take_enum(reason, &r)) { free(stream_url.data); fail(st, "notify_playback_finish: invalid reason"); return; }
    snprintf(d, sizeof d, "reason=%d%s%s", r, r <= 3 ? " " : "", r <= 3 ? names[r - 1] : "");
    record("playback_finish", stream_url, d, st);
}
void FN(notify_download_status)(RustBuffer auth_key, RustBuffer url, RustBuffer status, RustCallStatus *st) {
    static const char *names[] = { "Started", "Completed", "Failed", "Canceled" };
    int32_t s; char d[4200];
    char *k = take_str(auth_key);
    if (!take_enum(status, &s)) { free(k); free(url.data); fail(st, "notify_download_status: invalid status"); return; }
    snprintf(d, sizeof d, "authKey=%s status=%d%s%s", k, s, s <= 4 ? " " : "", s <= 4 ? names[s - 1] : "");
    free(k);
    record("download_status", url, d, st);
}

/* ---------- bookmarks: one file per stream, holding the url and the Vec<Bookmark> bytes ---------- */

static void bookmark_path(char *out, size_t n, const char *key) {
    uint64_t h = 1469598103934665603ull;
    for (const char *c = key; *c; c++) h = (h ^ (uint8_t)*c) * 1099511628211ull;
    char name[64];
    snprintf(name, sizeof name, "bookmarks-%016llx.bin", (unsigned long long)h);
    path_of(out, n, name);
}
RustBuffer FN(get_bookmarks)(RustBuffer stream_url, RustCallStatus *st) {
    char *u = take_str(stream_url), *key = url_base(u, "#"), path[4200];
    free(u);
    if (!lock_ready(st)) { free(key); return RB_NONE; }
    bookmark_path(path, sizeof path, key);
    Out o = { 0 };
    FILE *f = fopen(path, "rb");
    if (f) { char chunk[4096]; size_t r; while ((r = fread(chunk, 1, sizeof chunk, f)) > 0) out_put(&o, chunk, r); fclose(f); }
    pthread_mutex_unlock(&mu);
    size_t kl = strlen(key), hl = o.len >= 4 ? ((size_t)o.p[0] << 24 | o.p[1] << 16 | o.p[2] << 8 | o.p[3]) : 0;
    int match = o.len >= 8 + kl && hl == kl && !memcmp(o.p + 4, key, kl);
    free(key);
    RustBuffer r = match ? rb_bytes(o.p + 4 + kl, o.len - 4 - kl) : rb_bytes("\0\0\0\0", 4); /* empty Vec */
    free(o.p);
    return r;
}
/* Vec<Bookmark>: i32 count, then per item Option<String> title + Duration position. */
void FN(update_bookmarks)(RustBuffer stream_url, RustBuffer bookmarks, RustCallStatus *st) {
    uint8_t *keep; In in = take_in(bookmarks, &keep);
    char *u = take_str(stream_url), *key = url_base(u, "#"), path[4200], tmp[4300];
    free(u);
    int32_t n = (int32_t)in_be(&in, 4);
    for (int32_t i = 0; i < n && !in.bad; i++) {
        uint8_t some = (uint8_t)in_be(&in, 1);
        if (some > 1 || (some && !in_skip_str(&in))) in.bad = 1;
        uint64_t s; uint32_t ns; in_dur(&in, &s, &ns);
    }
    if (n < 0 || !in_done(&in)) { free(keep); free(key); fail(st, "update_bookmarks: malformed Vec<Bookmark>"); return; }
    if (!lock_ready(st)) { free(keep); free(key); return; }
    bookmark_path(path, sizeof path, key);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    Out o = { 0 };
    out_u32(&o, (uint32_t)strlen(key)); out_put(&o, key, strlen(key)); out_put(&o, in.p, in.len);
    FILE *f = fopen(tmp, "wb");
    int ok = f && fwrite(o.p, 1, o.len, f) == o.len;
    if (f && fclose(f)) ok = 0;
    if (ok) ok = !rename(tmp, path);
    if (ok) log_event("update_bookmarks", key, "count=%d", n);
    pthread_mutex_unlock(&mu);
    free(o.p); free(keep);
    if (!ok) fail(st, "update_bookmarks: cannot write %s", path);
    free(key);
}

/* ---------- offline URL table: offline-urls.tsv, lines "authKey TAB base TAB url" ---------- */

void FN(commit_offline_url)(RustBuffer auth_key, RustBuffer url, RustCallStatus *st) {
    char *k = take_str(auth_key), *u = take_str(url), path[4200];
    if (!*k || !*u || strpbrk(k, "\t\r\n") || strpbrk(u, "\t\r\n")) {
        fail(st, "commit_offline_url: empty or multi-line auth key or url"); free(k); free(u); return;
    }
    char *base = url_base(u, "?#");
    if (!lock_ready(st)) { free(k); free(u); free(base); return; }
    path_of(path, sizeof path, "offline-urls.tsv");
    FILE *f = fopen(path, "a");
    int ok = f && fprintf(f, "%s\t%s\t%s\n", k, base, u) > 0;
    if (f && fclose(f)) ok = 0;
    if (ok) log_event("commit_offline_url", u, "authKey=%s", k);
    pthread_mutex_unlock(&mu);
    if (!ok) fail(st, "commit_offline_url: cannot write %s", path);
    free(k); free(u); free(base);
}
/* The last url committed for the same file (url without query and fragment); otherwise the input. */
RustBuffer FN(offline_url_with_configurations)(RustBuffer url, RustCallStatus *st) {
    char *u = take_str(url), *base = url_base(u, "?#"), path[4200], *line = NULL, *found = NULL;
    size_t cap = 0;
    if (!lock_ready(st)) { free(u); free(base); return RB_NONE; }
    path_of(path, sizeof path, "offline-urls.tsv");
    FILE *f = fopen(path, "r");
    while (f && getline(&line, &cap, f) > 0) {
        char *t1 = strchr(line, '\t'), *t2 = t1 ? strchr(t1 + 1, '\t') : NULL;
        if (!t2) continue;
        *t2 = 0;                          /* base ends here */
        t2[1 + strcspn(t2 + 1, "\n")] = 0; /* url ends at the line end */
        if (!strcmp(t1 + 1, base)) { free(found); found = strdup(t2 + 1); }
    }
    if (f) fclose(f);
    pthread_mutex_unlock(&mu);
    free(line);
    RustBuffer r;
    if (found) {
        const char *frag = strchr(u, '#');
        Out o = { 0 };
        out_put(&o, found, strlen(found));
        if (frag && !strchr(found, '#')) out_put(&o, frag, strlen(frag));
        r = out_finish(&o);
    } else r = rb_str(u);
    free(found); free(u); free(base);
    return r;
}

/* ---------- subtitles ---------- */

typedef struct { char *id, *text; uint64_t start, end; } Cue;
typedef struct { char *label, *lang, cls[64]; const char *mime; Cue *cues; size_t n, cap; int has_open; Cue open; } Track;

static void add_cue(Track *t, char *id, uint64_t start, uint64_t end, char *text) {
    if (t->n == t->cap) { t->cap = t->cap ? t->cap * 2 : 16; t->cues = realloc(t->cues, t->cap * sizeof *t->cues); if (!t->cues) abort(); }
    t->cues[t->n++] = (Cue){ id, text, start, end };
}
static void put_utf8(Out *o, uint32_t c) {
    uint8_t b[4]; size_t n;
    if (c < 0x80) { b[0] = c; n = 1; }
    else if (c < 0x800) { b[0] = 0xC0 | c >> 6; b[1] = 0x80 | (c & 63); n = 2; }
    else if (c < 0x10000) { b[0] = 0xE0 | c >> 12; b[1] = 0x80 | (c >> 6 & 63); b[2] = 0x80 | (c & 63); n = 3; }
    else { b[0] = 0xF0 | c >> 18; b[1] = 0x80 | (c >> 12 & 63); b[2] = 0x80 | (c >> 6 & 63); b[3] = 0x80 | (c & 63); n = 4; }
    out_put(o, b, n);
}
static int valid_utf8(const uint8_t *p, size_t n) {
    for (size_t i = 0; i < n;) {
        uint8_t c = p[i];
        size_t k = c < 0x80 ? 0 : c >= 0xC2 && c < 0xE0 ? 1 : c >= 0xE0 && c < 0xF0 ? 2 : c >= 0xF0 && c < 0xF5 ? 3 : 4;
        if (k == 4) return 0;
        for (size_t j = 1; j <= k; j++) if (i + j >= n || (p[i + j] & 0xC0) != 0x80) return 0;
        i += k + 1;
    }
    return 1;
}
/* Raw file bytes (the Kotlin side passes them undecoded) to NUL-terminated UTF-8 with LF line ends:
 * UTF-8 with or without BOM, UTF-16 LE/BE with BOM, anything else read as Latin-1. */
static char *to_text(const uint8_t *p, size_t n) {
    Out o = { 0 };
    int be = n >= 2 && p[0] == 0xFE && p[1] == 0xFF, le = n >= 2 && p[0] == 0xFF && p[1] == 0xFE;
    if (be || le) {
        for (size_t i = 2; i + 1 < n; i += 2) {
            uint32_t c = be ? (uint32_t)p[i] << 8 | p[i + 1] : (uint32_t)p[i + 1] << 8 | p[i];
            if (c >= 0xD800 && c < 0xDC00 && i + 3 < n) {
                uint32_t d = be ? (uint32_t)p[i + 2] << 8 | p[i + 3] : (uint32_t)p[i + 3] << 8 | p[i + 2];
                if (d >= 0xDC00 && d < 0xE000) { c = 0x10000 + ((c - 0xD800) << 10) + (d - 0xDC00); i += 2; }
            }
            put_utf8(&o, c >= 0xD800 && c < 0xE000 ? 0xFFFD : c);
        }
    } else {
        if (n >= 3 && p[0] == 0xEF && p[1] == 0xBB && p[2] == 0xBF) p += 3, n -= 3;
        if (valid_utf8(p, n)) out_put(&o, p, n);
        else for (size_t i = 0; i < n; i++) put_utf8(&o, p[i]);
    }
    char *s = malloc(o.len + 1), *w = s;
    for (size_t i = 0; i < o.len; i++) {
        char c = (char)o.p[i];
        if (c == '\r') { *w++ = '\n'; if (i + 1 < o.len && o.p[i + 1] == '\n') i++; }
        else if (c) *w++ = c;
    }
    *w = 0;
    free(o.p);
    return s;
}
/* [h:]mm:ss[.,]fff -> milliseconds; -1 if not a timestamp. */
static int64_t parse_ts(const char **sp) {
    const char *s = *sp;
    int64_t part[3]; int np = 0, ms = 0;
    while (np < 3) {
        if (*s < '0' || *s > '9') return -1;
        int64_t v = 0;
        while (*s >= '0' && *s <= '9') v = v * 10 + (*s++ - '0');
        part[np++] = v;
        if (*s != ':') break;
        s++;
    }
    if (np < 2) return -1;
    if (*s == '.' || *s == ',') {
        int digits = 0;
        for (s++; *s >= '0' && *s <= '9'; s++) if (digits < 3) ms = ms * 10 + (*s - '0'), digits++;
        while (digits++ < 3) ms *= 10;
    }
    *sp = s;
    int64_t h = np == 3 ? part[0] : 0, m = part[np - 2], sec = part[np - 1];
    return ((h * 60 + m) * 60 + sec) * 1000 + ms;
}
/* Cue text to plain text: markup dropped, entities decoded, (SAMI) whitespace collapsed and <br> as LF. */
static char *plain_text(const char *s, size_t n, int html) {
    Out o = { 0 };
    for (size_t i = 0; i < n;) {
        char c = s[i];
        if (c == '<') {
            size_t e = i + 1;
            while (e < n && s[e] != '>') e++;
            if (html && (e - i) >= 3 && !strncasecmp(s + i + 1, "br", 2) && !isalpha((unsigned char)s[i + 3])) out_put(&o, "\n", 1);
            i = e < n ? e + 1 : n;
        } else if (c == '{' && !html && i + 1 < n && s[i + 1] == '\\') { /* SubRip {\an8}-style override */
            while (i < n && s[i] != '}') i++;
            i++;
        } else if (c == '&') {
            static const struct { const char *name; uint32_t cp; } ents[] = {
                { "amp;", '&' }, { "lt;", '<' }, { "gt;", '>' }, { "quot;", '"' }, { "apos;", '\'' }, { "nbsp;", ' ' },
                { "lrm;", 0x200E }, { "rlm;", 0x200F } };
            uint32_t cp = 0; size_t len = 0;
            for (size_t k = 0; k < sizeof ents / sizeof *ents; k++)
                if (!strncasecmp(s + i + 1, ents[k].name, strlen(ents[k].name)) && i + 1 + strlen(ents[k].name) <= n) { cp = ents[k].cp; len = 1 + strlen(ents[k].name); break; }
            if (!len && i + 2 < n && s[i + 1] == '#') {
                int hex = (s[i + 2] | 32) == 'x';
                char *end; unsigned long v = strtoul(s + i + 2 + hex, &end, hex ? 16 : 10);
                if (*end == ';' && end > s + i + 2 + hex && v > 0 && v < 0x110000 && (size_t)(end - s) < n) { cp = (uint32_t)v; len = (size_t)(end - (s + i)) + 1; }
            }
            if (len) { put_utf8(&o, cp); i += len; } else { out_put(&o, "&", 1); i++; }
        } else if (html && (c == ' ' || c == '\t' || c == '\n')) {
            if (o.len && o.p[o.len - 1] != ' ' && o.p[o.len - 1] != '\n') out_put(&o, " ", 1);
            i++;
        } else { out_put(&o, &c, 1); i++; }
    }
    out_put(&o, "", 1);
    /* trim spaces around every line and drop leading/trailing empty lines */
    char *r = malloc(o.len), *w = r;
    for (char *line = (char *)o.p; line; ) {
        char *nl = strchr(line, '\n');
        if (nl) *nl = 0;
        char *a = line, *b = line + strlen(line);
        while (*a == ' ' || *a == '\t') a++;
        while (b > a && (b[-1] == ' ' || b[-1] == '\t')) b--;
        if (b > a || (w > r && nl)) { if (w > r) *w++ = '\n'; memcpy(w, a, (size_t)(b - a)); w += b - a; }
        line = nl ? nl + 1 : NULL;
    }
    while (w > r && w[-1] == '\n') w--;
    *w = 0;
    free(o.p);
    return r;
}

/* WebVTT and SubRip: blank-line separated blocks; [id line] then "start --> end [settings]" then text. */
static void parse_blocks(char *text, Track *t, int vtt) {
    char *p = text;
    while (*p) {
        while (*p == '\n') p++;
        if (!*p) break;
        char *end = strstr(p, "\n\n");
        if (end) *end = 0;
        char *next = end ? end + 2 : p + strlen(p);
        /* split off the first two lines: either "timing" or "id, timing" */
        char *l1 = p, *l2 = strchr(l1, '\n'), *rest = NULL;
        if (l2) { *l2++ = 0; if ((rest = strchr(l2, '\n'))) *rest++ = 0; }
        char *id = NULL, *timing = NULL, *body = NULL;
        if (strstr(l1, "-->")) { timing = l1; body = l2 ? l2 : NULL; if (rest) rest[-1] = '\n'; }
        else if (l2 && strstr(l2, "-->")) { id = l1; timing = l2; body = rest; }
        /* header, NOTE, STYLE and REGION blocks have no timing line and are skipped */
        const char *s = timing, *arrow = timing ? strstr(timing, "-->") : NULL;
        int64_t a = -1, b = -1;
        if (s) { while (*s == ' ' || *s == '\t') s++; a = parse_ts(&s); }
        if (a >= 0 && s <= arrow) { s = arrow + 3; while (*s == ' ' || *s == '\t') s++; b = parse_ts(&s); }
        if (a >= 0 && b >= 0) {
            char *cid = id && *id ? strdup(id) : NULL;
            if (cid && !vtt) { char *e = cid + strlen(cid); while (e > cid && e[-1] == ' ') *--e = 0; }
            add_cue(t, cid, (uint64_t)a, (uint64_t)(b > a ? b : a), plain_text(body ? body : "", body ? strlen(body) : 0, 0));
        }
        p = next;
    }
}

/* SAMI: <STYLE> class rules give Name/lang; each <SYNC Start=ms> holds <P Class=X> paragraphs; a
 * paragraph's cue lasts until the next SYNC that carries the same class (&nbsp; marks a blank). */
static const char *attr(const char *tag, const char *tag_end, const char *name, char *out, size_t n) {
    size_t nl = strlen(name);
    for (const char *p = tag; p + nl < tag_end; p++) {
        if (strncasecmp(p, name, nl) || isalnum((unsigned char)p[-1]) || isalnum((unsigned char)p[nl])) continue;
        const char *v = p + nl;
        while (v < tag_end && *v == ' ') v++;
        if (*v != '=') continue;
        v++;
        while (v < tag_end && *v == ' ') v++;
        char q = (*v == '"' || *v == '\'') ? *v++ : 0;
        size_t k = 0;
        while (v < tag_end && (q ? *v != q : (*v != ' ' && *v != '>')) && k + 1 < n) out[k++] = *v++;
        out[k] = 0;
        return out;
    }
    return NULL;
}
static const char *find_ci(const char *s, const char *end, const char *needle) {
    size_t n = strlen(needle);
    for (; s + n <= end; s++) if (!strncasecmp(s, needle, n)) return s;
    return NULL;
}
static char *style_value(const char *body, const char *end, const char *key) {
    const char *k = find_ci(body, end, key);
    if (!k) return NULL;
    k += strlen(key);
    while (k < end && (*k == ' ' || *k == ':')) k++;
    const char *e = k;
    while (e < end && *e != ';' && *e != '}' && *e != '\n') e++;
    while (e > k && e[-1] == ' ') e--;
    return e > k ? strndup(k, (size_t)(e - k)) : NULL;
}
static size_t sami_tracks(const char *text, Track **out) {
    const char *end = text + strlen(text);
    Track *tr = NULL; size_t nt = 0;
    const char *st = find_ci(text, end, "<style"), *ste = st ? find_ci(st, end, "</style") : NULL;
    const char *body = find_ci(text, end, "<body");
    int64_t last = 0;
    for (const char *s = find_ci(body ? body : text, end, "<sync"); s; ) {
        const char *tag_end = strchr(s, '>');
        if (!tag_end) break;
        const char *next = find_ci(tag_end, end, "<sync"), *stop = next ? next : end;
        const char *bend = find_ci(tag_end, stop, "</body");
        if (bend) stop = bend;
        char v[32];
        int64_t start = attr(s + 5, tag_end, "start", v, sizeof v) ? strtoll(v, NULL, 10) : -1;
        if (start >= 0) {
            last = start > last ? start : last;
            /* paragraphs: each <P ...> up to the next <P or the end of this SYNC; none -> class "" */
            const char *p = find_ci(tag_end, stop, "<p");
            while (p && isalpha((unsigned char)p[2])) p = find_ci(p + 2, stop, "<p");
            do {
                char cls[64] = "";
                const char *content = tag_end + 1, *cend = stop;
                if (p) {
                    const char *pe = strchr(p, '>');
                    if (!pe || pe > stop) break;
                    attr(p + 2, pe, "class", cls, sizeof cls);
                    content = pe + 1;
                    const char *np = find_ci(content, stop, "<p");
                    while (np && isalpha((unsigned char)np[2])) np = find_ci(np + 2, stop, "<p");
                    cend = np ? np : stop;
                    p = np;
                }
                size_t i;
                for (i = 0; i < nt && strcasecmp(tr[i].cls, cls); i++) {}
                if (i == nt) {
                    tr = realloc(tr, (nt + 1) * sizeof *tr);
                    memset(&tr[nt], 0, sizeof *tr);
                    snprintf(tr[nt].cls, sizeof tr[nt].cls, "%s", cls);
                    tr[nt++].mime = "application/x-sami";
                }
                Track *t = &tr[i];
                char *txt = plain_text(content, (size_t)(cend - content), 1);
                if (t->has_open) { t->has_open = 0; add_cue(t, NULL, t->open.start, (uint64_t)start, t->open.text); }
                if (*txt) { t->has_open = 1; t->open = (Cue){ NULL, txt, (uint64_t)start, 0 }; } else free(txt);
            } while (p);
        }
        s = bend ? NULL : next;
    }
    for (size_t i = 0; i < nt; i++) {
        Track *t = &tr[i];
        if (t->has_open) add_cue(t, NULL, t->open.start, (uint64_t)(last > (int64_t)t->open.start ? last : (int64_t)t->open.start + 5000), t->open.text);
        /* style rule ".CLASS { Name: ...; lang: ...; }" */
        for (const char *r = st; r && *t->cls && (r = find_ci(r, ste ? ste : end, ".")); r++) {
            size_t cl = strlen(t->cls);
            if (strncasecmp(r + 1, t->cls, cl) || isalnum((unsigned char)r[1 + cl])) continue;
            const char *ob = strchr(r, '{'), *cb = ob ? strchr(ob, '}') : NULL;
            if (!cb) break;
            t->label = style_value(ob, cb, "name");
            t->lang = style_value(ob, cb, "lang");
            break;
        }
        if (!t->label && nt > 1 && *t->cls) t->label = strdup(t->cls);
    }
    *out = tr;
    return nt;
}

/* bytes (i32 length + bytes) -> Vec<SubtitleTrack{label: Option<String>, language: Option<String>,
 * mimeType: String, cues: Vec<Cue{id: Option<String>, start: Duration, end: Duration, text: String}>}> */
RustBuffer FN(parse_subtitle)(RustBuffer bytes, RustCallStatus *st) {
    uint8_t *keep; In in = take_in(bytes, &keep);
    uint32_t n = (uint32_t)in_be(&in, 4);
    const uint8_t *raw = in_take(&in, n);
    if (!raw || !in_done(&in)) { free(keep); fail(st, "parse_subtitle: argument is not i32 length + bytes"); return RB_NONE; }
    char *text = to_text(raw, n);
    free(keep);
    const char *s = text;
    while (*s == ' ' || *s == '\n' || *s == '\t') s++;
    Track *tr = NULL; size_t nt = 0;
    if (!strncmp(s, "WEBVTT", 6) && (!s[6] || strchr(" \t\n", s[6]))) {
        tr = calloc(1, sizeof *tr); nt = 1; tr->mime = "text/vtt";
        parse_blocks(text, tr, 1);
    } else if (find_ci(s, s + strlen(s), "<sami")) {
        nt = sami_tracks(s, &tr);
    } else if (strstr(s, "-->")) {
        tr = calloc(1, sizeof *tr); nt = 1; tr->mime = "application/x-subrip";
        parse_blocks(text, tr, 0);
    } else {
        free(text);
        fail(st, "parse_subtitle: not WebVTT, SubRip or SAMI");
        return RB_NONE;
    }
    free(text);
    Out o = { 0 };
    out_u32(&o, (uint32_t)nt);
    for (size_t i = 0; i < nt; i++) {
        Track *t = &tr[i];
        out_opt_str(&o, t->label); out_opt_str(&o, t->lang); out_str(&o, t->mime);
        out_u32(&o, (uint32_t)t->n);
        for (size_t k = 0; k < t->n; k++) {
            Cue *c = &t->cues[k];
            out_opt_str(&o, c->id); out_dur_ms(&o, c->start); out_dur_ms(&o, c->end); out_str(&o, c->text);
            free(c->id); free(c->text);
        }
        free(t->cues); free(t->label); free(t->lang);
    }
    free(tr);
    return out_finish(&o);
}
