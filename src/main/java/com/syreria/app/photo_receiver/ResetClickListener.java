/*
 * Reconnect handler for the receive screen. It detaches the receiver and read controls from their
 * handlers, starts TopActivity in reconnection mode with the current file name, then recycles the
 * screen's bitmaps and thumbnails, clears image views and backgrounds, hides the result controls
 * and releases every drawable under the root layout. Because the work is one try block, an
 * exception skips the remaining cleanup and is logged, and the finally block still finishes the
 * activity.
 */
package com.syreria.app.photo_receiver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

final class ResetClickListener implements View.OnClickListener {
    final ImageReceiveActivity activity;

    ResetClickListener(ImageReceiveActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Recycles the bitmap behind the view's drawable, then removes the drawable. The view must
     * hold a BitmapDrawable or nothing; any other drawable type throws ClassCastException, which
     * onClick's catch logs.
     */
    private static void clearImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        view.setImageDrawable(null);
    }

    @Override
    public final void onClick(View view) {
        try {
            activity.receiverControl.SetHandler(null);
            activity.readControl.SetHandler(null);

            Intent intent = new Intent(activity.getApplication(), TopActivity.class);
            // The extra's key is the enum constant's name and its value is the constant itself;
            // "name" carries fileName.
            intent.putExtra(ReconnectMode.recconection.toString(), ReconnectMode.recconection);
            intent.putExtra("name", activity.fileName);
            activity.startActivity(intent);

            if (activity.backgroundBitmap != null && !activity.backgroundBitmap.isRecycled()) {
                activity.backgroundBitmap.recycle();
                activity.backgroundBitmap = null;
            }
            if (activity.tiledBitmap != null && !activity.tiledBitmap.isRecycled()) {
                activity.tiledBitmap.recycle();
                activity.tiledBitmap = null;
            }
            if (activity.backgroundDrawable != null && activity.backgroundDrawable.getBitmap() != null && !activity.backgroundDrawable.getBitmap().isRecycled()) {
                activity.backgroundDrawable.getBitmap().recycle();
            }
            if (activity.rootLayout != null) {
                activity.rootLayout.setBackgroundDrawable(null);
                activity.rootLayout = null;
            }
            if (activity.sampleBitmap != null && !activity.sampleBitmap.isRecycled()) {
                activity.sampleBitmap.recycle();
                activity.sampleBitmap = null;
            }
            // Thumbnails are recycled but stay in the collection, and null entries are skipped.
            for (Bitmap thumbnail : activity.thumbnails) {
                if (thumbnail != null && !thumbnail.isRecycled()) {
                    thumbnail.recycle();
                }
            }
            clearImage(activity.combineView);
            clearImage(activity.arrowImage1);
            clearImage(activity.arrowImage2);
            clearImage(activity.arrowImage3);
            clearImage(activity.progressImage);

            activity.closeButton.setVisibility(View.INVISIBLE);
            activity.galleryButton.setVisibility(View.INVISIBLE);
            activity.shareButton.setVisibility(View.INVISIBLE);
            activity.receiveCompleteLayout.setVisibility(View.INVISIBLE);
            activity.dateTakenLayout.setVisibility(View.INVISIBLE);
            activity.reconnectButton.setVisibility(View.INVISIBLE);

            View rootView = activity.findViewById(R.id.linearLayoutImageReceiveRoot);
            ReceiverUtils.releaseViewDrawables(rootView);
            // Clearing appContext stops all ReceiverUtils logging until it is set again.
            ReceiverUtils.appContext = null;
        } catch (Exception ex) {
            ReceiverUtils.logError("再接続", ex);
        } finally {
            activity.finish();
        }
    }
}
