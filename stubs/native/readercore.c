// Stand-in for the native document core (the absent PDF engine), library "readercore".
/*
 * Stand-in for the native document core (the absent PDF engine) behind
 * com.adobe.reader.attachments.ARPortfolioViewManager and the loader
 * com.adobe.reader.core.ARDocumentLoader. A portfolio is a folder tree on disk: its folders are the
 * portfolio's folders and its files the attachments. Paths inside the portfolio start with "/".
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    char root[PATH_MAX];
} Document;

typedef struct {
    Document *doc;
    char current[PATH_MAX];
    char dataDir[PATH_MAX];
    int cancel;
    int sent;
} ViewManager;

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static ViewManager *manager(JNIEnv *env, jlong handle)
{
    if (handle == 0) {
        throwNew(env, "java/lang/IllegalStateException", "portfolio view manager released");
    }
    return (ViewManager *)(intptr_t)handle;
}

static int isType(const char *path, mode_t type)
{
    struct stat st;
    return stat(path, &st) == 0 && (st.st_mode & S_IFMT) == type;
}

/* Resolves path ("..", a name, a relative or a "/"-rooted path) against current into out, never
 * above the portfolio's root. */
static void resolve(const char *current, const char *path, char *out)
{
    char buf[PATH_MAX];
    char *part, *save = NULL;
    if (path[0] == '/') {
        snprintf(buf, sizeof buf, "%s", path);
    } else {
        snprintf(buf, sizeof buf, "%s/%s", current, path);
    }
    out[0] = '\0';
    for (part = strtok_r(buf, "/", &save); part != NULL; part = strtok_r(NULL, "/", &save)) {
        if (strcmp(part, ".") == 0) {
            continue;
        }
        if (strcmp(part, "..") == 0) {
            char *slash = strrchr(out, '/');
            if (slash != NULL) {
                *slash = '\0';
            }
            continue;
        }
        if (strlen(out) + strlen(part) + 2 < PATH_MAX) {
            strcat(out, "/");
            strcat(out, part);
        }
    }
    if (out[0] == '\0') {
        strcpy(out, "/");
    }
}

static void onDisk(ViewManager *vm, const char *path, char *out)
{
    snprintf(out, PATH_MAX, "%s%s", vm->doc->root, path);
}

/* Resolves path against the current folder into target and its place on disk; throws and
 * returns 0 when that is no entry of the given type. */
static int locate(JNIEnv *env, ViewManager *vm, jstring path, mode_t type, char *target, char *disk)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    resolve(vm->current, p, target);
    (*env)->ReleaseStringUTFChars(env, path, p);
    onDisk(vm, target, disk);
    if (!isType(disk, type)) {
        throwNew(env, "java/lang/IllegalArgumentException", target);
        return 0;
    }
    return 1;
}

static int byName(const void *a, const void *b)
{
    const char *x = *(const char *const *)a, *y = *(const char *const *)b;
    int c = strcasecmp(x, y);
    return c != 0 ? c : strcmp(x, y);
}

static int hasFile(const char *dir)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    int found = 0;
    if (d == NULL) {
        return 0;
    }
    while (!found && (e = readdir(d)) != NULL) {
        char path[PATH_MAX];
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) {
            continue;
        }
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        found = isType(path, S_IFREG) || (isType(path, S_IFDIR) && hasFile(path));
    }
    closedir(d);
    return found;
}

/* Sorted names of the entries of dir that are of the given type; *count receives their number. */
static char **list(const char *dir, mode_t type, int *count)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    char **names = NULL;
    int n = 0, cap = 0;
    *count = 0;
    if (d == NULL) {
        return NULL;
    }
    while ((e = readdir(d)) != NULL) {
        char path[PATH_MAX];
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) {
            continue;
        }
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (!isType(path, type)) {
            continue;
        }
        if (n == cap) {
            cap = cap ? cap * 2 : 16;
            names = realloc(names, cap * sizeof *names);
        }
        names[n++] = strdup(e->d_name);
    }
    closedir(d);
    qsort(names, n, sizeof *names, byName);
    *count = n;
    return names;
}

static void freeList(char **names, int count)
{
    int i;
    for (i = 0; i < count; i++) {
        free(names[i]);
    }
    free(names);
}

static void callVoid(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) {
        return;
    }
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, thiz, m, args);
    va_end(args);
}

static void sendEntries(JNIEnv *env, jobject thiz, const char *dir, mode_t type, jboolean dirs)
{
    int count, i;
    char **names = list(dir, type, &count);
    jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; array != NULL && i < count; i++) {
        jstring s = (*env)->NewStringUTF(env, names[i]);
        (*env)->SetObjectArrayElement(env, array, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    freeList(names, count);
    if (array != NULL) {
        callVoid(env, thiz, "updateEntryListInDirectory", "([Ljava/lang/String;Z)V", array, dirs);
    }
}

JNIEXPORT jlong JNICALL Java_com_adobe_reader_core_ARDocumentLoader_openDocument(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Document *doc = NULL;
    char real[PATH_MAX];
    if (realpath(p, real) != NULL && isType(real, S_IFDIR)) {
        doc = calloc(1, sizeof *doc);
        snprintf(doc->root, sizeof doc->root, "%s", strcmp(real, "/") == 0 ? "" : real);
    } else {
        throwNew(env, "java/io/FileNotFoundException", p);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong)(intptr_t)doc;
}

JNIEXPORT void JNICALL Java_com_adobe_reader_core_ARDocumentLoader_closeDocument(JNIEnv *env, jclass cls, jlong handle)
{
    free((Document *)(intptr_t)handle);
}

JNIEXPORT jlong JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_createPortfolioViewManager(JNIEnv *env, jobject thiz, jlong docLoader)
{
    ViewManager *vm;
    if (docLoader == 0) {
        throwNew(env, "java/lang/IllegalArgumentException", "no document");
        return 0;
    }
    vm = calloc(1, sizeof *vm);
    vm->doc = (Document *)(intptr_t)docLoader;
    strcpy(vm->current, "/");
    return (jlong)(intptr_t)vm;
}

JNIEXPORT void JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_destroyPortfolioViewManager(JNIEnv *env, jobject thiz, jlong handle)
{
    ViewManager *vm = (ViewManager *)(intptr_t)handle;
    if (vm == NULL) {
        return;
    }
    if (vm->sent) {
        callVoid(env, thiz, "cleanUpPortfolioCache", "()V");
    }
    free(vm);
}

JNIEXPORT void JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_setPortfolioDataDir(JNIEnv *env, jobject thiz, jlong handle, jstring dataDir)
{
    ViewManager *vm = manager(env, handle);
    const char *d;
    if (vm == NULL) {
        return;
    }
    d = (*env)->GetStringUTFChars(env, dataDir, NULL);
    snprintf(vm->dataDir, sizeof vm->dataDir, "%s", d);
    (*env)->ReleaseStringUTFChars(env, dataDir, d);
}

JNIEXPORT jboolean JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_hasAttachments(JNIEnv *env, jobject thiz, jlong handle)
{
    ViewManager *vm = manager(env, handle);
    return vm != NULL && hasFile(vm->doc->root[0] ? vm->doc->root : "/");
}

JNIEXPORT void JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_changeDirectory(JNIEnv *env, jobject thiz, jlong handle, jstring path)
{
    ViewManager *vm = manager(env, handle);
    char target[PATH_MAX], disk[PATH_MAX];
    if (vm == NULL || !locate(env, vm, path, S_IFDIR, target, disk)) {
        return;
    }
    strcpy(vm->current, target);
    callVoid(env, thiz, "onDirectoryChange", "()V");
}

JNIEXPORT void JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_getEntriesInDirectory(JNIEnv *env, jobject thiz, jlong handle)
{
    ViewManager *vm = manager(env, handle);
    char disk[PATH_MAX];
    if (vm == NULL) {
        return;
    }
    onDisk(vm, vm->current, disk);
    sendEntries(env, thiz, disk, S_IFDIR, JNI_TRUE);
    if (!(*env)->ExceptionCheck(env)) {
        sendEntries(env, thiz, disk, S_IFREG, JNI_FALSE);
    }
}

JNIEXPORT jstring JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_getCurrentDirectory(JNIEnv *env, jobject thiz, jlong handle)
{
    ViewManager *vm = manager(env, handle);
    return vm == NULL ? NULL : (*env)->NewStringUTF(env, vm->current);
}

/* The default entry is the first file of the root folder in name order; "" when it has none. */
JNIEXPORT void JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_getDefaultAttachmentEntry(JNIEnv *env, jobject thiz, jlong handle)
{
    ViewManager *vm = manager(env, handle);
    char disk[PATH_MAX], entry[PATH_MAX] = "";
    char **names;
    int count;
    jstring s;
    if (vm == NULL) {
        return;
    }
    onDisk(vm, "/", disk);
    names = list(disk, S_IFREG, &count);
    if (count > 0) {
        snprintf(entry, sizeof entry, "/%s", names[0]);
    }
    freeList(names, count);
    s = (*env)->NewStringUTF(env, entry);
    callVoid(env, thiz, "onDefaultAttachmentEntryFound", "(Ljava/lang/String;)V", s);
}

/* Copies the file into the data folder between startSendingPortfolioFileData and
 * finishSendingPortfolioFileData; the copy of the file opened before is cleaned up first. A set
 * cancel flag stops the copy, removes what was written and finishes nothing. */
JNIEXPORT void JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_openFile(JNIEnv *env, jobject thiz, jlong handle, jstring path)
{
    ViewManager *vm = manager(env, handle);
    const char *name;
    char target[PATH_MAX], disk[PATH_MAX], dest[PATH_MAX], buf[65536];
    FILE *in, *out;
    size_t n;
    int failed = 0;
    jstring s;
    if (vm == NULL || !locate(env, vm, path, S_IFREG, target, disk)) {
        return;
    }
    if (vm->sent) {
        callVoid(env, thiz, "cleanUpPortfolioCache", "()V");
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
    }
    name = strrchr(target, '/') + 1;
    snprintf(dest, sizeof dest, "%s%s", vm->dataDir, name);
    in = fopen(disk, "rb");
    out = in != NULL ? fopen(dest, "wb") : NULL;
    if (out == NULL) {
        if (in != NULL) {
            fclose(in);
        }
        throwNew(env, "java/io/IOException", dest);
        return;
    }
    s = (*env)->NewStringUTF(env, name);
    callVoid(env, thiz, "startSendingPortfolioFileData", "(Ljava/lang/String;)V", s);
    vm->sent = 1;
    while (!(*env)->ExceptionCheck(env) && !vm->cancel && (n = fread(buf, 1, sizeof buf, in)) > 0) {
        failed = fwrite(buf, 1, n, out) != n;
        if (failed) {
            break;
        }
    }
    failed |= ferror(in);
    fclose(in);
    failed |= fclose(out) != 0;
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    if (vm->cancel || failed) {
        unlink(dest);
        if (failed) {
            throwNew(env, "java/io/IOException", dest);
        }
        return;
    }
    callVoid(env, thiz, "finishSendingPortfolioFileData", "()V");
}

JNIEXPORT void JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_setCancelFileDownload(JNIEnv *env, jobject thiz, jlong handle, jboolean cancel)
{
    ViewManager *vm = manager(env, handle);
    if (vm != NULL) {
        vm->cancel = cancel;
    }
}

/* Values follow ARConstants.SECURITY_HANDLER_TYPE: a folder on disk carries no security handler. */
JNIEXPORT jint JNICALL Java_com_adobe_reader_attachments_ARPortfolioViewManager_getSecurityHandlerType(JNIEnv *env, jobject thiz, jlong handle)
{
    manager(env, handle);
    return 0;
}
