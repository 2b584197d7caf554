/*
 * Stand-in for the Wi-Fi camera: it holds a folder of JPEG files and sends them to the phone.
 * Not the maker's protocol: it speaks the plain text protocol of ptpip.h with the SDK stand-in.
 *
 * Settings (environment variables):
 *   CAMERA_DIR   the folder whose JPEG files (.jpg, .jpeg) are the camera's photos, sent in name
 *                order (required)
 *   CAMERA_MODE  the mode the camera reports when the phone connects (default 1: sending photos)
 *   CAMERA_BUSY  1: the camera answers busy, as when another device holds it
 *
 * It listens on 127.0.0.1:55740, prints "ready" once it does, and appends what the phone asks of it
 * (open, mode, version, gps, end, close) to CAMERA_DIR/camera.log.
 */
#include "ptpip.h"

#include <arpa/inet.h>
#include <dirent.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define CAMERA_PORT 55740

static const char *dir;
static struct dirent **photos;
static int photoCount;

static int isJpeg(const struct dirent *entry)
{
    const char *dot = strrchr(entry->d_name, '.');
    return dot && (!strcasecmp(dot, ".jpg") || !strcasecmp(dot, ".jpeg"));
}

static void loadPhotos(void)
{
    for (int i = 0; i < photoCount; i++)
        free(photos[i]);
    free(photos);
    photos = NULL;
    photoCount = scandir(dir, &photos, isJpeg, alphasort);
    if (photoCount < 0)
        photoCount = 0;
}

static void logLine(const char *fmt, ...)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/camera.log", dir);
    FILE *f = fopen(path, "a");
    if (!f)
        return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* The pixel size from the JPEG's frame header; 0 x 0 when there is none. */
static void jpegSize(const char *path, int *width, int *height)
{
    *width = *height = 0;
    FILE *f = fopen(path, "rb");
    if (!f)
        return;
    if (fgetc(f) == 0xFF && fgetc(f) == 0xD8) {
        while (fgetc(f) == 0xFF) {
            int marker;
            do
                marker = fgetc(f);
            while (marker == 0xFF);
            int hi = fgetc(f), lo = fgetc(f);
            if (marker == EOF || lo == EOF || marker == 0xDA)
                break;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                unsigned char frame[5];
                if (fread(frame, 1, 5, f) == 5) {
                    *height = frame[1] << 8 | frame[2];
                    *width = frame[3] << 8 | frame[4];
                }
                break;
            }
            fseek(f, (hi << 8 | lo) - 2, SEEK_CUR);
        }
    }
    fclose(f);
}

static void photoPath(int index, char *path, size_t size)
{
    snprintf(path, size, "%s/%s", dir, photos[index]->d_name);
}

static void serve(int fd, int mode, int busy)
{
    char line[1024], path[4096];
    int index, length, function;
    long offset;

    while (ptpip_read_line(fd, line, sizeof line) >= 0) {
        if (!strcmp(line, "OPEN")) {
            if (busy) {
                logLine("open busy");
                ptpip_send_line(fd, "BUSY");
                break;
            }
            loadPhotos();
            logLine("open");
            ptpip_send_line(fd, "OK %d %d", mode, photoCount);
        } else if (sscanf(line, "FUNC %d", &function) == 1) {
            logLine("mode %d", function);
            ptpip_send_line(fd, "OK");
        } else if (sscanf(line, "VERSION %d %ld", &function, &offset) == 2) {
            logLine("version %d %ld", function, offset);
            ptpip_send_line(fd, "OK");
        } else if (sscanf(line, "INFO %d", &index) == 1) {
            if (index < 0 || index >= photoCount) {
                /* no more photos: the camera ends the session */
                logLine("end");
                ptpip_send_line(fd, "END");
                break;
            }
            struct stat st;
            char date[32] = "";
            int width, height;
            photoPath(index, path, sizeof path);
            if (stat(path, &st) < 0)
                st.st_size = 0;
            else
                strftime(date, sizeof date, "%Y:%m:%d %H:%M:%S", localtime(&st.st_mtime));
            jpegSize(path, &width, &height);
            ptpip_send_line(fd, "%ld\t%d\t%d\t%s\t%s", (long)st.st_size, width, height, date,
                            photos[index]->d_name);
        } else if (sscanf(line, "DATA %d %ld %d", &index, &offset, &length) == 3) {
            /* A camera over Wi-Fi sends about a photo a second; the SDK asks for it in tenths. */
            usleep(100000);
            char *data = calloc(length > 0 ? length : 1, 1);
            if (index >= 0 && index < photoCount) {
                photoPath(index, path, sizeof path);
                int file = open(path, O_RDONLY);
                if (file >= 0) {
                    if (pread(file, data, length, offset) < 0)
                        memset(data, 0, length);
                    close(file);
                }
            }
            int sent = ptpip_write_full(fd, data, length);
            free(data);
            if (sent < 0)
                break;
        } else if (!strncmp(line, "GPS ", 4)) {
            logLine("gps %s", line + 4);
            ptpip_send_line(fd, "OK");
        } else if (!strcmp(line, "CLOSE")) {
            logLine("close");
            break;
        }
    }
    close(fd);
}

int main(void)
{
    dir = getenv("CAMERA_DIR");
    if (!dir || !*dir) {
        fprintf(stderr, "camera: set CAMERA_DIR to the folder of the camera's photos\n");
        return 2;
    }
    const char *modeSetting = getenv("CAMERA_MODE");
    const char *busySetting = getenv("CAMERA_BUSY");
    int mode = modeSetting && *modeSetting ? atoi(modeSetting) : 1;
    int busy = busySetting && !strcmp(busySetting, "1");

    signal(SIGPIPE, SIG_IGN);
    int listener = socket(AF_INET, SOCK_STREAM, 0);
    int on = 1;
    setsockopt(listener, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    addr.sin_port = htons(CAMERA_PORT);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(listener, (struct sockaddr *)&addr, sizeof addr) < 0 || listen(listener, 4) < 0) {
        perror("camera");
        return 1;
    }
    printf("ready\n");
    fflush(stdout);
    for (;;) {
        int fd = accept(listener, NULL, NULL);
        if (fd >= 0)
            serve(fd, mode, busy);
    }
}
