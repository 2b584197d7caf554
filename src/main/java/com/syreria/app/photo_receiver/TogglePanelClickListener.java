/*
 * Switches between two panels on the receive screen. When the receive-complete panel is showing,
 * it and the date-taken panel are removed from the layout and both thumbnail rows are shown;
 * otherwise the reverse happens. isShown also needs every ancestor to be visible, so while a
 * parent is hidden a click shows the complete panel.
 */
package com.syreria.app.photo_receiver;

import android.view.View;

final class TogglePanelClickListener implements View.OnClickListener {
    final ImageReceiveActivity activity;

    TogglePanelClickListener(ImageReceiveActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.receiveCompleteLayout.isShown()) {
            activity.receiveCompleteLayout.setVisibility(View.GONE);
            activity.dateTakenLayout.setVisibility(View.GONE);
            activity.thumbnailLayout1.setVisibility(View.VISIBLE);
            activity.thumbnailLayout2.setVisibility(View.VISIBLE);
        } else {
            activity.receiveCompleteLayout.setVisibility(View.VISIBLE);
            activity.dateTakenLayout.setVisibility(View.VISIBLE);
            activity.thumbnailLayout1.setVisibility(View.GONE);
            activity.thumbnailLayout2.setVisibility(View.GONE);
        }
    }
}
