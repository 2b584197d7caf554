/*
 * Location listener whose callbacks all have empty bodies, so any location, provider or status
 * event delivered to it changes nothing.
 */
package com.syreria.app.photo_receiver;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsStatusListener implements LocationListener {
    final ControlFFIR controller;

    GpsStatusListener(ControlFFIR controller) {
        this.controller = controller;
    }

    @Override
    public final void onLocationChanged(Location location) {}

    @Override
    public final void onProviderDisabled(String provider) {}

    @Override
    public final void onProviderEnabled(String provider) {}

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {}
}
