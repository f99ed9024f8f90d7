/*
 * Stand-in for libdc-security, the native security engine that NativeSecurityBridge loads. The
 * real engine is outside code that can't be had here; this small replacement runs the same six
 * detectors as plain reads of the machine it runs on and answers in the JSON shape that
 * NativeSecurityBridge parses:
 *   Root       su binaries and Magisk files at the usual Android paths
 *   Emulator   qemu/goldfish device files, and an emulator CPU in /proc/cpuinfo
 *   Frida      frida libraries in /proc/self/maps
 *   Hook       Xposed/LSPosed and Substrate libraries in /proc/self/maps
 *   InlineHook known inline-hook libraries in /proc/self/maps
 *   Debugger   a non-zero TracerPid in /proc/self/status
 * A detector whose file can't be read reports FAILED in detector_executions.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define OUT_SIZE 16384

typedef struct {
    char executions[1024];
    char detections[8192];
    long flags;
    int severity;
} report_t;

static const char *SEVERITY[] = {"NONE", "LOW", "MEDIUM", "HIGH"};

static void execution(report_t *r, const char *detector, int completed) {
    char entry[96];
    snprintf(entry, sizeof entry, "%s{\"detector\":\"%s\",\"state\":\"%s\"}",
             r->executions[0] ? "," : "", detector, completed ? "COMPLETED" : "FAILED");
    strncat(r->executions, entry, sizeof r->executions - strlen(r->executions) - 1);
}

/* evidence is a ready JSON array body of {type, description} objects. */
static void alert(report_t *r, const char *detector, long flag, int severity, int confidence, const char *evidence) {
    char entry[2048];
    snprintf(entry, sizeof entry,
             "%s{\"detector\":\"%s\",\"flag\":%ld,\"severity\":\"%s\",\"confidence\":%d,\"evidence\":[%s]}",
             r->detections[0] ? "," : "", detector, flag, SEVERITY[severity], confidence, evidence);
    strncat(r->detections, entry, sizeof r->detections - strlen(r->detections) - 1);
    r->flags |= flag;
    if (severity > r->severity) r->severity = severity;
}

static void evidence(char *list, size_t size, const char *type, const char *description) {
    size_t used = strlen(list);
    snprintf(list + used, size - used, "%s{\"type\":\"%s\",\"description\":\"%s\"}",
             used ? "," : "", type, description);
}

/* Reads a whole /proc file; NULL when it can't be read. */
static char *read_text(const char *path) {
    FILE *file = fopen(path, "r");
    if (!file) return NULL;
    size_t capacity = 65536, length = 0, n;
    char *text = malloc(capacity + 1);
    while (text && (n = fread(text + length, 1, capacity - length, file)) > 0) {
        length += n;
        if (length == capacity) {
            char *grown = realloc(text, capacity * 2 + 1);
            if (!grown) { free(text); text = NULL; break; }
            text = grown;
            capacity *= 2;
        }
    }
    fclose(file);
    if (text) text[length] = '\0';
    return text;
}

static void check_root(report_t *r) {
    static const char *su_paths[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
                                     "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};
    static const char *magisk_paths[] = {"/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules", "/cache/.disable_magisk"};
    char found[512] = "";
    for (size_t i = 0; i < sizeof su_paths / sizeof *su_paths; i++) {
        if (access(su_paths[i], F_OK) == 0) { evidence(found, sizeof found, "FILE", "su binary"); break; }
    }
    for (size_t i = 0; i < sizeof magisk_paths / sizeof *magisk_paths; i++) {
        if (access(magisk_paths[i], F_OK) == 0) { evidence(found, sizeof found, "FILE", "Magisk artifact"); break; }
    }
    if (found[0]) alert(r, "Root", 1, 3, 90, found);
    execution(r, "Root", 1);
}

static void check_emulator(report_t *r) {
    static const char *files[] = {"/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud",
                                   "/sys/qemu_trace", "/system/lib/libc_malloc_debug_qemu.so"};
    static const char *cpus[] = {"Goldfish", "goldfish", "ranchu"};
    char found[512] = "";
    for (size_t i = 0; i < sizeof files / sizeof *files; i++) {
        if (access(files[i], F_OK) == 0) { evidence(found, sizeof found, "FILE", "Known emulator artifact"); break; }
    }
    char *cpuinfo = read_text("/proc/cpuinfo");
    if (cpuinfo) {
        for (size_t i = 0; i < sizeof cpus / sizeof *cpus; i++) {
            if (strstr(cpuinfo, cpus[i])) {
                char description[96];
                snprintf(description, sizeof description, "CPU matches emulator signature: %s", cpus[i]);
                evidence(found, sizeof found, "SYSTEM", description);
                break;
            }
        }
        free(cpuinfo);
    }
    if (found[0]) alert(r, "Emulator", 2, 2, 80, found);
    execution(r, "Emulator", cpuinfo != NULL);
}

/* Looks for each signature in the process's mapped libraries. */
static void check_maps(report_t *r, const char *maps, const char *detector, long flag, int confidence,
                       const char **signatures, size_t count) {
    char found[1024] = "";
    for (size_t i = 0; maps && i < count; i++) {
        if (strstr(maps, signatures[i])) {
            char description[128];
            snprintf(description, sizeof description, "Mapped library matches %s signature: %s", detector, signatures[i]);
            evidence(found, sizeof found, "MAP", description);
        }
    }
    if (found[0]) alert(r, detector, flag, 3, confidence, found);
    execution(r, detector, maps != NULL);
}

static void check_debugger(report_t *r) {
    char *status = read_text("/proc/self/status");
    char *tracer = status ? strstr(status, "TracerPid:") : NULL;
    if (tracer && atol(tracer + strlen("TracerPid:")) != 0) {
        alert(r, "Debugger", 32, 2, 80, "{\"type\":\"PROCESS\",\"description\":\"Tracer attached to process\"}");
    }
    execution(r, "Debugger", tracer != NULL);
    free(status);
}

JNIEXPORT jboolean JNICALL Java_org_zalvevel_devicechecker_NativeSecurityBridge_nativeInitialize(JNIEnv *env, jclass type, jobject context) {
    return context != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_org_zalvevel_devicechecker_NativeSecurityBridge_nativeSecurityReport(JNIEnv *env, jclass type) {
    static const char *frida[] = {"frida-agent", "frida-gadget", "libfrida"};
    static const char *hook[] = {"XposedBridge", "libxposed", "liblspd", "lsposed", "libsubstrate"};
    static const char *inline_hook[] = {"libdobby", "libshadowhook", "libwhale", "libsandhook", "libandroid-inline-hook"};
    report_t r;
    memset(&r, 0, sizeof r);
    char *maps = read_text("/proc/self/maps");
    check_root(&r);
    check_emulator(&r);
    check_maps(&r, maps, "Frida", 4, 95, frida, sizeof frida / sizeof *frida);
    check_maps(&r, maps, "Hook", 8, 90, hook, sizeof hook / sizeof *hook);
    check_maps(&r, maps, "InlineHook", 16, 85, inline_hook, sizeof inline_hook / sizeof *inline_hook);
    check_debugger(&r);
    free(maps);
    char *out = malloc(OUT_SIZE);
    if (!out) return NULL;
    snprintf(out, OUT_SIZE, "{\"detector_executions\":[%s],\"detections\":[%s],\"flags\":%ld,\"overallSeverity\":\"%s\"}",
             r.executions, r.detections, r.flags, SEVERITY[r.severity]);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
