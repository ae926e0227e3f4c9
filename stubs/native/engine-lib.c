/*
 * Stand-in for the program's missing JNI library engine-lib (libengine-lib.so), the warning
 * engine behind ru.selmemex.android.core.NativeEngine.
 * Each initEngine mallocs its own state, so handles (one per NativeEngine, e.g. one per
 * Robolectric sandbox) never share anything. The engine keeps copies of what loadNodes and
 * setGlobalParameters give it and answers each GPS point with EngineEvents computed from the
 * haversine distance between the point and each sign or camera:
 *  - REQUEST_NODES (lon, lat, radiusMeters = REQUEST_RADIUS_M) on the first point when nothing it
 *    holds lies within REQUEST_RADIUS_M, and again whenever the point is more than REREQUEST_M
 *    from the last point it requested at (or first found data at);
 *  - REGION_CHANGE (isCity "1" + city name inside a city polygon, else "0" + "highway") when that
 *    changes, from the first point after loadNodes on;
 *  - the SIGN_SLOTS nearest signs within SIGN_SHOW_M and ahead (bearing to the sign within
 *    AHEAD_DEG of the heading, or within NEAR_M, or no heading): SHOW_SIGN / MOVE_SIGN /
 *    UPDATE_DISTANCE_SIGN / REMOVE_SIGN, pos = slot by distance order;
 *  - SHOW_SIGN_WARNING + PLAY_SIGN_SOUND once when a shown sign comes within SIGN_WARN_M,
 *    REMOVE_SIGN_WARNING when it leaves that distance or the slots;
 *  - the nearest "camera" / "avg_speed_camera" within CAMERA_SHOW_M and ahead: SHOW_CAMERA +
 *    SHOW_CAMERA_WARNING, then UPDATE_DISTANCE_CAMERA (or UPDATE_AVG_SPEED_CAMERA with the mean
 *    GPS speed since it was shown), REMOVE_CAMERA_WARNING + REMOVE_CAMERA when it goes.
 * Distances are metres, or feet when measure_system is "mph"; speeds km/h, or mph.
 * getEventForRecognition asks for a recognition of the whole frame (INFO_FOR_RECOGNITION with the
 * last setResolution size); processRecognitions has nothing to add (recognition finds nothing).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define REQUEST_RADIUS_M 5000
#define REREQUEST_M 2500.0
#define SIGN_SHOW_M 500.0
#define SIGN_WARN_M 150.0
#define CAMERA_SHOW_M 500.0
#define NEAR_M 30.0
#define AHEAD_DEG 60.0
#define SIGN_SLOTS 4
#define EARTH_R 6371000.0
#define MAX_EVENTS 64

typedef struct {
    long long key;      /* id, or serverId when id is 0 */
    long long serverId;
    char *slug, *value, *nodeType;
    int index, direction;
    double lat, lon;
} Sign;

typedef struct {
    int id, direction, speedLimit;
    char *type;
    double lat, lon;
} Cam;

typedef struct {
    char *name;
    int isCity;
    int count;          /* points in pts (lon, lat pairs) */
    double *pts;
    int *ringStart;     /* index of the first point of each ring, nrings + 1 entries */
    int nrings;
} Area;

typedef struct {
    int width, height;
    Sign *signs; int nsigns;
    Sign *crossings; int ncrossings;
    Cam *cams; int ncams;
    Area *areas; int nareas;
    int loaded;
    /* global parameters */
    int mph;
    double cityLimit, highwayLimit, minWarning, maxWarning;
    int cancelByIntersection, rightHandTraffic;
    /* what the Java side is showing */
    long long shown[SIGN_SLOTS]; int shownWarned[SIGN_SLOTS]; int nshown;
    int warnActive; long long warnKey;
    int camShown, camId, camAvg; double speedSum; int speedCount;
    int hasAnchor; double anchorLat, anchorLon;
    int regionKnown, regionIsCity; char *regionName;
} Engine;

typedef struct {
    JNIEnv *env;
    jclass cls;
    jmethodID ctor, put;
    jobject items[MAX_EVENTS];
    int count;
} Events;

/* ---- geometry ---- */

static double rad(double d) { return d * M_PI / 180.0; }

static double haversine(double lat1, double lon1, double lat2, double lon2)
{
    double dlat = rad(lat2 - lat1), dlon = rad(lon2 - lon1);
    double a = sin(dlat / 2) * sin(dlat / 2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(dlon / 2) * sin(dlon / 2);
    return 2 * EARTH_R * atan2(sqrt(a), sqrt(1 - a));
}

static double bearing_to(double lat1, double lon1, double lat2, double lon2)
{
    double dlon = rad(lon2 - lon1);
    double y = sin(dlon) * cos(rad(lat2));
    double x = cos(rad(lat1)) * sin(rad(lat2)) - sin(rad(lat1)) * cos(rad(lat2)) * cos(dlon);
    return fmod(atan2(y, x) * 180.0 / M_PI + 360.0, 360.0);
}

static double angle_diff(double a, double b)
{
    double d = fmod(fabs(a - b), 360.0);
    return d > 180.0 ? 360.0 - d : d;
}

typedef struct { double lat, lon, speed, bearing; int hasBearing, hasSpeed; } Point;

static int is_ahead(const Point *p, double lat, double lon, double dist)
{
    if (!p->hasBearing || dist <= NEAR_M) return 1;
    return angle_diff(bearing_to(p->lat, p->lon, lat, lon), p->bearing) <= AHEAD_DEG;
}

/* ---- text: locale-independent number parsing and printing ---- */

static int parse_number(const char **sp, double *out)
{
    const char *s = *sp;
    double v = 0, sign = 1;
    int digits = 0;
    if (*s == '-' || *s == '+') { if (*s == '-') sign = -1; s++; }
    while (*s >= '0' && *s <= '9') { v = v * 10 + (*s++ - '0'); digits++; }
    if (*s == '.') {
        double f = 0.1;
        for (s++; *s >= '0' && *s <= '9'; s++, f /= 10) { v += (*s - '0') * f; digits++; }
    }
    if (!digits) return 0;
    if (*s == 'e' || *s == 'E') {
        const char *e = s + 1;
        int esign = 1, ev = 0;
        if (*e == '-' || *e == '+') { if (*e == '-') esign = -1; e++; }
        if (*e >= '0' && *e <= '9') {
            while (*e >= '0' && *e <= '9') ev = ev * 10 + (*e++ - '0');
            while (ev-- > 0) v = esign > 0 ? v * 10 : v / 10;
            s = e;
        }
    }
    *out = sign * v;
    *sp = s;
    return 1;
}

/* Prints v with a fixed number of decimals, without printf's locale-dependent separator. */
static void format_fixed(char *buf, size_t size, double v, int decimals)
{
    long long scale = 1;
    for (int i = 0; i < decimals; i++) scale *= 10;
    long long t = llround(fabs(v) * scale);
    const char *minus = (v < 0 && t != 0) ? "-" : "";
    if (decimals == 0)
        snprintf(buf, size, "%s%lld", minus, t);
    else
        snprintf(buf, size, "%s%lld.%0*lld", minus, t / scale, decimals, t % scale);
}

/* ---- JNI helpers ---- */

static char *dup_string(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static char *string_field(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
    jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    if (f == NULL) { (*env)->ExceptionClear(env); return NULL; }
    jstring s = (jstring) (*env)->GetObjectField(env, obj, f);
    char *copy = dup_string(env, s);
    (*env)->DeleteLocalRef(env, s);
    return copy;
}

static jfieldID field(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    jfieldID f = (*env)->GetFieldID(env, cls, name, sig);
    if (f == NULL) (*env)->ExceptionClear(env);
    return f;
}

static double double_field(JNIEnv *env, jobject o, jclass c, const char *n)
{
    jfieldID f = field(env, c, n, "D");
    return f ? (*env)->GetDoubleField(env, o, f) : 0;
}

static int int_field(JNIEnv *env, jobject o, jclass c, const char *n)
{
    jfieldID f = field(env, c, n, "I");
    return f ? (*env)->GetIntField(env, o, f) : 0;
}

static long long long_field(JNIEnv *env, jobject o, jclass c, const char *n)
{
    jfieldID f = field(env, c, n, "J");
    return f ? (*env)->GetLongField(env, o, f) : 0;
}

static int events_init(Events *ev, JNIEnv *env)
{
    ev->env = env;
    ev->count = 0;
    ev->cls = (*env)->FindClass(env, "ru/selmemex/android/core/EngineEvent");
    if (ev->cls == NULL) return 0;
    ev->ctor = (*env)->GetMethodID(env, ev->cls, "<init>", "(I)V");
    ev->put = (*env)->GetMethodID(env, ev->cls, "putParameter", "(Ljava/lang/String;Ljava/lang/String;)V");
    return ev->ctor != NULL && ev->put != NULL && (*env)->EnsureLocalCapacity(env, MAX_EVENTS + 16) == 0;
}

static jobject event_new(Events *ev, int type)
{
    if (ev->count >= MAX_EVENTS || (*ev->env)->ExceptionCheck(ev->env)) return NULL;
    jobject e = (*ev->env)->NewObject(ev->env, ev->cls, ev->ctor, type);
    if (e != NULL) ev->items[ev->count++] = e;
    return e;
}

static void put_str(Events *ev, jobject e, const char *key, const char *value)
{
    JNIEnv *env = ev->env;
    if (e == NULL || (*env)->ExceptionCheck(env)) return;
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->NewStringUTF(env, value ? value : "");
    (*env)->CallVoidMethod(env, e, ev->put, k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

static void put_long(Events *ev, jobject e, const char *key, long long value)
{
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", value);
    put_str(ev, e, key, buf);
}

static void put_double(Events *ev, jobject e, const char *key, double value, int decimals)
{
    char buf[48];
    format_fixed(buf, sizeof buf, value, decimals);
    put_str(ev, e, key, buf);
}

static jobjectArray events_array(Events *ev)
{
    JNIEnv *env = ev->env;
    if (ev->cls == NULL || (*env)->ExceptionCheck(env)) return NULL;
    jobjectArray a = (*env)->NewObjectArray(env, ev->count, ev->cls, NULL);
    for (int i = 0; a != NULL && i < ev->count; i++) {
        (*env)->SetObjectArrayElement(env, a, i, ev->items[i]);
        (*env)->DeleteLocalRef(env, ev->items[i]);
    }
    return a;
}

/* ---- state ---- */

static void free_signs(Sign *s, int n)
{
    for (int i = 0; i < n; i++) { free(s[i].slug); free(s[i].value); free(s[i].nodeType); }
    free(s);
}

static void free_areas(Area *a, int n)
{
    for (int i = 0; i < n; i++) { free(a[i].name); free(a[i].pts); free(a[i].ringStart); }
    free(a);
}

static Sign *read_nodes(JNIEnv *env, jobjectArray arr, int *count)
{
    *count = 0;
    int n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    if (n == 0) return NULL;
    jclass cls = (*env)->FindClass(env, "ru/selmemex/android/model/object/Node");
    if (cls == NULL) { (*env)->ExceptionClear(env); return NULL; }
    Sign *out = calloc(n, sizeof(Sign));
    for (int i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, arr, i);
        if (o == NULL) continue;
        Sign *s = &out[(*count)++];
        long long id = long_field(env, o, cls, "id");
        s->serverId = long_field(env, o, cls, "serverId");
        s->key = id != 0 ? id : s->serverId;
        s->slug = string_field(env, o, cls, "metaSignSlug");
        s->value = string_field(env, o, cls, "value");
        s->nodeType = string_field(env, o, cls, "nodeType");
        s->index = int_field(env, o, cls, "index");
        s->direction = int_field(env, o, cls, "direction");
        s->lat = double_field(env, o, cls, "lat");
        s->lon = double_field(env, o, cls, "lon");
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

/* Polygon text after City/Region.setPolygon: "lon lat, lon lat, ..."; parentheses separate rings. */
static void parse_polygon(Area *a, const char *text)
{
    int cap = 64, rcap = 4;
    a->pts = malloc(cap * 2 * sizeof(double));
    a->ringStart = malloc((rcap + 1) * sizeof(int));
    a->count = 0;
    a->nrings = 0;
    a->ringStart[0] = 0;
    const char *s = text ? text : "";
    while (*s) {
        double lon, lat;
        if (*s == '(' || *s == ')') {
            if (a->count > a->ringStart[a->nrings]) {
                if (++a->nrings == rcap) { rcap *= 2; a->ringStart = realloc(a->ringStart, (rcap + 1) * sizeof(int)); }
                a->ringStart[a->nrings] = a->count;
            }
            s++;
        } else if (parse_number(&s, &lon)) {
            while (*s == ' ' || *s == '\t' || *s == '\n') s++;
            if (!parse_number(&s, &lat)) break;
            if (a->count == cap) { cap *= 2; a->pts = realloc(a->pts, cap * 2 * sizeof(double)); }
            a->pts[2 * a->count] = lon;
            a->pts[2 * a->count + 1] = lat;
            a->count++;
        } else {
            s++;
        }
    }
    if (a->count > a->ringStart[a->nrings]) {
        if (++a->nrings == rcap) { rcap *= 2; a->ringStart = realloc(a->ringStart, (rcap + 1) * sizeof(int)); }
        a->ringStart[a->nrings] = a->count;
    }
}

/* Even-odd rule over all rings, so holes and several parts count right. */
static int area_contains(const Area *a, double lon, double lat)
{
    int inside = 0;
    for (int r = 0; r < a->nrings; r++) {
        int start = a->ringStart[r], end = a->ringStart[r + 1];
        for (int i = start, j = end - 1; i < end; j = i++) {
            double xi = a->pts[2 * i], yi = a->pts[2 * i + 1];
            double xj = a->pts[2 * j], yj = a->pts[2 * j + 1];
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)
                inside = !inside;
        }
    }
    return inside;
}

static void read_areas(JNIEnv *env, Engine *en, jobjectArray cities, jobjectArray regions)
{
    int nc = cities ? (*env)->GetArrayLength(env, cities) : 0;
    int nr = regions ? (*env)->GetArrayLength(env, regions) : 0;
    en->areas = calloc(nc + nr + 1, sizeof(Area));
    en->nareas = 0;
    for (int k = 0; k < 2; k++) {
        jobjectArray arr = k == 0 ? cities : regions;
        int n = k == 0 ? nc : nr;
        if (n == 0) continue;
        jclass cls = (*env)->FindClass(env, k == 0 ? "ru/selmemex/android/model/api/City" : "ru/selmemex/android/model/api/Region");
        if (cls == NULL) { (*env)->ExceptionClear(env); continue; }
        for (int i = 0; i < n; i++) {
            jobject o = (*env)->GetObjectArrayElement(env, arr, i);
            if (o == NULL) continue;
            Area *a = &en->areas[en->nareas++];
            a->isCity = k == 0;
            a->name = string_field(env, o, cls, "name");
            char *polygon = string_field(env, o, cls, "polygon");
            parse_polygon(a, polygon);
            free(polygon);
            (*env)->DeleteLocalRef(env, o);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
}

static void read_cameras(JNIEnv *env, Engine *en, jobjectArray arr)
{
    int n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    en->cams = calloc(n + 1, sizeof(Cam));
    en->ncams = 0;
    if (n == 0) return;
    jclass cls = (*env)->FindClass(env, "ru/selmemex/android/model/api/Camera");
    if (cls == NULL) { (*env)->ExceptionClear(env); return; }
    for (int i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, arr, i);
        if (o == NULL) continue;
        Cam *c = &en->cams[en->ncams++];
        c->id = int_field(env, o, cls, "id");
        c->type = string_field(env, o, cls, "type");
        c->lat = double_field(env, o, cls, "lat");
        c->lon = double_field(env, o, cls, "lon");
        c->direction = int_field(env, o, cls, "direction");
        c->speedLimit = int_field(env, o, cls, "speedLimit");
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* ---- natives ---- */

JNIEXPORT jlong JNICALL Java_ru_selmemex_android_core_NativeEngine_initEngine(JNIEnv *env, jobject self)
{
    Engine *en = calloc(1, sizeof(Engine));
    en->cityLimit = 60;
    en->highwayLimit = 90;
    return (jlong) (intptr_t) en;
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_core_NativeEngine_setResolution(JNIEnv *env, jobject self, jlong h, jint width, jint height)
{
    Engine *en = (Engine *) (intptr_t) h;
    if (en == NULL) return;
    en->width = width;
    en->height = height;
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_core_NativeEngine_loadNodes(JNIEnv *env, jobject self, jlong h,
        jobjectArray signs, jobjectArray crossings, jobjectArray cities, jobjectArray regions, jobjectArray cameras)
{
    Engine *en = (Engine *) (intptr_t) h;
    if (en == NULL) return;
    free_signs(en->signs, en->nsigns);
    free_signs(en->crossings, en->ncrossings);
    for (int i = 0; i < en->ncams; i++) free(en->cams[i].type);
    free(en->cams);
    free_areas(en->areas, en->nareas);

    en->signs = read_nodes(env, signs, &en->nsigns);
    en->crossings = read_nodes(env, crossings, &en->ncrossings);
    read_areas(env, en, cities, regions);
    read_cameras(env, en, cameras);
    en->loaded = 1;
}

static const char *map_get(JNIEnv *env, jobject map, jmethodID get, const char *key, char *buf, size_t size)
{
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (jstring) (*env)->CallObjectMethod(env, map, get, k);
    (*env)->DeleteLocalRef(env, k);
    if (v == NULL) return NULL;
    char *s = dup_string(env, v);
    (*env)->DeleteLocalRef(env, v);
    if (s == NULL) return NULL;
    snprintf(buf, size, "%s", s);
    free(s);
    return buf;
}

static void param_number(JNIEnv *env, jobject map, jmethodID get, const char *key, double *out)
{
    char buf[64];
    const char *s = map_get(env, map, get, key, buf, sizeof buf);
    if (s != NULL) parse_number(&s, out);
}

static void param_flag(JNIEnv *env, jobject map, jmethodID get, const char *key, int *out)
{
    char buf[16];
    if (map_get(env, map, get, key, buf, sizeof buf) != NULL) *out = strcmp(buf, "true") == 0;
}

JNIEXPORT void JNICALL Java_ru_selmemex_android_core_NativeEngine_setGlobalParameters(JNIEnv *env, jobject self, jlong h, jobject map)
{
    Engine *en = (Engine *) (intptr_t) h;
    if (en == NULL || map == NULL) return;
    jclass cls = (*env)->FindClass(env, "java/util/Map");
    jmethodID get = cls ? (*env)->GetMethodID(env, cls, "get", "(Ljava/lang/Object;)Ljava/lang/Object;") : NULL;
    if (get == NULL) return;
    char buf[16];
    if (map_get(env, map, get, "measure_system", buf, sizeof buf) != NULL) en->mph = strcmp(buf, "mph") == 0;
    param_number(env, map, get, "city_speed_limit", &en->cityLimit);
    param_number(env, map, get, "highway_speed_limit", &en->highwayLimit);
    param_number(env, map, get, "min_warning_threshold", &en->minWarning);
    param_number(env, map, get, "max_warning_threshold", &en->maxWarning);
    param_flag(env, map, get, "cancel_by_intersection", &en->cancelByIntersection);
    param_flag(env, map, get, "right_hand_traffic", &en->rightHandTraffic);
}

static int read_point(JNIEnv *env, jobject loc, Point *p)
{
    jclass cls = (*env)->GetObjectClass(env, loc);
    jmethodID lat = (*env)->GetMethodID(env, cls, "getLatitude", "()D");
    jmethodID lon = (*env)->GetMethodID(env, cls, "getLongitude", "()D");
    jmethodID speed = (*env)->GetMethodID(env, cls, "getSpeed", "()F");
    jmethodID hasSpeed = (*env)->GetMethodID(env, cls, "hasSpeed", "()Z");
    jmethodID bearing = (*env)->GetMethodID(env, cls, "getBearing", "()F");
    jmethodID hasBearing = (*env)->GetMethodID(env, cls, "hasBearing", "()Z");
    if (!lat || !lon || !speed || !hasSpeed || !bearing || !hasBearing) return 0;
    p->lat = (*env)->CallDoubleMethod(env, loc, lat);
    p->lon = (*env)->CallDoubleMethod(env, loc, lon);
    p->hasSpeed = (*env)->CallBooleanMethod(env, loc, hasSpeed);
    p->speed = (*env)->CallFloatMethod(env, loc, speed);
    p->hasBearing = (*env)->CallBooleanMethod(env, loc, hasBearing);
    p->bearing = (*env)->CallFloatMethod(env, loc, bearing);
    (*env)->DeleteLocalRef(env, cls);
    return !(*env)->ExceptionCheck(env);
}

static int holds_near(const Engine *en, const Point *p)
{
    for (int i = 0; i < en->nsigns; i++)
        if (haversine(p->lat, p->lon, en->signs[i].lat, en->signs[i].lon) <= REQUEST_RADIUS_M) return 1;
    for (int i = 0; i < en->ncrossings; i++)
        if (haversine(p->lat, p->lon, en->crossings[i].lat, en->crossings[i].lon) <= REQUEST_RADIUS_M) return 1;
    for (int i = 0; i < en->ncams; i++)
        if (haversine(p->lat, p->lon, en->cams[i].lat, en->cams[i].lon) <= REQUEST_RADIUS_M) return 1;
    return 0;
}

static void check_request(Engine *en, const Point *p, Events *ev)
{
    if (en->hasAnchor && haversine(p->lat, p->lon, en->anchorLat, en->anchorLon) <= REREQUEST_M) return;
    if (en->hasAnchor || !holds_near(en, p)) {
        jobject e = event_new(ev, 15);     /* REQUEST_NODES */
        put_double(ev, e, "lon", p->lon, 7);
        put_double(ev, e, "lat", p->lat, 7);
        put_long(ev, e, "radiusMeters", REQUEST_RADIUS_M);
    }
    en->hasAnchor = 1;
    en->anchorLat = p->lat;
    en->anchorLon = p->lon;
}

static void check_region(Engine *en, const Point *p, Events *ev)
{
    if (!en->loaded) return;
    const char *name = "highway";
    int isCity = 0;
    for (int i = 0; i < en->nareas; i++) {
        if (en->areas[i].isCity && area_contains(&en->areas[i], p->lon, p->lat)) {
            name = en->areas[i].name ? en->areas[i].name : "";
            isCity = 1;
            break;
        }
    }
    if (en->regionKnown && en->regionIsCity == isCity && strcmp(en->regionName, name) == 0) return;
    free(en->regionName);
    en->regionName = strdup(name);
    en->regionIsCity = isCity;
    en->regionKnown = 1;
    jobject e = event_new(ev, 22);          /* REGION_CHANGE */
    put_str(ev, e, "isCity", isCity ? "1" : "0");
    put_str(ev, e, "name", name);
}

static double to_units(const Engine *en, double metres) { return en->mph ? metres * 3.28084 : metres; }

static void check_signs(Engine *en, const Point *p, Events *ev)
{
    /* the SIGN_SLOTS nearest visible signs, nearest first */
    int best[SIGN_SLOTS]; double bestDist[SIGN_SLOTS]; int nbest = 0;
    for (int i = 0; i < en->nsigns; i++) {
        const Sign *s = &en->signs[i];
        double d = haversine(p->lat, p->lon, s->lat, s->lon);
        if (d > SIGN_SHOW_M || !is_ahead(p, s->lat, s->lon, d)) continue;
        int k;
        if (nbest < SIGN_SLOTS) k = nbest++;
        else if (d >= bestDist[SIGN_SLOTS - 1]) continue;
        else k = SIGN_SLOTS - 1;
        while (k > 0 && bestDist[k - 1] > d) { best[k] = best[k - 1]; bestDist[k] = bestDist[k - 1]; k--; }
        best[k] = i; bestDist[k] = d;
    }

    /* signs that left: REMOVE_SIGN, keeping the mirror of the Java list in order */
    for (int j = 0; j < en->nshown; ) {
        int keep = 0;
        for (int k = 0; k < nbest; k++) if (en->signs[best[k]].key == en->shown[j]) keep = 1;
        if (keep) { j++; continue; }
        jobject e = event_new(ev, 3);       /* REMOVE_SIGN */
        put_long(ev, e, "id", en->shown[j]);
        memmove(&en->shown[j], &en->shown[j + 1], (en->nshown - j - 1) * sizeof(long long));
        memmove(&en->shownWarned[j], &en->shownWarned[j + 1], (en->nshown - j - 1) * sizeof(int));
        en->nshown--;
    }

    /* slot i gets the i-th nearest: MOVE_SIGN when shown elsewhere, else SHOW_SIGN */
    for (int i = 0; i < nbest; i++) {
        const Sign *s = &en->signs[best[i]];
        int at = -1;
        for (int j = 0; j < en->nshown; j++) if (en->shown[j] == s->key) at = j;
        double shownDist = to_units(en, bestDist[i]);
        if (at == -1) {
            jobject e = event_new(ev, 0);   /* SHOW_SIGN */
            put_long(ev, e, "id", s->key);
            put_str(ev, e, "slug", s->slug);
            put_long(ev, e, "index", s->index);
            put_str(ev, e, "value", s->value);
            put_double(ev, e, "distance", shownDist, 1);
            put_long(ev, e, "pos", i);
            memmove(&en->shown[i + 1], &en->shown[i], (en->nshown - i) * sizeof(long long));
            memmove(&en->shownWarned[i + 1], &en->shownWarned[i], (en->nshown - i) * sizeof(int));
            en->shown[i] = s->key;
            en->shownWarned[i] = 0;
            en->nshown++;
        } else {
            if (at != i) {
                int warned = en->shownWarned[at];
                jobject e = event_new(ev, 2);   /* MOVE_SIGN */
                put_long(ev, e, "id", s->key);
                put_long(ev, e, "newPos", i);
                memmove(&en->shown[i + 1], &en->shown[i], (at - i) * sizeof(long long));
                memmove(&en->shownWarned[i + 1], &en->shownWarned[i], (at - i) * sizeof(int));
                en->shown[i] = s->key;
                en->shownWarned[i] = warned;
            }
            jobject e = event_new(ev, 1);       /* UPDATE_DISTANCE_SIGN */
            put_long(ev, e, "id", s->key);
            put_double(ev, e, "distance", shownDist, 1);
        }
    }

    /* the full-size warning: one sign at a time, once per approach */
    if (en->warnActive) {
        int still = 0;
        for (int i = 0; i < nbest; i++)
            if (en->signs[best[i]].key == en->warnKey && bestDist[i] <= SIGN_WARN_M) still = 1;
        if (!still) {
            event_new(ev, 7);                   /* REMOVE_SIGN_WARNING */
            en->warnActive = 0;
        }
    }
    for (int i = 0; !en->warnActive && i < nbest; i++) {
        if (bestDist[i] > SIGN_WARN_M || en->shownWarned[i]) continue;
        const Sign *s = &en->signs[best[i]];
        jobject e = event_new(ev, 6);           /* SHOW_SIGN_WARNING */
        put_long(ev, e, "id", s->key);
        put_str(ev, e, "slug", s->slug);
        put_long(ev, e, "index", s->index);
        put_str(ev, e, "value", s->value);
        event_new(ev, 8);                       /* PLAY_SIGN_SOUND */
        en->shownWarned[i] = 1;
        en->warnActive = 1;
        en->warnKey = s->key;
    }
}

static void check_cameras(Engine *en, const Point *p, Events *ev)
{
    int best = -1; double bestDist = 0;
    for (int i = 0; i < en->ncams; i++) {
        const Cam *c = &en->cams[i];
        if (c->type == NULL || (strcmp(c->type, "camera") != 0 && strcmp(c->type, "avg_speed_camera") != 0)) continue;
        double d = haversine(p->lat, p->lon, c->lat, c->lon);
        if (d > CAMERA_SHOW_M || !is_ahead(p, c->lat, c->lon, d)) continue;
        if (best == -1 || d < bestDist) { best = i; bestDist = d; }
    }

    if (en->camShown && (best == -1 || en->cams[best].id != en->camId)) {
        event_new(ev, 14);                      /* REMOVE_CAMERA_WARNING */
        jobject e = event_new(ev, 12);          /* REMOVE_CAMERA */
        put_long(ev, e, "id", en->camId);
        en->camShown = 0;
    }
    if (best == -1) return;

    const Cam *c = &en->cams[best];
    int isAvg = strcmp(c->type, "avg_speed_camera") == 0;
    int first = !en->camShown;
    if (first) { en->speedSum = 0; en->speedCount = 0; }
    if (p->hasSpeed) { en->speedSum += p->speed; en->speedCount++; }
    double avg = en->speedCount ? en->speedSum / en->speedCount * (en->mph ? 2.23694 : 3.6) : 0;

    jobject e = event_new(ev, first ? 9 : (isAvg ? 11 : 10));  /* SHOW_CAMERA / UPDATE_AVG_SPEED_CAMERA / UPDATE_DISTANCE_CAMERA */
    put_long(ev, e, "id", c->id);
    if (first) put_str(ev, e, "type", c->type);
    if (isAvg)
        put_long(ev, e, "speed", llround(avg));
    else
        put_long(ev, e, "distance", llround(to_units(en, bestDist)));
    if (first) event_new(ev, 13);               /* SHOW_CAMERA_WARNING */
    en->camShown = 1;
    en->camId = c->id;
}

JNIEXPORT jobjectArray JNICALL Java_ru_selmemex_android_core_NativeEngine_processPoint(JNIEnv *env, jobject self, jlong h, jobject location)
{
    Engine *en = (Engine *) (intptr_t) h;
    Events ev;
    if (!events_init(&ev, env)) return NULL;
    Point p;
    if (en != NULL && location != NULL && read_point(env, location, &p)) {
        check_request(en, &p, &ev);
        check_region(en, &p, &ev);
        check_signs(en, &p, &ev);
        check_cameras(en, &p, &ev);
    }
    return events_array(&ev);
}

JNIEXPORT jobjectArray JNICALL Java_ru_selmemex_android_core_NativeEngine_processRecognitions(JNIEnv *env, jobject self, jlong h,
        jobjectArray recognitions, jlong now)
{
    Events ev;
    if (!events_init(&ev, env)) return NULL;
    return events_array(&ev);
}

JNIEXPORT jobject JNICALL Java_ru_selmemex_android_core_NativeEngine_getEventForRecognition(JNIEnv *env, jobject self, jlong h,
        jboolean isCamera, jlong now)
{
    Engine *en = (Engine *) (intptr_t) h;
    Events ev;
    if (!events_init(&ev, env)) return NULL;
    jobject e = event_new(&ev, 16);             /* INFO_FOR_RECOGNITION: the whole frame */
    put_long(&ev, e, "x", 0);
    put_long(&ev, e, "y", 0);
    put_long(&ev, e, "width", en ? en->width : 0);
    put_long(&ev, e, "height", en ? en->height : 0);
    put_str(&ev, e, "signsForVerification", "");
    return e;
}
