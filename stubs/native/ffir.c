/*
 * Stand-in for the camera maker's native SDK (libFFIR): the 16 Java_SDK_* natives that
 * ControlFFIR declares, talking to the camera stand-in (camera.c) over the socket that
 * ControlFFIR hands over in SetOpenSocket, with the plain text protocol of ptpip.h.
 * Events reach the app through the static ControlFFIR.SDKCallBackFunc, photo details through
 * ControlFFIR's Set...ArrayElement methods, and errors through its m_ERRCode field.
 */
#include "ptpip.h"

#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define NATIVE(name) JNICALL Java_com_syreria_app_photo_1receiver_ControlFFIR_Java_1SDK_1##name

enum { EVENT_ERROR = -1, EVENT_ADDIMAGE = 1, EVENT_RECEIVING = 5, EVENT_RECEIVE_COMPLETE = 6,
       EVENT_DISCONNECT = 7, EVENT_CAMERA_MODE = 11, EVENT_REQUEST_GPS = 13, EVENT_IMAGE_RECEIVE = 15 };
enum { ERR_SEQUENCE = 4097, ERR_PARAM = 4098, ERR_BUSY = 4102, ERR_COMMUNICATION = 8193 };
enum { MODE_GPS_SET = 17, IMAGEFORMAT_INCLUDED_JPEG = 1, ORIENTATION_0 = 1 };

static JavaVM *jvm;
static jclass controlClass;   /* kept from Init: FindClass on the SDK's own threads sees another loader */
static jmethodID callbackMethod;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int initialized, debugMode;
static int sock = -1;          /* the connected socket that SetOpenSocket keeps */
static int handle;             /* 1 while a camera is open */
static int session;            /* counts the Opens, so a closed session reports nothing more */
static int cameraMode, photoCount;
static int errorNumber;
static int compressionRealInfo, forceCompression;
static const int functions[3] = {57121, 57122, 57137};
static long versions[3] = {1, 1, 1};

/* the photo that the camera offers now */
static int current, offered;
static long photoSize;
static int photoWidth, photoHeight;
static char photoDate[32], photoName[256];

static void trace(const char *what, int value)
{
    if (debugMode)
        fprintf(stderr, "FFIR: %s %d\n", what, value);
}

static int callback(JNIEnv *env, int event, int error, long size, const char *name)
{
    jstring jname = name ? (*env)->NewStringUTF(env, name) : NULL;
    trace("event", event);
    int result = (*env)->CallStaticIntMethod(env, controlClass, callbackMethod, handle, event, error,
                                             (jint)size, jname);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (jname)
        (*env)->DeleteLocalRef(env, jname);
    return result;
}

static void closeSocket(void)
{
    if (sock >= 0)
        close(sock);
    sock = -1;
    handle = 0;
    offered = 0;
}

/* A broken connection while the camera is open is reported as an error event. */
static int communicationFailed(JNIEnv *env)
{
    int wasOpen = handle;
    closeSocket();
    errorNumber = ERR_COMMUNICATION;
    if (wasOpen)
        callback(env, EVENT_ERROR, ERR_COMMUNICATION, 0, NULL);
    return -1;
}

/* Asks the camera for its next photo: event 1 when there is one, event 7 when it ends. */
static void offerNext(JNIEnv *env)
{
    char line[1024];
    pthread_mutex_lock(&lock);
    if (sock < 0 || ptpip_send_line(sock, "INFO %d", current) < 0 || ptpip_read_line(sock, line, sizeof line) < 0) {
        pthread_mutex_unlock(&lock);
        communicationFailed(env);
        return;
    }
    if (!strcmp(line, "END")) {
        closeSocket();
        pthread_mutex_unlock(&lock);
        callback(env, EVENT_DISCONNECT, 0, 0, NULL);
        return;
    }
    photoDate[0] = photoName[0] = '\0';
    sscanf(line, "%ld\t%d\t%d\t%31[^\t]\t%255[^\n]", &photoSize, &photoWidth, &photoHeight, photoDate, photoName);
    offered = 1;
    pthread_mutex_unlock(&lock);
    callback(env, EVENT_ADDIMAGE, 0, photoSize, photoName);
}

/* Copies length bytes of the offered photo from offset into the Java array at the same offset. */
static int fetch(JNIEnv *env, jbyteArray buffer, long offset, long length)
{
    char *data = malloc(length > 0 ? length : 1);
    pthread_mutex_lock(&lock);
    int failed = sock < 0 || ptpip_send_line(sock, "DATA %d %ld %ld", current, offset, length) < 0
                 || ptpip_read_full(sock, data, length) < 0;
    pthread_mutex_unlock(&lock);
    if (!failed)
        (*env)->SetByteArrayRegion(env, buffer, offset, length, (jbyte *)data);
    free(data);
    return failed ? -1 : 0;
}

static int request(const char *command)
{
    char line[64];
    pthread_mutex_lock(&lock);
    int ok = sock >= 0 && ptpip_send_line(sock, "%s", command) == 0
             && ptpip_read_line(sock, line, sizeof line) >= 0 && !strcmp(line, "OK");
    pthread_mutex_unlock(&lock);
    return ok ? 0 : -1;
}

static int needsOpen(void)
{
    if (handle)
        return 0;
    errorNumber = ERR_SEQUENCE;
    return -1;
}

static JNIEnv *attach(void)
{
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    return env;
}

/* After Open, the camera tells whether it holds photos, then its mode; in GPS mode it asks for
 * the phone's position. Reported from the SDK's own thread, a second after Open returns. */
static void *reportOpened(void *opened)
{
    JNIEnv *env = attach();
    sleep(1);
    if (!handle || session != (long)opened) {
        (*jvm)->DetachCurrentThread(jvm);
        return NULL;
    }
    callback(env, EVENT_IMAGE_RECEIVE, photoCount > 0 ? 1 : 0, 0, NULL);
    callback(env, EVENT_CAMERA_MODE, cameraMode, 0, NULL);
    if (cameraMode == MODE_GPS_SET)
        callback(env, EVENT_REQUEST_GPS, 0, 0, NULL);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void *startSending(void *unused)
{
    JNIEnv *env = attach();
    offerNext(env);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void runThread(void *(*body)(void *), long argument)
{
    pthread_t thread;
    if (pthread_create(&thread, NULL, body, (void *)argument) == 0)
        pthread_detach(thread);
}

jint NATIVE(Init)(JNIEnv *env, jobject self)
{
    (*env)->GetJavaVM(env, &jvm);
    if (!controlClass) {
        controlClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
        callbackMethod = (*env)->GetStaticMethodID(env, controlClass, "SDKCallBackFunc", "(IIIILjava/lang/String;)I");
    }
    initialized = 1;
    return 0;
}

jint NATIVE(Exit)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    closeSocket();
    pthread_mutex_unlock(&lock);
    initialized = 0;
    return 0;
}

jint NATIVE(SetDebugMode)(JNIEnv *env, jobject self, jint isDebugMode)
{
    debugMode = isDebugMode;
    return 0;
}

jint NATIVE(GetErrorNumber)(JNIEnv *env, jobject self, jint hCamera)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "m_ERRCode", "I"), errorNumber);
    return 0;
}

jint NATIVE(SetOpenSocket)(JNIEnv *env, jclass cls, jint hCamera, jint fileID, jint port)
{
    /* The Java side closes its socket right after this call: keep a descriptor of our own. */
    int kept = dup(fileID);
    if (kept < 0)
        return -1;
    pthread_mutex_lock(&lock);
    closeSocket();
    sock = kept;
    pthread_mutex_unlock(&lock);
    trace("socket", port);
    return 0;
}

jint NATIVE(Open)(JNIEnv *env, jobject self, jint isEmulator, jstring ipAddr, jint port)
{
    char line[128];
    if (!initialized || sock < 0) {
        errorNumber = ERR_COMMUNICATION;
        return -1;
    }
    pthread_mutex_lock(&lock);
    int failed = ptpip_send_line(sock, "OPEN") < 0 || ptpip_read_line(sock, line, sizeof line) < 0;
    if (!failed && !strcmp(line, "BUSY")) {
        closeSocket();
        pthread_mutex_unlock(&lock);
        errorNumber = ERR_BUSY;
        return -1;
    }
    if (failed || sscanf(line, "OK %d %d", &cameraMode, &photoCount) != 2) {
        pthread_mutex_unlock(&lock);
        return communicationFailed(env);
    }
    handle = 1;
    session++;
    current = 0;
    offered = 0;
    pthread_mutex_unlock(&lock);

    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "m_hCamera", "I"), handle);
    runThread(reportOpened, session);
    return 0;
}

jint NATIVE(Close)(JNIEnv *env, jobject self, jint hCamera)
{
    pthread_mutex_lock(&lock);
    if (sock >= 0)
        ptpip_send_line(sock, "CLOSE");
    closeSocket();
    pthread_mutex_unlock(&lock);
    return 0;
}

jint NATIVE(SetFunctionMode)(JNIEnv *env, jobject self, jint hCamera, jint functionMode)
{
    char command[32];
    if (needsOpen())
        return -1;
    snprintf(command, sizeof command, "FUNC %d", functionMode);
    if (request(command) < 0)
        return communicationFailed(env);
    /* 1 and 8 are the photo-sending modes: the camera starts offering its photos. */
    if (functionMode == 1 || functionMode == 8)
        runThread(startSending, 0);
    return 0;
}

static int functionIndex(int function)
{
    for (int i = 0; i < 3; i++)
        if (functions[i] == function)
            return i;
    errorNumber = ERR_PARAM;
    return -1;
}

jint NATIVE(GetFunctionVersion)(JNIEnv *env, jobject self, jint hCamera, jint function)
{
    int index = functionIndex(function);
    if (needsOpen() || index < 0)
        return -1;
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "m_version", "J"), versions[index]);
    return 0;
}

jint NATIVE(SetFunctionVersion)(JNIEnv *env, jobject self, jint hCamera, jint function, jlong version)
{
    int index = functionIndex(function);
    char command[64];
    if (needsOpen() || index < 0)
        return -1;
    versions[index] = version;
    snprintf(command, sizeof command, "VERSION %d %ld", function, (long)version);
    return request(command) < 0 ? communicationFailed(env) : 0;
}

static void setElement(JNIEnv *env, jobject self, const char *setter, jint value)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, setter, "(II)V"), 0, value);
}

static void setString(JNIEnv *env, jobject self, const char *setter, const char *value)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jstring text = (*env)->NewStringUTF(env, value);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, setter, "(ILjava/lang/String;)V"), 0, text);
    (*env)->DeleteLocalRef(env, text);
}

jint NATIVE(ReadImageInfo)(JNIEnv *env, jobject self, jint hCamera, jint imageNo, jstring blData)
{
    if (needsOpen() || !offered) {
        errorNumber = ERR_SEQUENCE;
        return -1;
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    setString(env, self, "SetstrInternalNameArrayElement", photoName);
    setString(env, self, "SetstrCaptureDateTimeArrayElement", photoDate);
    setElement(env, self, "SetformatArrayElement", IMAGEFORMAT_INCLUDED_JPEG);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "SetdataSizeArrayElement", "(IJ)V"), 0, (jlong)photoSize);
    setElement(env, self, "SetpixelWidthArrayElement", photoWidth);
    setElement(env, self, "SetpixelHeightArrayElement", photoHeight);
    /* the camera keeps no separate thumbnail */
    setElement(env, self, "SetformatThumbnailArrayElement", 0);
    setElement(env, self, "SetdataSizeThumbnailArrayElement", 0);
    setElement(env, self, "SetpixelWidthThumbnailArrayElement", 0);
    setElement(env, self, "SetpixelHeightThumbnailArrayElement", 0);
    setElement(env, self, "SetOrientationArrayElement", ORIENTATION_0);
    return 0;
}

/* How much of the offered photo the request and the Java array take; -1 with no photo offered. */
static long readable(JNIEnv *env, jbyteArray buffer, long asked)
{
    if (!handle || !offered) {
        errorNumber = ERR_SEQUENCE;
        return -1;
    }
    long length = asked < photoSize ? asked : photoSize;
    long room = (*env)->GetArrayLength(env, buffer);
    return length < room ? length : room;
}

jint NATIVE(ReadImage)(JNIEnv *env, jobject self, jint hCamera, jint imageNo, jbyteArray pDataReceive, jlong dataSize)
{
    long total = readable(env, pDataReceive, dataSize);
    if (total < 0)
        return -1;
    long part = total / 10 > 0 ? total / 10 : 1;
    long received = 0;
    while (received < total) {
        long length = total - received < part ? total - received : part;
        if (fetch(env, pDataReceive, received, length) < 0)
            return communicationFailed(env);
        received += length;
        /* 1 from the callback is CancelReadImage's: the transfer stops here */
        if (callback(env, EVENT_RECEIVING, (int)(received * 100 / total), received, photoName) == 1)
            break;
    }
    callback(env, EVENT_RECEIVE_COMPLETE, (int)received, received, photoName);
    pthread_mutex_lock(&lock);
    current++;
    offered = 0;
    pthread_mutex_unlock(&lock);
    offerNext(env);
    return 0;
}

jint NATIVE(ReadThumbnail)(JNIEnv *env, jobject self, jint hCamera, jint imageNo, jbyteArray pDataReceive, jint dataSize)
{
    long length = readable(env, pDataReceive, dataSize);
    if (length < 0)
        return -1;
    return fetch(env, pDataReceive, 0, length) < 0 ? communicationFailed(env) : 0;
}

jint NATIVE(SetGPSInfo)(JNIEnv *env, jobject self, jint hCamera, jstring s1, jstring s2, jstring s3,
                        jstring s4, jstring s5, jstring s6)
{
    jstring items[6] = {s1, s2, s3, s4, s5, s6};
    char command[512] = "GPS ";
    if (needsOpen())
        return -1;
    for (int i = 0; i < 6; i++) {
        const char *text = items[i] ? (*env)->GetStringUTFChars(env, items[i], NULL) : NULL;
        snprintf(command + strlen(command), sizeof command - strlen(command), "%s%s", i ? "|" : "", text ? text : "");
        if (text)
            (*env)->ReleaseStringUTFChars(env, items[i], text);
    }
    return request(command) < 0 ? communicationFailed(env) : 0;
}

jint NATIVE(SetImageCompressionRealInfo)(JNIEnv *env, jobject self, jint hCamera, jint value)
{
    if (needsOpen())
        return -1;
    compressionRealInfo = value;
    return 0;
}

jint NATIVE(SetImageForceCompression)(JNIEnv *env, jobject self, jint hCamera, jint value)
{
    if (needsOpen())
        return -1;
    forceCompression = value;
    return 0;
}
