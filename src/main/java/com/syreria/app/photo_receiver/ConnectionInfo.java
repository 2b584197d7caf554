/*
 * Plain value holder with no validation: each setter stores its argument as given, and fields
 * never set keep Java defaults, 0 for the ids and null for label and text.
 */
package com.syreria.app.photo_receiver;

/**
 * What one connect dialog shows: its icon, title, message image, message text and name.
 */
final class ConnectionInfo {
    /**
     * Only setCameraIcon assigns this, always to the camera_icon drawable, so getIconId returns 0
     * until it is called.
     */
    private int iconId;
    private String label;
    /**
     * imageId and messageId hold resource ids exactly as passed in; nothing here checks that they
     * name real resources.
     */
    private int imageId;
    private int messageId;
    private String text;
    final TopActivity activity;

    ConnectionInfo(TopActivity activity) {
        this.activity = activity;
    }

    public final int getIconId() {
        return this.iconId;
    }

    public final void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setCameraIcon() {
        this.iconId = R.drawable.camera_icon;
    }

    public final void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getImageId() {
        return this.imageId;
    }

    public final int getMessageId() {
        return this.messageId;
    }

    public final String getText() {
        return this.text;
    }
}
