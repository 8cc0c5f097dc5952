/*
 * libdorvitra_mod2: the native side of my.dorvitra.z7.Zip7Archive, reading 7z archives through
 * libarchive.
 *   list7z(file)                       -> Zip7Entry[] of the regular files, in archive order; the
 *                                         index is the entry's position among all headers.
 *   extractAll(src, dst, callback, ix) -> writes the entries whose index is in ix to dst, named as
 *                                         AppUtils.sanitizeFileName does ('/' and '\' become '$'),
 *                                         and tells callback.onExtracted(index) after each one.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <archive.h>
#include <archive_entry.h>

static struct archive *open_archive(const char *path) {
    struct archive *a = archive_read_new();
    archive_read_support_format_7zip(a);
    archive_read_support_filter_all(a);
    if (archive_read_open_filename(a, path, 65536) != ARCHIVE_OK) {
        archive_read_free(a);
        return NULL;
    }
    return a;
}

JNIEXPORT jobjectArray JNICALL
Java_my_dorvitra_z7_Zip7Archive_list7z(JNIEnv *env, jobject self, jstring file) {
    jclass cls = (*env)->FindClass(env, "my/dorvitra/z7/Zip7Entry");
    if (cls == NULL)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;JI)V");
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    struct archive *a = open_archive(path);
    (*env)->ReleaseStringUTFChars(env, file, path);
    if (a == NULL)
        return NULL;

    int capacity = 64, count = 0, index = 0;
    jobject *items = malloc(sizeof(jobject) * capacity);
    struct archive_entry *entry;
    while (archive_read_next_header(a, &entry) == ARCHIVE_OK) {
        if (archive_entry_filetype(entry) == AE_IFREG) {
            const char *name = archive_entry_pathname_utf8(entry);
            if (name == NULL)
                name = archive_entry_pathname(entry);
            jstring jname = (*env)->NewStringUTF(env, name != NULL ? name : "");
            if (count == capacity) {
                capacity *= 2;
                items = realloc(items, sizeof(jobject) * capacity);
            }
            items[count++] = (*env)->NewObject(env, cls, ctor, jname, (jlong) archive_entry_size(entry), (jint) index);
            (*env)->DeleteLocalRef(env, jname);
        }
        index++;
        archive_read_data_skip(a);
    }
    archive_read_free(a);

    jobjectArray result = (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, items[i]);
        (*env)->DeleteLocalRef(env, items[i]);
    }
    free(items);
    return result;
}

static int wanted(const jint *indices, jsize n, int index) {
    for (jsize i = 0; i < n; i++)
        if (indices[i] == index)
            return 1;
    return 0;
}

JNIEXPORT void JNICALL
Java_my_dorvitra_z7_Zip7Archive_extractAll(JNIEnv *env, jobject self, jstring src, jstring dst,
                                           jobject callback, jintArray entries) {
    const char *path = (*env)->GetStringUTFChars(env, src, NULL);
    struct archive *a = open_archive(path);
    (*env)->ReleaseStringUTFChars(env, src, path);
    if (a == NULL)
        return;
    jsize n = (*env)->GetArrayLength(env, entries);
    jint *indices = (*env)->GetIntArrayElements(env, entries, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, dst, NULL);
    jmethodID notify = NULL;
    if (callback != NULL) {
        jclass ccls = (*env)->GetObjectClass(env, callback);
        notify = (*env)->GetMethodID(env, ccls, "onExtracted", "(I)V");
    }

    int index = 0, left = n;
    struct archive_entry *entry;
    char buffer[65536];
    while (left > 0 && archive_read_next_header(a, &entry) == ARCHIVE_OK) {
        if (archive_entry_filetype(entry) == AE_IFREG && wanted(indices, n, index)) {
            const char *name = archive_entry_pathname_utf8(entry);
            if (name == NULL)
                name = archive_entry_pathname(entry);
            size_t length = strlen(dir) + strlen(name) + 2;
            char *target = malloc(length);
            snprintf(target, length, "%s/%s", dir, name);
            for (char *p = target + strlen(dir) + 1; *p; p++)
                if (*p == '/' || *p == '\\')
                    *p = '$';
            FILE *out = fopen(target, "wb");
            if (out != NULL) {
                la_ssize_t got;
                while ((got = archive_read_data(a, buffer, sizeof(buffer))) > 0)
                    fwrite(buffer, 1, (size_t) got, out);
                fclose(out);
                if (got < 0)
                    remove(target);
                else if (notify != NULL)
                    (*env)->CallVoidMethod(env, callback, notify, (jint) index);
            }
            free(target);
            left--;
        } else {
            archive_read_data_skip(a);
        }
        index++;
    }
    (*env)->ReleaseStringUTFChars(env, dst, dir);
    (*env)->ReleaseIntArrayElements(env, entries, indices, JNI_ABORT);
    archive_read_free(a);
}
