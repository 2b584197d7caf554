/*
 * Mail button handler that saves the name the same way as the search button, then starts an
 * ACTION_SEND intent with a fixed subject and body for composing an email.
 */
package com.syreria.app.photo_receiver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class SendMailClickListener implements View.OnClickListener {
    final TopActivity activity;

    SendMailClickListener(TopActivity activity) {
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
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The message/rfc822 type limits matching apps to those that accept email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, this.activity.getResources().getString(R.string.MAIL_TEXT_TITLE));
        // The body is the mail message string, a newline, then the introduction URL string, so the
        // link lands on its own line after the text.
        String extra = this.activity.getResources().getString(R.string.MAIL_TEXT_MESSAGE) + "\n"
                + this.activity.getResources().getString(R.string.WEB_APP_INTRODUCTION_URL);
        intent.putExtra(Intent.EXTRA_TEXT, extra);
        this.activity.startActivity(intent);
    }
}
