/*
 * One-constant enum; its only value is spelled recconection and must be referenced by that exact
 * name.
 */
package com.syreria.app.photo_receiver;

public enum ReconnectMode {
	recconection
}
