package com.syreria.app.photo_receiver;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends the debug lines to a text file on external storage, beside the photo folder.
 */
final class DebugLog {
    static final String FILE_PATH = "/fujifilm/PhotoReceiverDebug.txt";

    private DebugLog() {}

    static synchronized void write(String line) {
        File file = new File(Environment.getExternalStorageDirectory().toString() + FILE_PATH);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            android.util.Log.w("DebugLog", e);
        }
    }
}
