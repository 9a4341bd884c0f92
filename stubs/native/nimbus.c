/*
 * Stand-in for the native library that _UniFFILib loads: a small working replacement, written from
 * its Kotlin callers, that keeps its state in <dbpath>/experiments.json and fetches experiments over
 * HTTP with libcurl. Wire format and contracts: shared/DESIGN.md.
 */
#include <curl/curl.h>
#include <cjson/cJSON.h>
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { int64_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t code; char *message; } RustError;

typedef struct {
    char *collection, *app_id, *dbpath, *server_url, *bucket;
    cJSON *state; /* {"uuid", "experiments": [...], "enrollments": {slug: branch}, "optOuts": [...]} */
} Experiments;

static void fail(RustError *err, int code, const char *fmt, ...) {
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    err->code = code;
    err->message = strdup(msg);
}

RustBuffer ffi_nimbus_bytebuffer_alloc(int32_t size) {
    RustBuffer b = { size, calloc(size > 0 ? size : 1, 1) };
    return b;
}

void ffi_nimbus_bytebuffer_free(RustBuffer buf) { free(buf.data); }

char *ffi_nimbus_string_alloc_from(const char *s, RustError *err) { (void)err; return strdup(s); }

void ffi_nimbus_string_free(char *s) { free(s); }

/* Reading and writing the wire format. */
typedef struct { uint8_t *p; int64_t left; } Reader;

static char *read_optional_string(Reader *r) {
    if (r->left < 1 || (r->left--, *r->p++) == 0) return NULL;
    if (r->left < 4) return NULL;
    int32_t n = (int32_t)((uint32_t)r->p[0] << 24 | r->p[1] << 16 | r->p[2] << 8 | r->p[3]);
    r->p += 4; r->left -= 4;
    if (n < 0 || n > r->left) return NULL;
    char *s = strndup((char *)r->p, n);
    r->p += n; r->left -= n;
    return s;
}

typedef struct { int64_t len, cap; uint8_t *data; } Writer;

static void put(Writer *w, const void *bytes, int64_t n) {
    if (w->len + n > w->cap) {
        w->cap = (w->len + n) * 2;
        w->data = realloc(w->data, w->cap);
    }
    memcpy(w->data + w->len, bytes, n);
    w->len += n;
}

static void put_i32(Writer *w, int32_t v) {
    uint8_t b[4] = { (uint32_t)v >> 24, (uint32_t)v >> 16, (uint32_t)v >> 8, v };
    put(w, b, sizeof b);
}

static void put_string(Writer *w, const char *s) {
    if (!s) s = "";
    put_i32(w, strlen(s));
    put(w, s, strlen(s));
}

static RustBuffer into_buffer(Writer *w) {
    RustBuffer b = { w->len, w->data };
    return b;
}

/* State. */
static char *state_file(Experiments *e) {
    char *path = malloc(strlen(e->dbpath) + 20);
    sprintf(path, "%s/experiments.json", e->dbpath);
    return path;
}

static int save(Experiments *e, RustError *err) {
    char *path = state_file(e), *text = cJSON_Print(e->state);
    FILE *f = fopen(path, "w");
    int ok = f && fputs(text, f) >= 0;
    if (f && fclose(f) != 0) ok = 0;
    if (!ok) fail(err, 3, "can't write %s: %s", path, strerror(errno));
    free(path);
    free(text);
    return ok;
}

/* 0: no state saved yet; 1: loaded; -1: failed. */
static int load(Experiments *e, RustError *err) {
    char *path = state_file(e);
    FILE *f = fopen(path, "r");
    int result = 0;
    if (!f) {
        if (errno != ENOENT) { fail(err, 3, "can't read %s: %s", path, strerror(errno)); result = -1; }
    } else {
        Writer w = { 0 };
        char chunk[4096];
        size_t n;
        while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) put(&w, chunk, n);
        put(&w, "", 1);
        fclose(f);
        e->state = cJSON_Parse((char *)w.data);
        free(w.data);
        result = cJSON_IsObject(e->state) ? 1 : -1;
        if (result < 0) fail(err, 1, "%s holds no saved state", path);
    }
    free(path);
    return result;
}

static void ensure(cJSON *state, const char *key, cJSON *(*create)(void)) {
    if (!cJSON_GetObjectItem(state, key)) cJSON_AddItemToObject(state, key, create());
}

static cJSON *item(Experiments *e, const char *key) { return cJSON_GetObjectItem(e->state, key); }

static int has_slug(cJSON *x, const char *slug) {
    const char *s = cJSON_GetStringValue(cJSON_GetObjectItem(x, "slug"));
    return s && strcmp(s, slug) == 0;
}

static int ratio(cJSON *branch) {
    cJSON *r = cJSON_GetObjectItem(branch, "ratio");
    return cJSON_IsNumber(r) ? r->valueint : 0;
}

static cJSON *find_experiment(Experiments *e, const char *slug) {
    cJSON *x;
    cJSON_ArrayForEach(x, item(e, "experiments"))
        if (has_slug(x, slug)) return x;
    return NULL;
}

static int opted_out(Experiments *e, const char *slug) {
    cJSON *x;
    cJSON_ArrayForEach(x, item(e, "optOuts"))
        if (strcmp(cJSON_GetStringValue(x), slug) == 0) return 1;
    return 0;
}

static void free_experiments(Experiments *e) {
    free(e->collection); free(e->app_id); free(e->dbpath); free(e->server_url); free(e->bucket);
    cJSON_Delete(e->state);
    free(e);
}

int64_t nimbus_Experiments_new(char *collection_name, RustBuffer app_ctx, char *dbpath, RustBuffer config, RustError *err) {
    Experiments *e = calloc(1, sizeof *e);
    e->collection = collection_name;
    e->dbpath = dbpath;
    Reader r = { app_ctx.data, app_ctx.len };
    e->app_id = read_optional_string(&r);
    r = (Reader){ config.data, config.len };
    char *uuid = NULL;
    if (r.left > 0 && (r.left--, *r.p++)) {
        e->server_url = read_optional_string(&r);
        uuid = read_optional_string(&r);
        e->bucket = read_optional_string(&r);
    }
    ffi_nimbus_bytebuffer_free(app_ctx);
    ffi_nimbus_bytebuffer_free(config);

    int loaded = -1;
    if (mkdir(dbpath, 0777) != 0 && errno != EEXIST)
        fail(err, 3, "can't create %s: %s", dbpath, strerror(errno));
    else
        loaded = load(e, err);
    if (loaded < 0) {
        free(uuid);
        free_experiments(e);
        return 0;
    }
    if (!loaded) e->state = cJSON_CreateObject();
    if (!uuid && !cJSON_IsString(item(e, "uuid"))) {
        unsigned char b[16];
        FILE *f = fopen("/dev/urandom", "r");
        if (!f || fread(b, 1, sizeof b, f) != sizeof b) { fail(err, 3, "can't read /dev/urandom"); }
        if (f) fclose(f);
        uuid = malloc(37);
        sprintf(uuid, "%02x%02x%02x%02x-%02x%02x-4%x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                b[0], b[1], b[2], b[3], b[4], b[5], b[6] & 15, b[7], 0x80 | (b[8] & 0x3f), b[9],
                b[10], b[11], b[12], b[13], b[14], b[15]);
    }
    if (uuid) {
        cJSON_DeleteItemFromObject(e->state, "uuid");
        cJSON_AddStringToObject(e->state, "uuid", uuid);
        free(uuid);
    }
    ensure(e->state, "experiments", cJSON_CreateArray);
    ensure(e->state, "enrollments", cJSON_CreateObject);
    ensure(e->state, "optOuts", cJSON_CreateArray);
    if (err->code || !save(e, err)) {
        free_experiments(e);
        return 0;
    }
    return (int64_t)(intptr_t)e;
}

void ffi_nimbus_Experiments_object_free(int64_t h) { free_experiments((Experiments *)(intptr_t)h); }

/* The branch for this client: FNV-1a of "uuid:slug", modulo the sum of ratios, walked over the branches. */
static const char *pick_branch(Experiments *e, cJSON *experiment, const char *slug, RustError *err) {
    cJSON *branches = cJSON_GetObjectItem(experiment, "branches"), *b;
    int64_t total = 0;
    cJSON_ArrayForEach(b, branches) total += ratio(b);
    if (total <= 0) {
        fail(err, 9, "experiment %s has no branch with a ratio", slug);
        return NULL;
    }
    uint32_t hash = 2166136261u;
    const char *parts[] = { cJSON_GetStringValue(item(e, "uuid")), ":", slug };
    for (int i = 0; i < 3; i++)
        for (const char *c = parts[i]; *c; c++) hash = (hash ^ (uint8_t)*c) * 16777619u;
    int64_t n = hash % total;
    cJSON_ArrayForEach(b, branches) {
        n -= ratio(b);
        if (n < 0) break;
    }
    return cJSON_GetStringValue(cJSON_GetObjectItem(b, "slug"));
}

static size_t collect(char *data, size_t size, size_t count, void *body) {
    put(body, data, size * count);
    return size * count;
}

void nimbus_Experiments_update_experiments(int64_t h, RustError *err) {
    Experiments *e = (Experiments *)(intptr_t)h;
    if (!e->server_url || !e->bucket) {
        fail(err, 11, "the config names no server URL or bucket");
        return;
    }
    char *url = malloc(strlen(e->server_url) + strlen(e->bucket) + strlen(e->collection) + 40);
    sprintf(url, "%s/buckets/%s/collections/%s/records", e->server_url, e->bucket, e->collection);
    Writer body = { 0 };
    long status = 0;
    CURL *curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &body);
    CURLcode rc = curl_easy_perform(curl);
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    curl_easy_cleanup(curl);
    put(&body, "", 1);
    cJSON *records = NULL, *enrollments = NULL, *x;
    if (rc == CURLE_URL_MALFORMAT || rc == CURLE_UNSUPPORTED_PROTOCOL)
        fail(err, 11, "bad URL %s: %s", url, curl_easy_strerror(rc));
    else if (rc != CURLE_OK)
        fail(err, 12, "request to %s failed: %s", url, curl_easy_strerror(rc));
    else if (status >= 400)
        fail(err, 13, "%s answered HTTP %ld", url, status);
    else if (!(records = cJSON_Parse((char *)body.data)))
        fail(err, 4, "the body from %s is not JSON", url);
    else if (!cJSON_IsArray(records))
        fail(err, 14, "the body from %s is not an array of records", url);
    free(url);
    free(body.data);
    if (err->code) {
        cJSON_Delete(records);
        return;
    }
    cJSON_ArrayForEach(x, records) {
        if (!cJSON_IsString(cJSON_GetObjectItem(x, "slug")) || !cJSON_IsArray(cJSON_GetObjectItem(x, "branches"))) {
            fail(err, 14, "a record lacks its slug or branches");
            cJSON_Delete(records);
            return;
        }
    }
    /* Enrollments are rebuilt over the listed experiments: kept ones stay, eligible new ones get a branch. */
    enrollments = cJSON_CreateObject();
    cJSON_ArrayForEach(x, records) {
        const char *slug = cJSON_GetObjectItem(x, "slug")->valuestring;
        const char *app_id = cJSON_GetStringValue(cJSON_GetObjectItem(x, "appId"));
        cJSON *kept = cJSON_GetObjectItem(item(e, "enrollments"), slug);
        const char *branch = kept ? kept->valuestring : NULL;
        if (!kept && !opted_out(e, slug) && (!app_id || (e->app_id && strcmp(app_id, e->app_id) == 0))) {
            if (!(branch = pick_branch(e, x, slug, err))) {
                if (!err->code) fail(err, 14, "a branch of %s has no slug", slug);
                cJSON_Delete(records);
                cJSON_Delete(enrollments);
                return;
            }
        }
        if (branch) cJSON_AddStringToObject(enrollments, slug, branch);
    }
    cJSON_ReplaceItemInObject(e->state, "experiments", records);
    cJSON_ReplaceItemInObject(e->state, "enrollments", enrollments);
    save(e, err);
}

RustBuffer nimbus_Experiments_get_experiment_branch(int64_t h, char *slug, RustError *err) {
    Experiments *e = (Experiments *)(intptr_t)h;
    (void)err;
    const char *branch = cJSON_GetStringValue(cJSON_GetObjectItem(item(e, "enrollments"), slug));
    free(slug);
    Writer w = { 0 };
    put(&w, branch ? "\1" : "\0", 1);
    if (branch) put_string(&w, branch);
    return into_buffer(&w);
}

RustBuffer nimbus_Experiments_get_active_experiments(int64_t h, RustError *err) {
    Experiments *e = (Experiments *)(intptr_t)h;
    (void)err;
    Writer w = { 0 };
    cJSON *x;
    put_i32(&w, cJSON_GetArraySize(item(e, "enrollments")));
    cJSON_ArrayForEach(x, item(e, "enrollments")) {
        cJSON *experiment = find_experiment(e, x->string);
        put_string(&w, x->string);
        put_string(&w, cJSON_GetStringValue(cJSON_GetObjectItem(experiment, "userFacingName")));
        put_string(&w, cJSON_GetStringValue(cJSON_GetObjectItem(experiment, "userFacingDescription")));
        put_string(&w, x->valuestring);
    }
    return into_buffer(&w);
}

void nimbus_Experiments_opt_in_with_branch(int64_t h, char *slug, char *branch, RustError *err) {
    Experiments *e = (Experiments *)(intptr_t)h;
    cJSON *experiment = find_experiment(e, slug), *b, *found = NULL;
    cJSON_ArrayForEach(b, cJSON_GetObjectItem(experiment, "branches"))
        if (has_slug(b, branch)) found = b;
    if (!experiment)
        fail(err, 1, "no experiment %s", slug);
    else if (!found)
        fail(err, 1, "experiment %s has no branch %s", slug, branch);
    else {
        cJSON_DeleteItemFromObject(item(e, "enrollments"), slug);
        cJSON_AddStringToObject(item(e, "enrollments"), slug, branch);
        save(e, err);
    }
    free(slug);
    free(branch);
}

static void opt_out(Experiments *e, const char *slug) {
    if (!opted_out(e, slug)) cJSON_AddItemToArray(item(e, "optOuts"), cJSON_CreateString(slug));
    cJSON_DeleteItemFromObject(item(e, "enrollments"), slug);
}

void nimbus_Experiments_opt_out(int64_t h, char *slug, RustError *err) {
    Experiments *e = (Experiments *)(intptr_t)h;
    opt_out(e, slug);
    free(slug);
    save(e, err);
}

void nimbus_Experiments_opt_out_all(int64_t h, RustError *err) {
    Experiments *e = (Experiments *)(intptr_t)h;
    cJSON *enrollments = item(e, "enrollments");
    while (enrollments->child) opt_out(e, enrollments->child->string);
    save(e, err);
}
