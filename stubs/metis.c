/*
 * Stand-in for the native library "metis", the on-device language model engine behind
 * NativeBridge. It is not a language model: it checks the model file, counts words as tokens and
 * writes a plain reply computed from the prompt, one word per token, so that the app's own code
 * (prompt building, search rounds, progress, cancel) runs for real.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

enum { ENDED = 1, SEARCH = 2, LIMIT = 3, CANCELLED = 4 };

static volatile int cancelled;
static volatile int reason;
static int loaded;

static int space(char c) {
    return c == ' ' || c == '\n' || c == '\t' || c == '\r';
}

static void fail(JNIEnv *env, const char *type, const char *message) {
    jclass class = (*env)->FindClass(env, type);
    if (class != NULL) (*env)->ThrowNew(env, class, message);
}

static char *copy(JNIEnv *env, jbyteArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    char *text = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) text);
    text[length] = 0;
    return text;
}

static jbyteArray bytes(JNIEnv *env, const char *text, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) text);
    return array;
}

/* Checks that the file can be read and starts with "GGUF". */
JNIEXPORT void JNICALL Java_com_obvarix_metis_launcher_NativeBridge_load(
        JNIEnv *env, jclass class, jstring path, jint threads, jint context) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    char magic[4] = {0};
    size_t read = file == NULL ? 0 : fread(magic, 1, 4, file);
    if (file != NULL) fclose(file);
    (*env)->ReleaseStringUTFChars(env, path, name);
    loaded = 0;
    if (file == NULL) fail(env, "java/io/IOException", "Modèle illisible");
    else if (read < 4 || memcmp(magic, "GGUF", 4) != 0) fail(env, "java/io/IOException", "Format de modèle inconnu");
    else loaded = 1;
}

/* One start token, then one token per whitespace-separated word. */
JNIEXPORT jintArray JNICALL Java_com_obvarix_metis_launcher_NativeBridge_tokenize(
        JNIEnv *env, jclass class, jbyteArray input) {
    char *text = copy(env, input);
    jsize count = 1;
    for (char *c = text; *c; c++) if (!space(*c) && (c == text || space(c[-1]))) count++;
    jintArray tokens = (*env)->NewIntArray(env, count);
    jint *values = calloc(count, sizeof(jint));
    values[0] = 1;
    jsize index = 1;
    for (char *c = text; *c; c++) {
        if (space(*c)) continue;
        if (c == text || space(c[-1])) values[index++] = 2;
        values[index - 1] = values[index - 1] * 31 + (unsigned char) *c;
    }
    (*env)->SetIntArrayRegion(env, tokens, 0, count, values);
    free(values);
    free(text);
    return tokens;
}

/* The text between start and the next "\n\n### " (or the end), trimmed, as a new string. */
static char *section(const char *start) {
    const char *end = strstr(start, "\n\n### ");
    if (end == NULL) end = start + strlen(start);
    while (start < end && space(*start)) start++;
    while (end > start && space(end[-1])) end--;
    char *text = malloc(end - start + 1);
    memcpy(text, start, end - start);
    text[end - start] = 0;
    return text;
}

/* The reply to the prompt: an answer from search results, a search request, or a restatement. */
static char *reply(const char *prompt) {
    const char *user = NULL;
    for (const char *at = strstr(prompt, "### User\n"); at != NULL; at = strstr(at + 1, "### User\n")) user = at;
    char *question = section(user == NULL ? prompt : user + 9);
    const char *results = strstr(user == NULL ? prompt : user, "### Résultats\n");
    char *text = malloc(strlen(prompt) + 64);
    if (results != NULL) {
        char *block = section(results + strlen("### Résultats\n"));
        char *first = strstr(block, "[1] ");
        if (first == NULL) {
            strcpy(text, "Je n'ai rien trouvé de pertinent sur ce sujet.");
        } else {
            char *line = first + 4, *dash = strstr(line, " — "), *newline = strchr(line, '\n');
            if (newline != NULL) *newline = 0;
            if (dash != NULL) *dash = 0;
            sprintf(text, "D'après %s [1], voici ce que dit Wikipédia.", line);
        }
        free(block);
    } else if (strncasecmp(question, "cherche ", 8) == 0) {
        sprintf(text, "<recherche>%s</recherche>", question + 8);
    } else {
        sprintf(text, "Tu as écrit : %s", question);
    }
    free(question);
    return text;
}

/* Emits the reply one word per token, a few milliseconds each, reporting progress to Java. */
JNIEXPORT jbyteArray JNICALL Java_com_obvarix_metis_launcher_NativeBridge_generate(
        JNIEnv *env, jclass class, jbyteArray input, jint maxTokens) {
    cancelled = 0;
    if (!loaded) {
        fail(env, "java/lang/IllegalStateException", "Aucun modèle chargé");
        return NULL;
    }
    char *prompt = copy(env, input);
    char *text = reply(prompt);
    free(prompt);
    jmethodID progress = (*env)->GetStaticMethodID(env, class, "progress", "([BI)V");
    struct timespec pause = {0, 4 * 1000 * 1000};
    size_t length = 0;
    int tokens = 0;
    reason = ENDED;
    while (text[length]) {
        if (tokens == maxTokens) { reason = LIMIT; break; }
        if (cancelled) { reason = CANCELLED; break; }
        size_t next = length;
        while (text[next] && space(text[next])) next++;
        while (text[next] && !space(text[next])) next++;
        length = next;
        tokens++;
        jbyteArray so_far = bytes(env, text, length);
        (*env)->CallStaticVoidMethod(env, class, progress, so_far, tokens);
        (*env)->DeleteLocalRef(env, so_far);
        if ((*env)->ExceptionCheck(env)) break;
        nanosleep(&pause, NULL);
        if (length >= 12 && strncmp(text + length - 12, "</recherche>", 12) == 0) { reason = SEARCH; break; }
    }
    jbyteArray result = bytes(env, text, length);
    free(text);
    return result;
}

JNIEXPORT jint JNICALL Java_com_obvarix_metis_launcher_NativeBridge_stopReason(JNIEnv *env, jclass class) {
    return reason;
}

JNIEXPORT void JNICALL Java_com_obvarix_metis_launcher_NativeBridge_cancel(JNIEnv *env, jclass class) {
    cancelled = 1;
}

JNIEXPORT void JNICALL Java_com_obvarix_metis_launcher_NativeBridge_release(JNIEnv *env, jclass class) {
    loaded = 0;
}
