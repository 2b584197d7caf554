/*
 * One frame of the wave icon animation shown while a dialog is up. It clears the icon, and while
 * the dialog for its message is showing or not yet stored, it draws the next frame from the shared
 * waveFrame counter and schedules connectingTask after delayMs. A null dialog map, or a stored
 * dialog that is no longer showing, leaves the icon blank and schedules nothing.
 */
package com.syreria.app.photo_receiver;

import android.os.Handler;
import android.widget.ImageView;

final class WaveIconTask implements Runnable {
    final WaveIconStarter owner;
    private final ImageView icon;
    private final ConnectMessage message;
    private final Handler handler;

    WaveIconTask(WaveIconStarter owner, ImageView icon, ConnectMessage message, Handler handler) {
        this.owner = owner;
        this.icon = icon;
        this.message = message;
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            if(this.owner.activity.shownDialogs == null) {
                this.icon.setImageDrawable(null);
            } else if(this.owner.activity.shownDialogs.get(this.message) != null && !this.owner.activity.shownDialogs.get(this.message).isShowing()) {
                this.icon.setImageDrawable(null);
            } else {
                this.icon.setImageDrawable(null);
                // Frames cycle wave1 to wave4 as waveFrame runs 0, 1, 2, 3, 4, then 1 again.
                switch(this.owner.activity.waveFrame % 4){

                    case 0:
                        this.icon.setImageResource(R.drawable.wave1_icon);
                        break;
                    case 1:
                        this.icon.setImageResource(R.drawable.wave2_icon);
                        break;
                    case 2:
                        this.icon.setImageResource(R.drawable.wave3_icon);
                        break;
                    case 3:
                        this.icon.setImageResource(R.drawable.wave4_icon);
                        break;
                }

                if(this.owner.activity.waveFrame != 0 && this.owner.activity.waveFrame % 4 == 0) {
                    this.owner.activity.waveFrame = 1;
                } else {
                    this.owner.activity.waveFrame++;
                }

                this.handler.postDelayed(this.owner.activity.connectingTask, this.owner.activity.delayMs);
            }
        } catch(Exception e) {
            ReceiverUtils.logError("電波アイコン切り替え", e);
        }

    }
}
