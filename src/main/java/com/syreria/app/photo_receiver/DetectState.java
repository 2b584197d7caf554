/*
 * Values of the controller's m_detectStatus; DetectWaitTask keeps waiting only while it is
 * detecting.
 */
package com.syreria.app.photo_receiver;

enum DetectState {
    undetect,
    detecting,
    undetected,
    detected;
}
