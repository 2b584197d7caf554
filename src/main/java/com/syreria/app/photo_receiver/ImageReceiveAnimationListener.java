/*
 * Runs when the receive animation for one image ends: it shows the saved count and the EXIF date
 * of currentPath, adds the thumbnail for its position, updates the waiting indicator and schedules
 * the completion step one second later. When savedCount reaches maxImages and the activity is not
 * completed, it also offers the limit undo dialog.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

final class ImageReceiveAnimationListener implements Animation.AnimationListener {
    final ImageReceiveActivity activity;
    private final int position;

    ImageReceiveAnimationListener(ImageReceiveActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        try {
            // All the steps share one try, so a failure here skips the thumbnail, the delayed
            // completion and the limit check, and shows the saved dialog instead.
            String dateTaken = ReceiverUtils.readExifDate(activity.currentPath);
            activity.receiveCompleteView.setText(String.format(activity.receiveCompleteText, Integer.valueOf(activity.savedCount)));
            activity.dateTakenView.setText(String.format(activity.dateTakenText, dateTaken));
            activity.receiveCompleteView.setVisibility(View.VISIBLE);
            activity.dateTakenView.setVisibility(View.VISIBLE);
            ImageReceiveActivity.addThumbnailView(activity, activity.thumbnails[this.position], this.position);
            activity.updateWaitVisibility();
            // A Handler made here binds to the calling thread's looper, so the delayed completion
            // runs on the same thread as this callback.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new ImageReceiveDelayTask(this, delayHandler), 1000L);
            // Once 30 or more images are saved and the activity is not completed, the limit undo dialog
            // shows.
            if(activity.savedCount >= activity.maxImages && !activity.completed) {
                activity.showUndoConnectDialog(StopReason.limit);
            }
        } catch(Exception e) {
            ReceiverUtils.logError("画像受信アニメーション", e);
            activity.showSavedDialog(true);
        } catch(OutOfMemoryError e) {
            ReceiverUtils.logError("画像受信アニメーション", e);
            activity.showSavedDialog(true);
        }

    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
