/*
 * Editor action handler for the name field. A non-empty name turns off the field's back arming and
 * is written synchronously under the preference key "myName", which SplashStartRunnable reads at
 * start-up; an empty name is not saved.
 */
package com.syreria.app.photo_receiver;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

final class NameEditorActionListener implements TextView.OnEditorActionListener {
    final TopActivity activity;

    NameEditorActionListener(TopActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        if (view.getText().toString().equals("")) {
            handled = true;
        } else {
            activity.nameEdit.setBackArmed(false);
            Context context = activity.activityContext;
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("myName", view.getText().toString())
                    .commit();
        }
        // This returns true only for empty text, which marks the action as consumed; after a save
        // it returns false and the editor's own handling goes ahead.
        return handled;
    }
}
