package com.syreria.app.photo_receiver;

/**
 * The position items that the camera is sent, each already written as its text.
 */
public final class CameraSettings {
	public String latitude;
	public String longitude;
	public String altitude;
	public String speed;
	public String date;
	public String time;
}
