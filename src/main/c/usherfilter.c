/*
 * usherfilter: the native side of SocketFilterNative. It installs the socket filter (a seccomp
 * BPF program, on every thread of the process), asks the kernel for sockets and socket options
 * through the C library and through the bare system call, lists the process's sockets and names
 * the audit architecture the filter is built for.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <linux/audit.h>
#include <linux/filter.h>
#include <linux/seccomp.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/syscall.h>
#include <unistd.h>

#ifndef SO_PROTOCOL
#define SO_PROTOCOL 38
#endif
#ifndef SO_DOMAIN
#define SO_DOMAIN 39
#endif

#define NOT_ASKED (-1L)

/* Both answers in one long: the C library's in the high word, the bare call's in the low word. */
static jlong pack(int libc, int bare) {
    return ((jlong) libc << 32) | ((jlong) bare & 0xffffffffL);
}

/* 0 when [fd] is a socket (then closed), else the errno that refused it. */
static int made(int fd) {
    if (fd < 0) return errno;
    close(fd);
    return 0;
}

struct question {
    int a, b, c;
    int setopt;
    jlong answer;
};

static void ask(struct question *q) {
    if (!q->setopt) {
        int libc = made(socket(q->a, q->b, q->c));
        int bare = made((int) syscall(SYS_socket, q->a, q->b, q->c));
        q->answer = pack(libc, bare);
        return;
    }
    /* A fresh TCP socket of the family the option level belongs to. */
    int family = q->a == IPPROTO_IPV6 ? AF_INET6 : AF_INET;
    int one = 1;
    int fd = socket(family, SOCK_STREAM, 0);
    if (fd < 0) {
        q->answer = pack(errno, errno);
        return;
    }
    int libc = setsockopt(fd, q->a, q->b, &one, sizeof one) == 0 ? 0 : errno;
    int bare = syscall(SYS_setsockopt, fd, q->a, q->b, &one, sizeof one) == 0 ? 0 : errno;
    close(fd);
    q->answer = pack(libc, bare);
}

static void *asked(void *arg) {
    ask((struct question *) arg);
    return NULL;
}

static jlong answer(struct question *q, jboolean onNewThread) {
    if (!onNewThread) {
        ask(q);
        return q->answer;
    }
    pthread_t thread;
    if (pthread_create(&thread, NULL, asked, q) != 0) return NOT_ASKED;
    pthread_join(thread, NULL);
    return q->answer;
}

JNIEXPORT jlong JNICALL Java_dev_sytavex_player_shell_runtime_SocketFilterNative_probe(
        JNIEnv *env, jclass cls, jint family, jint type, jint protocol, jboolean onNewThread) {
    struct question q = {family, type, protocol, 0, 0};
    return answer(&q, onNewThread);
}

JNIEXPORT jlong JNICALL Java_dev_sytavex_player_shell_runtime_SocketFilterNative_setopt(
        JNIEnv *env, jclass cls, jint level, jint optname, jboolean onNewThread) {
    struct question q = {level, optname, 0, 1, 0};
    return answer(&q, onNewThread);
}

/* [family, type, protocol] of [fd], or 0 when it is not a socket. */
static int describe(int fd, int out[3]) {
    int options[3] = {SO_DOMAIN, SO_TYPE, SO_PROTOCOL};
    for (int i = 0; i < 3; i++) {
        socklen_t length = sizeof out[i];
        if (getsockopt(fd, SOL_SOCKET, options[i], &out[i], &length) != 0) return 0;
    }
    return 1;
}

JNIEXPORT jintArray JNICALL Java_dev_sytavex_player_shell_runtime_SocketFilterNative_kind(
        JNIEnv *env, jclass cls, jint fd) {
    int kind[3];
    if (!describe(fd, kind)) return NULL;
    jintArray out = (*env)->NewIntArray(env, 3);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, 3, kind);
    return out;
}

JNIEXPORT jintArray JNICALL Java_dev_sytavex_player_shell_runtime_SocketFilterNative_sockets(
        JNIEnv *env, jclass cls) {
    DIR *dir = opendir("/proc/self/fd");
    if (dir == NULL) return NULL;
    int own = dirfd(dir);
    size_t count = 0, room = 64;
    jint *flat = malloc(room * sizeof *flat);
    struct dirent *entry;
    while (flat != NULL && (entry = readdir(dir)) != NULL) {
        if (entry->d_name[0] < '0' || entry->d_name[0] > '9') continue;
        int fd = atoi(entry->d_name), kind[3];
        if (fd == own || !describe(fd, kind)) continue;
        if (count + 4 > room) {
            jint *grown = realloc(flat, (room *= 2) * sizeof *flat);
            if (grown == NULL) { free(flat); flat = NULL; break; }
            flat = grown;
        }
        flat[count++] = fd;
        flat[count++] = kind[0];
        flat[count++] = kind[1];
        flat[count++] = kind[2];
    }
    closedir(dir);
    if (flat == NULL) return NULL;
    jintArray out = (*env)->NewIntArray(env, (jsize) count);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, (jsize) count, flat);
    free(flat);
    return out;
}

JNIEXPORT jint JNICALL Java_dev_sytavex_player_shell_runtime_SocketFilterNative_arch(JNIEnv *env, jclass cls) {
#if defined(__x86_64__)
    return (jint) AUDIT_ARCH_X86_64;
#elif defined(__aarch64__)
    return (jint) AUDIT_ARCH_AARCH64;
#else
    return 0;
#endif
}

/* 0 when every thread is under the filter; a thread id that could not be synced; or -errno. */
JNIEXPORT jint JNICALL Java_dev_sytavex_player_shell_runtime_SocketFilterNative_install(
        JNIEnv *env, jclass cls, jbyteArray program) {
    jsize size = (*env)->GetArrayLength(env, program);
    size_t length = (size_t) size / 8;
    struct sock_filter *filter = calloc(length ? length : 1, sizeof *filter);
    if (filter == NULL) return -ENOMEM;
    jbyte *bytes = (*env)->GetByteArrayElements(env, program, NULL);
    for (size_t i = 0; i < length; i++) {
        const uint8_t *b = (const uint8_t *) bytes + i * 8;
        filter[i].code = (uint16_t) (b[0] | b[1] << 8);
        filter[i].jt = b[2];
        filter[i].jf = b[3];
        filter[i].k = (uint32_t) b[4] | (uint32_t) b[5] << 8 | (uint32_t) b[6] << 16 | (uint32_t) b[7] << 24;
    }
    (*env)->ReleaseByteArrayElements(env, program, bytes, JNI_ABORT);
    struct sock_fprog prog = {(unsigned short) length, filter};
    jint result;
    if (prctl(PR_SET_NO_NEW_PRIVS, 1, 0, 0, 0) != 0) {
        result = -(1000 + errno);
    } else {
        long r = syscall(SYS_seccomp, SECCOMP_SET_MODE_FILTER, SECCOMP_FILTER_FLAG_TSYNC, &prog);
        result = r < 0 ? -errno : (jint) r;
    }
    free(filter);
    return result;
}
