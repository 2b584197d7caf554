/*
 * Search button handler: it rebuilds the dialogs, falls back to the last name when the field is
 * empty and saves the name. It then starts a thread whose only job is to post the search back to a
 * handler made on this thread.
 */
package com.syreria.app.photo_receiver;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

final class SearchCameraClickListener implements View.OnClickListener {
    final TopActivity activity;

    SearchCameraClickListener(TopActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            this.activity.initDialogs();
            if(this.activity.nameEdit.getText().toString().equals("")) {
                this.activity.nameEdit.setText(this.activity.myName);
            }

            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this.activity.activityContext).edit();
            e.putString("myName", this.activity.nameEdit.getText().toString());
            // commit writes synchronously, so the saved name is stored before the search begins.
            e.commit();
            Handler handler = new Handler();
            // The Handler above binds to this thread's looper, so SearchCameraTask and its Detect
            // call run here, not on the new thread.
            Thread t = new Thread(new SearchThreadStarter(this, handler));
            t.start();
        } catch(Exception e) {
            ReceiverUtils.logError("カメラ検索スレッド", e);
        }

    }
}
