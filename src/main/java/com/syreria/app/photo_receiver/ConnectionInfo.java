package com.syreria.app.photo_receiver;

/**
 * A mutable holder for an icon, label, count, index and text.
 */
final class ConnectionInfo {
    private int iconId;
    private String label;
    private int count;
    private int index;
    private String text;
    final TopActivity activity;

    ConnectionInfo(TopActivity activity) {
        this.activity = activity;
    }

    public final int getIconId() {
        return this.iconId;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * iconId stays 0 until this is called.
     */
    public final void resetIconId() {
        this.iconId = R.drawable.camera_icon;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getText() {
        return this.text;
    }
}
