/*
 * Asks the media scanner to index one file. The constructor stores the path and MIME type and
 * connects, the connect callback starts the scan, and the completion callback disconnects.
 */
package com.syreria.app.photo_receiver;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private String path;
    private String mimeType;
    private MediaScannerConnection scanner;

    public MediaScanClient(Context context, String filePath, String mime) {
        super();

        path = filePath;
        mimeType = mime;
        
        // The scanner field is assigned before connect is called, because both callbacks read it.
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        scanner.scanFile(path, mimeType);
    }

    @Override
    public final void onScanCompleted(String uri, Uri contentUri) {
        scanner.disconnect();
    }
}
