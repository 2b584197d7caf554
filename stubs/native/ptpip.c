/*
 * Stand-in for the camera maker's transport library (libFTLPTPIP): see ptpip.h.
 */
#include "ptpip.h"

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

int ptpip_write_full(int fd, const void *buf, long len)
{
    const char *p = buf;
    while (len > 0) {
        ssize_t n = write(fd, p, len);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        len -= n;
    }
    return 0;
}

int ptpip_read_full(int fd, void *buf, long len)
{
    char *p = buf;
    while (len > 0) {
        ssize_t n = read(fd, p, len);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        len -= n;
    }
    return 0;
}

int ptpip_send_line(int fd, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    if (len < 0 || len >= (int)sizeof line - 1)
        return -1;
    line[len++] = '\n';
    return ptpip_write_full(fd, line, len);
}

/* Reads one line without its newline; returns its length, or -1 when the peer is gone. */
int ptpip_read_line(int fd, char *buf, int max)
{
    int len = 0;
    for (;;) {
        char c;
        if (ptpip_read_full(fd, &c, 1) < 0)
            return -1;
        if (c == '\n')
            break;
        if (len < max - 1)
            buf[len++] = c;
    }
    buf[len] = '\0';
    return len;
}
