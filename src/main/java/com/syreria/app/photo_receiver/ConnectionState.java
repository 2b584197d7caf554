/*
 * Values of the controller's m_connStatus; GpsAssistTask treats unconnect and unconnected alike as
 * not connected.
 */
package com.syreria.app.photo_receiver;

enum ConnectionState {
    unconnect,
    connecting,
    unconnected,
    connected;
}
