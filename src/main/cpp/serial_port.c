/*
 * libserial_port: the native half of com.brivivik.dpp.hardware.serial.SerialPort.
 *
 *   private external fun open(path: String, baudrate: Int, flags: Int): FileDescriptor?
 *   private external fun close()
 *
 * open() opens the device read/write with the given extra flags, puts it in raw mode at the
 * given baud rate and returns a java.io.FileDescriptor for it, or null when the device cannot be
 * opened or the baud rate is not a standard one. close() closes the descriptor held in the
 * object's `fd` field.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 0: return B0;
    case 50: return B50;
    case 75: return B75;
    case 110: return B110;
    case 134: return B134;
    case 150: return B150;
    case 200: return B200;
    case 300: return B300;
    case 600: return B600;
    case 1200: return B1200;
    case 1800: return B1800;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 500000: return B500000;
    case 576000: return B576000;
    case 921600: return B921600;
    case 1000000: return B1000000;
    case 1152000: return B1152000;
    case 1500000: return B1500000;
    case 2000000: return B2000000;
    case 2500000: return B2500000;
    case 3000000: return B3000000;
    case 3500000: return B3500000;
    case 4000000: return B4000000;
    default: return (speed_t) -1;
    }
}

JNIEXPORT jobject JNICALL
Java_com_brivivik_dpp_hardware_serial_SerialPort_open(JNIEnv *env, jobject thiz,
                                                     jstring path, jint baudrate, jint flags)
{
    speed_t speed = to_speed(baudrate);
    if (speed == (speed_t) -1 || path == NULL)
        return NULL;

    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL)
        return NULL;
    int fd = open(cpath, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (fd < 0)
        return NULL;

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
    jfieldID field = cls ? (*env)->GetFieldID(env, cls, "fd", "I") : NULL;
    jobject result = init ? (*env)->NewObject(env, cls, init) : NULL;
    if (result == NULL || field == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, result, field, (jint) fd);
    return result;
}

JNIEXPORT void JNICALL
Java_com_brivivik_dpp_hardware_serial_SerialPort_close(JNIEnv *env, jobject thiz)
{
    jclass port_cls = (*env)->GetObjectClass(env, thiz);
    jfieldID port_fd = (*env)->GetFieldID(env, port_cls, "fd", "Ljava/io/FileDescriptor;");
    if (port_fd == NULL)
        return;
    jobject descriptor = (*env)->GetObjectField(env, thiz, port_fd);
    if (descriptor == NULL)
        return;
    jclass fd_cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fd_field = fd_cls ? (*env)->GetFieldID(env, fd_cls, "fd", "I") : NULL;
    if (fd_field == NULL)
        return;
    jint fd = (*env)->GetIntField(env, descriptor, fd_field);
    /* The streams built on this descriptor may have closed it already (fd -1). */
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, descriptor, fd_field, -1);
    }
}
