/*
 * Click handler on the name field that opens its drop-down when it is closed and records the
 * clicked view's text as myName; a click while the list is open changes nothing.
 */
package com.syreria.app.photo_receiver;

import android.view.View;
import android.widget.TextView;

final class NameSelectClickListener implements View.OnClickListener {
    final TopActivity activity;

    NameSelectClickListener(TopActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if(!this.activity.nameEdit.isDropDownShowing()) {
            this.activity.nameEdit.showDropDown(true);
            this.activity.myName = ((TextView)view).getText().toString();
        }

    }
}
