package com.syreria.app.photo_receiver;

/**
 * Plain public fields with no validation.
 */
public final class CameraSettings {
	public String name;
	public String model;
	public String version;
	public String ssid;
	public String address;
	public String password;
}
