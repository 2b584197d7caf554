/*
 * Three named socket ports with consecutive numbers; getPort returns the number fixed for each
 * constant.
 */
package com.syreria.app.photo_receiver;

enum SocketPort {
    PORT_BASE_SOCK(55740),
    PORT_THROUGH_SOCK(55741),
    PORT_EVENT_SOCK(55742);

    private int port;

    SocketPort(int port) {
        this.port = port;
    }

    public final int getPort() {
        return this.port;
    }
}
