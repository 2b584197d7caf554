/*
 * Posted to a handler by PostErrorRunnable; when run, it asks the top activity to show the dialog
 * with the ConnectMessage.notFoundError id.
 */
package com.syreria.app.photo_receiver;

final class NotFoundErrorRunnable implements Runnable {
    final PostErrorRunnable parent;

    NotFoundErrorRunnable(PostErrorRunnable parent) {
        super();
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.activity.showDialog(ConnectMessage.notFoundError);
    }
}
