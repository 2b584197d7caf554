/*
 * Collects the photos saved in this session as file URIs and offers them together in one share
 * chooser. Each URI is the activity's fileUriPrefix followed by a saved path. Any exception raised
 * while building or starting the chooser is logged and not thrown back into the click.
 */
package com.syreria.app.photo_receiver;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

/**
 * Share button: hands the photos saved in this session to a share chooser.
 */
final class ShareClickListener implements View.OnClickListener {
    final ImageReceiveActivity activity;

    ShareClickListener(ImageReceiveActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Null entries in savedPaths are skipped, so a URI is built only for slots that hold a
            // path.
            for (String path : activity.savedPaths) {
                if (path != null) {
                    uris.add(Uri.parse(activity.fileUriPrefix + path));
                }
            }
            // With nothing saved there is nothing to share.
            if (uris.isEmpty()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/jpeg");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (Exception ex) {
            ReceiverUtils.logError("共有", ex);
        }
    }
}
