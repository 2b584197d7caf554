/*
 * Values of the controller's m_GPSAssistStatus; GpsAssistTask sets assisting when it starts and
 * unassist when it ends.
 */
package com.syreria.app.photo_receiver;

enum GpsAssistState {
    unassist,
    assisting;
}
