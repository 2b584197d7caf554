/*
 * Dialog kinds; each value keys the activity's shownDialogs map and is passed to onStateChanged.
 */
package com.syreria.app.photo_receiver;

enum ConnectMessage {
    busy,
    connecting,
	disconnect,
	connectionRequest,
	notFoundError,
	canNotConnect,
	noFile,
	mismatchSetting
}
