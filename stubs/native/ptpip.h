/*
 * Stand-in for the camera maker's transport library (libFTLPTPIP): the line and byte transport
 * that the SDK stand-in (ffir.c) and the camera stand-in (camera.c) speak over a TCP socket.
 * Not the maker's protocol: a plain text protocol of this project's own.
 */
#ifndef PTPIP_H
#define PTPIP_H

int ptpip_write_full(int fd, const void *buf, long len);
int ptpip_read_full(int fd, void *buf, long len);
int ptpip_send_line(int fd, const char *fmt, ...);
int ptpip_read_line(int fd, char *buf, int max);

#endif
