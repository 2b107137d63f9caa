/*
 * Stand-in for libhev-socks5-tunnel.so, the tun2socks library behind com.dorvetia.nnn.TunnelService.
 * It reads the YAML config, then reads the tunnel fd on a thread and counts the IPv4 packets
 * there by each packet's total-length field. It forwards nothing to the SOCKS5 proxy, so the
 * received counters stay at zero.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static pthread_t worker;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int started, running, stopping;
static int tun_fd;
static jlong stats[4]; /* tx packets, tx bytes, rx packets, rx bytes */

static void *read_tunnel(void *arg) {
    static unsigned char buf[65536];
    size_t have = 0;
    while (!stopping) {
        struct pollfd p = { tun_fd, POLLIN, 0 };
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = read(tun_fd, buf + have, sizeof buf - have);
        if (n < 0) break;
        if (n == 0) { usleep(10000); continue; }
        have += n;
        /* A tun device gives one packet a read; a pipe or file may give several, or part of one. */
        while (have >= 4) {
            size_t len = (buf[2] << 8) | buf[3];
            if ((buf[0] >> 4) != 4 || len < 20) { have = 0; break; }
            if (have < len) break;
            pthread_mutex_lock(&lock);
            stats[0]++;
            stats[1] += len;
            pthread_mutex_unlock(&lock);
            memmove(buf, buf + len, have - len);
            have -= len;
        }
    }
    running = 0;
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_dorvetia_nnn_TunnelService_TProxyStopService(JNIEnv *env, jobject self) {
    if (started) {
        stopping = 1;
        pthread_join(worker, NULL);
        started = 0;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorvetia_nnn_TunnelService_TProxyStartService(JNIEnv *env, jobject self, jstring config, jint fd) {
    const char *path = (*env)->GetStringUTFChars(env, config, NULL);
    FILE *file = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, config, path);
    if (file == NULL) return JNI_FALSE;
    char line[256];
    int socks = 0;
    while (fgets(line, sizeof line, file)) socks |= strncmp(line, "socks5:", 7) == 0;
    fclose(file);
    if (!socks || fcntl(fd, F_GETFD) == -1) return JNI_FALSE;
    Java_com_dorvetia_nnn_TunnelService_TProxyStopService(env, self);
    memset(stats, 0, sizeof stats);
    tun_fd = fd;
    stopping = 0;
    running = 1;
    if (pthread_create(&worker, NULL, read_tunnel, NULL) != 0) return running = JNI_FALSE;
    started = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorvetia_nnn_TunnelService_TProxyIsRunning(JNIEnv *env, jobject self) {
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL Java_com_dorvetia_nnn_TunnelService_TProxyGetStats(JNIEnv *env, jobject self) {
    jlongArray result = (*env)->NewLongArray(env, 4);
    pthread_mutex_lock(&lock);
    (*env)->SetLongArrayRegion(env, result, 0, 4, stats);
    pthread_mutex_unlock(&lock);
    return result;
}
