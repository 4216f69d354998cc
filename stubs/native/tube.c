/*
 * Stand-in for libtube, the cloud relay client ("tube") that network/Tube.java loads. No relay
 * service runs here: each acceptor reaches the address that the app hands to connect() itself.
 * - Trails (trailsConfig {"trails":[{"address","priority","ports":{"sdk","video"}}],"timeout"})
 *   are tried by ascending priority: a reachable one is offered to Java (onTrailVerify) and, once
 *   trailVerified() accepts it, used directly (onConnectedFromTrail).
 * - Otherwise a relay: two ports listening on 127.0.0.1 forward each connection to the hub's
 *   address "host:sdkport[:videoport]" or, without one, to the first trail that answered. It is
 *   reported by onConnectedFromRelay once per acceptor connection (Tube's
 *   REQUIRED_ACCEPTOR_CONNECTIONS_COUNT).
 * Each acceptor works on its own thread; callbacks are queued and made by loop(), which runs on
 * the Java thread that calls it (the tube's background request) until stop().
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

enum { TUBE_AVAILABLE, TUBE_FINISH, CONFIGURING, REQUESTING, ATTEMPT_RELAY, ESTABLISHED, READY,
       ERROR, STOPPING, STOPPED, ON_STOPPED, INFO, DISCONNECT, TRAIL_VERIFY, CONNECTED_TRAIL,
       CONNECTED_RELAY };
static const char *callbacks[] = { "onTubeAvailable", "onTubeFinish", "onAcceptorConfiguring",
    "onRequestingInstructions", "onAttemptRelayConnection", "onAcceptorEstablished",
    "onAcceptorReady", "onAcceptorError", "onAcceptorStopping", "onAcceptorStopped", "onStopped",
    "onInfoFromTube", "onDisconnect", "onTrailVerify", "onConnectedFromTrail",
    "onConnectedFromRelay" };

struct event { struct event *next; int type, id, a, b, c; char s[300]; };
struct trail { char host[256]; int prio, sdk, video; };
struct acceptor {
    struct acceptor *next;
    int id, live, stop, verdict, trying, timeout, nt;
    char hub[256], service[128];
    struct trail t[8];
};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static struct event *head, *tail;
static struct acceptor *acceptors;
static int last_id, session, running;

static void post(int type, int id, const char *s, int a, int b, int c)
{
    struct event *e = calloc(1, sizeof *e);
    e->type = type; e->id = id; e->a = a; e->b = b; e->c = c;
    snprintf(e->s, sizeof e->s, "%s", s ? s : "");
    pthread_mutex_lock(&mu);
    if (tail) tail->next = e; else head = e;
    tail = e;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

static int dial(const char *host, int port, int timeout)
{
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *res;
    char p[16];
    snprintf(p, sizeof p, "%d", port);
    if (port <= 0 || getaddrinfo(host, p, &hints, &res)) return -1;
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    struct timeval tv = { timeout, 0 }, none = { 0, 0 };
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen)) { close(fd); fd = -1; }
    if (fd >= 0) setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &none, sizeof none);
    freeaddrinfo(res);
    return fd;
}

/* Copies bytes both ways between an accepted connection and its target until both sides end. */
struct pipe { struct acceptor *a; int fd[2]; };
static void *pump(void *arg)
{
    struct pipe *p = arg;
    char buf[16384];
    int open[2] = { 1, 1 };
    while ((open[0] || open[1]) && !p->a->stop) {
        struct pollfd pf[2] = { { p->fd[0], open[0] ? POLLIN : 0, 0 }, { p->fd[1], open[1] ? POLLIN : 0, 0 } };
        if (poll(pf, 2, 500) < 0) break;
        for (int i = 0; i < 2; i++) {
            if (!pf[i].revents) continue;
            ssize_t n = read(p->fd[i], buf, sizeof buf), w = 0;
            if (n <= 0) { open[i] = 0; shutdown(p->fd[1 - i], SHUT_WR); continue; }
            while (w < n) { ssize_t k = write(p->fd[1 - i], buf + w, n - w); if (k <= 0) goto done; w += k; }
        }
    }
done:
    close(p->fd[0]); close(p->fd[1]); free(p);
    return NULL;
}

static int listener(int *port)
{
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    socklen_t len = sizeof sa;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || bind(fd, (struct sockaddr *)&sa, len) || listen(fd, 16)
            || getsockname(fd, (struct sockaddr *)&sa, &len)) { if (fd >= 0) close(fd); return -1; }
    *port = ntohs(sa.sin_port);
    return fd;
}

static int by_priority(const void *x, const void *y)
{
    return ((const struct trail *)x)->prio - ((const struct trail *)y)->prio;
}

static void fail(struct acceptor *a, const char *message)
{
    pthread_mutex_lock(&mu);
    int report = a->live && !a->stop;
    a->live = 0;
    pthread_mutex_unlock(&mu);
    if (report) { post(ERROR, a->id, NULL, 0, 0, 0); post(DISCONNECT, a->id, message, 0, 0, 0); }
}

static void *run(void *arg)
{
    struct acceptor *a = arg;
    char msg[300], host[256];
    post(CONFIGURING, a->id, NULL, 0, 0, 0);
    qsort(a->t, a->nt, sizeof a->t[0], by_priority);
    int via = -1;
    for (int i = 0; i < a->nt && !a->stop; i++) {
        struct trail *t = &a->t[i];
        int fd = dial(t->host, t->sdk, a->timeout);
        snprintf(msg, sizeof msg, "trail %s:%d %s", t->host, t->sdk, fd < 0 ? "unreachable" : "reachable");
        post(INFO, a->id, msg, 0, 0, 0);
        if (fd < 0) continue;
        close(fd);
        if (via < 0) via = i;
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += a->timeout;
        pthread_mutex_lock(&mu);
        a->verdict = -1;
        a->trying = i;
        pthread_mutex_unlock(&mu);
        post(TRAIL_VERIFY, a->id, t->host, t->sdk, t->video, i);
        pthread_mutex_lock(&mu);
        while (a->verdict < 0 && !a->stop && pthread_cond_timedwait(&cv, &mu, &until) == 0) ;
        int verified = a->verdict == 1 && !a->stop;
        pthread_mutex_unlock(&mu);
        if (verified) {
            post(CONNECTED_TRAIL, a->id, t->host, t->sdk, t->video, 0);
            post(READY, a->id, NULL, 0, 0, 0);
            return NULL;
        }
    }
    if (a->stop) return NULL;
    post(REQUESTING, a->id, NULL, 0, 0, 0);
    int port[2] = { 0, 0 }, lsn[2], up = 0;
    int n = sscanf(a->hub, "%255[^:]:%d:%d", host, &port[0], &port[1]);
    if (n == 2) port[1] = port[0];
    if (n < 2 && a->nt > 0) {
        struct trail *t = &a->t[via < 0 ? 0 : via];
        snprintf(host, sizeof host, "%s", t->host);
        port[0] = t->sdk; port[1] = t->video;
    } else if (n < 2) {
        snprintf(msg, sizeof msg, "No relay address for service %s", a->service);
        fail(a, msg);
        return NULL;
    }
    post(ATTEMPT_RELAY, a->id, NULL, 0, 0, 0);
    int fd = dial(host, port[0], a->timeout);
    if (fd < 0) {
        snprintf(msg, sizeof msg, "Relay connection failed: %s:%d unreachable", host, port[0]);
        fail(a, msg);
        return NULL;
    }
    close(fd);
    int local[2];
    lsn[0] = listener(&local[0]);
    lsn[1] = listener(&local[1]);
    if (lsn[0] < 0 || lsn[1] < 0) {
        fail(a, "Relay connection failed: no local port");
    } else if (!a->stop) {
        snprintf(msg, sizeof msg, "relay to %s:%d/%d on 127.0.0.1:%d/%d", host, port[0], port[1], local[0], local[1]);
        post(INFO, a->id, msg, 0, 0, 0);
        post(ESTABLISHED, a->id, NULL, 0, 0, 0);
        post(CONNECTED_RELAY, a->id, NULL, local[0], local[1], 0);
        post(CONNECTED_RELAY, a->id, NULL, local[0], local[1], 0);
        post(READY, a->id, NULL, 0, 0, 0);
        up = 1;
    }
    while (up && !a->stop) {
        struct pollfd pf[2] = { { lsn[0], POLLIN, 0 }, { lsn[1], POLLIN, 0 } };
        if (poll(pf, 2, 500) < 0) break;
        for (int i = 0; i < 2; i++) {
            if (!pf[i].revents) continue;
            int in = accept(lsn[i], NULL, NULL), out = in < 0 ? -1 : dial(host, port[i], a->timeout);
            if (out < 0) { if (in >= 0) close(in); continue; }
            struct pipe *p = malloc(sizeof *p);
            p->a = a; p->fd[0] = in; p->fd[1] = out;
            pthread_t th;
            if (pthread_create(&th, NULL, pump, p) == 0) pthread_detach(th);
            else { close(in); close(out); free(p); }
        }
    }
    for (int i = 0; i < 2; i++) if (lsn[i] >= 0) close(lsn[i]);
    return NULL;
}

static void cstr(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static int field(const char *from, const char *to, const char *key, int fallback)
{
    const char *k = strstr(from, key);
    return k && (!to || k < to) ? atoi(k + strlen(key)) : fallback;
}

JNIEXPORT void JNICALL Java_dssl_client_network_Tube_start(JNIEnv *env, jobject self, jobject cm, jstring config)
{
    pthread_mutex_lock(&mu);
    while (head) { struct event *e = head; head = e->next; free(e); }
    tail = NULL;
    session++;
    running = 1;
    pthread_mutex_unlock(&mu);
    post(TUBE_AVAILABLE, 0, NULL, 0, 0, 0);
}

static void dispatch(JNIEnv *env, jobject self, jclass cls, struct event *e)
{
    while (e) {
        static const char *sigs[] = { "()V", "(I)V", "(ILjava/lang/String;)V", "(ILjava/lang/String;III)V",
                                      "(ILjava/lang/String;II)V", "(III)V" };
        int kind = e->type <= TUBE_FINISH ? 0 : e->type <= ON_STOPPED ? 1 : e->type <= DISCONNECT ? 2
                 : e->type - TRAIL_VERIFY + 3;
        jmethodID m = (*env)->GetMethodID(env, cls, callbacks[e->type], sigs[kind]);
        if (!m) (*env)->ExceptionClear(env);
        jstring s = kind >= 2 && kind <= 4 ? (*env)->NewStringUTF(env, e->s) : NULL;
        if (m && kind == 0) (*env)->CallVoidMethod(env, self, m);
        else if (m && kind == 1) (*env)->CallVoidMethod(env, self, m, e->id);
        else if (m && kind == 2) (*env)->CallVoidMethod(env, self, m, e->id, s);
        else if (m && kind == 3) (*env)->CallVoidMethod(env, self, m, e->id, s, e->a, e->b, e->c);
        else if (m && kind == 4) (*env)->CallVoidMethod(env, self, m, e->id, s, e->a, e->b);
        else if (m) (*env)->CallVoidMethod(env, self, m, e->id, e->a, e->b);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        if (s) (*env)->DeleteLocalRef(env, s);
        struct event *next = e->next;
        free(e);
        e = next;
    }
}

JNIEXPORT void JNICALL Java_dssl_client_network_Tube_loop(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    pthread_mutex_lock(&mu);
    int mine = session;
    /* Ends once stop() has been called and its callbacks made, or when a new start() begins. */
    while (session == mine && (running || head)) {
        while (!head && running && session == mine) pthread_cond_wait(&cv, &mu);
        if (session != mine) break;
        struct event *e = head;
        head = tail = NULL;
        pthread_mutex_unlock(&mu);
        dispatch(env, self, cls, e);
        pthread_mutex_lock(&mu);
    }
    pthread_mutex_unlock(&mu);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_dssl_client_network_Tube_stop(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    for (struct acceptor *a = acceptors; a; a = a->next) { a->stop = 1; a->live = 0; }
    pthread_mutex_unlock(&mu);
    post(TUBE_FINISH, 0, NULL, 0, 0, 0);
    pthread_mutex_lock(&mu);
    running = 0;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_dssl_client_network_Tube_makeConnectionIndex(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    int id = ++last_id;
    pthread_mutex_unlock(&mu);
    return id;
}

JNIEXPORT void JNICALL Java_dssl_client_network_Tube_disconnect(JNIEnv *env, jobject self, jint id)
{
    int found = 0;
    pthread_mutex_lock(&mu);
    for (struct acceptor *a = acceptors; a; a = a->next)
        if (a->id == id && a->live) { a->stop = 1; a->live = 0; found = 1; }
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    if (found) {
        post(STOPPING, id, NULL, 0, 0, 0);
        post(STOPPED, id, NULL, 0, 0, 0);
        post(ON_STOPPED, id, NULL, 0, 0, 0);
    }
}

JNIEXPORT void JNICALL Java_dssl_client_network_Tube_connect(JNIEnv *env, jobject self, jint id, jstring node,
        jstring sid, jstring service, jstring hub, jstring account, jstring trails)
{
    struct acceptor *a = calloc(1, sizeof *a);
    char cfg[4096];
    a->id = id; a->live = 1;
    cstr(env, hub, a->hub, sizeof a->hub);
    cstr(env, service, a->service, sizeof a->service);
    cstr(env, trails, cfg, sizeof cfg);
    a->timeout = field(cfg, NULL, "\"timeout\":", 5);
    for (const char *p = cfg; a->nt < 8 && (p = strstr(p, "\"address\":\"")); ) {
        struct trail *t = &a->t[a->nt++];
        p += strlen("\"address\":\"");
        const char *q = strchr(p, '"'), *next = q ? strstr(q, "\"address\":") : NULL;
        if (!q) { a->nt--; break; }
        snprintf(t->host, sizeof t->host, "%.*s", (int)(q - p), p);
        t->prio = field(q, next, "\"priority\":", 0);
        t->sdk = field(q, next, "\"sdk\":", 0);
        t->video = field(q, next, "\"video\":", 0);
        p = q;
    }
    pthread_mutex_lock(&mu);
    a->next = acceptors;
    acceptors = a;
    pthread_mutex_unlock(&mu);
    pthread_t th;
    if (pthread_create(&th, NULL, run, a) == 0) pthread_detach(th);
    else fail(a, "Cannot start acceptor");
}

JNIEXPORT void JNICALL Java_dssl_client_network_Tube_trailVerified(JNIEnv *env, jobject self, jint id,
        jint trail, jboolean verified)
{
    pthread_mutex_lock(&mu);
    for (struct acceptor *a = acceptors; a; a = a->next)
        if (a->id == id && a->trying == trail) a->verdict = verified ? 1 : 0;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}
