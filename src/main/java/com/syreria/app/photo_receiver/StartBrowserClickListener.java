/*
 * Browser button handler that saves the name like the search and mail buttons, then opens
 * RoadWebBrowserActivity with an explicit intent.
 */
package com.syreria.app.photo_receiver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class StartBrowserClickListener implements View.OnClickListener {
    final TopActivity activity;

    StartBrowserClickListener(TopActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if(this.activity.nameEdit.getText().toString().equals("")) {
            this.activity.nameEdit.setText(this.activity.myName);
        }

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this.activity.activityContext).edit();
        e.putString("myName", this.activity.nameEdit.getText().toString());
        e.commit();
        // The application serves as the intent's context, but the activity starts it, so no
        // new-task flag is needed.
        Intent i = new Intent(this.activity.getApplication(), RoadWebBrowserActivity.class);
        this.activity.startActivity(i);
    }
}
