/*
 * Static helpers used across the app's screens. They size text, add a shadow to a bitmap, format
 * the clock, save received image bytes to external storage, release view drawables, write debug
 * logs, and answer permission, platform-level, EXIF and memory queries. Every logging method
 * writes to logcat and DebugLog, and only while appContext is non-null and debugEnabled is true.
 * Saving uses a name from the current time, adds a "(n)" suffix when that name is taken, checks
 * the written length, then renames the file to its EXIF capture time when it has one.
 */
package com.syreria.app.photo_receiver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public final class ReceiverUtils {
    public static long minFreeSpace = 3L;
    /**
     * A non-null value is the first gate of every logging method here; SplashStartRunnable also
     * uses it as the context for reading preferences.
     */
    public static Context appContext = null;
    public static boolean debugEnabled = false;

    /**
     * Tries even sizes from 72 down to 4 and returns the first whose ascent plus descent fits
     * maxHeight and whose measured width fits maxWidth. If none fits, it returns 12. The paint
     * keeps the last size tried, so callers should apply the returned size.
     */
    public static final int fitTextSize(String text, int maxWidth, int maxHeight, Paint paint) {
        for (int fontSize = 72; fontSize > 2; fontSize -= 2) {
            paint.setTextSize(fontSize);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float ascent = Math.abs(metrics.ascent);
            int height = (int) (metrics.descent + ascent);
            float width = paint.measureText(text);
            if ((maxHeight >= height) && (maxWidth >= width)) {
                return fontSize;
            }
        }
        return 12;
    }

    /**
     * Returns a new bitmap the size of src: a faint black layer with src drawn over it, offset by
     * radius in the direction chosen by the angle. The uncovered strip shows the layer, and src's
     * far edge is clipped. Example: for 400x300, radius = 400*3/100 = 12 pixels.
     */
    public static Bitmap addDropShadow(Bitmap src, int direction) {
        int radius = (src.getWidth() > src.getHeight() ? src.getWidth() : src.getHeight()) * 3 / 100;
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        dst.eraseColor(0xff000000);
        Bitmap blurred = dst.copy(Bitmap.Config.ARGB_8888, true);
        int width = blurred.getWidth();
        int height = blurred.getHeight();
        int[] pixels = new int[width * height];
        blurred.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                // Each pixel of dst was erased to opaque black, so alpha 255 becomes 255-229 = 26,
                // about 10% opacity. The clamp to zero only matters for alphas below 229.
                int alpha = pixels[index] >>> 24;
                if (alpha != 0) {
                    alpha -= 229;
                    if (alpha < 0) {
                        alpha = 0;
                    }
                }
                // Replace the alpha channel with the lowered one, keeping the colour bits
                int fadedPixel = alpha << 24;
                fadedPixel ^= ((pixels[index] << 8) >>> 8);
                pixels[index] = fadedPixel;
            }
        }
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        Canvas canvas = new Canvas(blurred);
        // 90 moves src down by radius, 180 moves it down and right, and 270 moves it right; any
        // other value draws it unshifted over the whole layer.
        if (direction == 90) {
            canvas.drawBitmap(src, new Rect(0, 0, blurred.getWidth(), blurred.getHeight()), new Rect(0, radius, src.getWidth(), src.getHeight() + radius), null);
        } else if (direction == 180) {
            canvas.drawBitmap(src, new Rect(0, 0, blurred.getWidth(), blurred.getHeight()), new Rect(radius, radius, src.getWidth() + radius, src.getHeight() + radius), null);
        } else if (direction == 270) {
            canvas.drawBitmap(src, new Rect(0, 0, blurred.getWidth(), blurred.getHeight()), new Rect(radius, 0, src.getWidth() + radius, src.getHeight()), null);
        } else {
            canvas.drawBitmap(src, new Rect(0, 0, blurred.getWidth(), blurred.getHeight()), new Rect(0, 0, src.getWidth(), src.getHeight()), null);
        }
        return blurred;
    }

    /**
     * Passes year, month (made 1-based), day, 24-hour hour, minute and second to String.format in
     * that order, so the pattern must use them by position. Example: for day 7 of month 3 at
     * 9:05:07, "%04d_%02d%02d_%02d%02d%02d" gives the year followed by "_0307_090507".
     */
    public static String formatDate(String format) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return String.format(format, year, month, day, hour, minute, second);
    }

    /**
     * Writes the first length bytes of data and returns the final path. It returns null when space
     * is short, the folder can't be made, writing fails or the file's size differs from length.
     */
    public static String saveImageBytes(byte[] data, int length) {
        String filePath = null;
        // With no storage directory the value stays -1, so the space check fails for any length of
        // zero or more.
        long availableSpace = -1L;
        File storageDir = Environment.getExternalStorageDirectory();
        if (storageDir != null) {
            StatFs stat = new StatFs(storageDir.getPath());
            // Both factors are cast to long before multiplying, so the byte count of a large
            // volume doesn't overflow int.
            availableSpace = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        if (availableSpace >= length) {
            String formattedDate = formatDate("%04d_%02d%02d_%02d%02d%02d");
            // The "00" suffix matches the one buildExifFileName adds, so time-based and EXIF-based
            // names share one layout.
            String timestamp = formattedDate + "00";
            String path = buildFilePath(timestamp);
            // A time-based name already taken within the same second gets a "(n)" suffix, so an
            // earlier photo is not overwritten.
            if (new File(path).exists()) {
                path = uniqueFileName(path);
            }
            // The directory is everything before the last '/', which is the photo folder built by
            // buildFilePath.
            String dirPath = path.substring(0, path.lastIndexOf('/'));
            File outputDir = new File(dirPath);
            // mkdirs also creates missing parents; if it fails, nothing is written and null is
            // returned.
            if (outputDir.exists() || outputDir.mkdirs()) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(path);
                    fos.write(data, 0, length);
                    fos.flush();
                } catch (IOException e) {
                    // The finally block still closes the stream after this return, and filePath is
                    // still null here.
                    return filePath;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
                File savedFile = new File(path);
                if (savedFile.exists()) {
                    // A written size that differs from length deletes the file, and null is
                    // returned.
                    if (savedFile.length() != length) {
                        savedFile.delete();
                    } else {
                        String exifName = buildExifFileName(path);
                        if (exifName == null || exifName == "") {
                            filePath = path;
                        } else {
                            try {
                                // The rename target comes from the EXIF capture time; if that name
                                // exists, a "(n)" name is chosen as for the first save.
                                filePath = buildFilePath(exifName);
                                File newFile = new File(filePath);
                                if (savedFile.exists()) {
                                    if (!newFile.exists()) {
                                        savedFile.renameTo(newFile);
                                    } else {
                                        filePath = uniqueFileName(filePath);
                                        savedFile.renameTo(new File(filePath));
                                    }
                                }
                            } catch (Exception ignored) {
                                // If anything in the rename throws, the time-based path is
                                // returned.
                                filePath = path;
                            }
                        }
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * Removes image, progress, thumb and background drawables from the view, then recurses into
     * each child of a ViewGroup, so one call releases a whole tree. ImageButton is a subclass of
     * ImageView, so the first test is only a more specific case of the second.
     */
    public static final void releaseViewDrawables(View view) {
        if (view instanceof ImageButton) {
            ImageButton imgBtn = (ImageButton) view;
            imgBtn.setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;
            imgView.setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            seekBar.setProgressDrawable(null);
            seekBar.setThumb(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int index = 0; index < count; index++) {
                releaseViewDrawables(viewGroup.getChildAt(index));
            }
        }
    }

    /**
     * Logs the message, or toString() when the message is null, after the stack frames. The
     * OutOfMemoryError overload below does the same for that error.
     */
    public static void logError(String className, Exception exception) {
        if (exception.getMessage() == null) {
            logStackTrace(className, exception.toString(), exception.getStackTrace());
        } else {
            logStackTrace(className, exception.getMessage(), exception.getStackTrace());
        }
    }

    public static void logError(String className, OutOfMemoryError error) {
        if (error.getMessage() == null) {
            logStackTrace(className, error.toString(), error.getStackTrace());
        } else {
            logStackTrace(className, error.getMessage(), error.getStackTrace());
        }
    }

    public static void logDebug(String className, String message) {
        if (appContext != null) {
            if (debugEnabled) {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                StringBuilder builder = new StringBuilder();
                // Frame 3 is used as the caller, which skips the stack-walking frames and logDebug
                // itself at the top of the array.
                builder.append(stackTrace[3].getFileName())
                        .append(":")
                        .append(stackTrace[3].getLineNumber())
                        .append(":")
                        .append(stackTrace[3].getMethodName())
                        .append(":")
                        .append(message);
                Log.d(className, builder.toString());
                DebugLog.write("[" + className + "]" + " " + builder.toString());
            }
        }
    }

    /**
     * Builds one line per frame as file:line:method:, for example "Foo.java:42:run:", and puts the
     * message last.
     */
    private static void logStackTrace(String className, String message, StackTraceElement[] stackTrace) {
        if (appContext != null) {
            if (debugEnabled) {
                StringBuilder builder = new StringBuilder();
                for (StackTraceElement element : stackTrace) {
                    builder.append(element.getFileName())
                            .append(":")
                            .append(element.getLineNumber())
                            .append(":")
                            .append(element.getMethodName())
                            .append(":\n");
                }
                builder.append(message);
                Log.d(className, builder.toString());
                DebugLog.write(className + builder.toString());
            }
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isLollipop() {
        // True on API level 21 and above.
        return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
    }

    /**
     * All five permissions must be granted; any one missing returns false.
     */
    public static boolean hasRequiredPermissions(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager manager = appContext.getPackageManager();
        boolean hasInternet = manager.checkPermission(Manifest.permission.INTERNET, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean hasNetworkState = manager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean hasWifiState = manager.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean hasChangeWifiState = manager.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean hasWriteStorage = manager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        return hasInternet && hasNetworkState && hasWifiState && hasChangeWifiState && hasWriteStorage;
    }

    /**
     * Takes the first 10 characters of the EXIF date-time "YYYY:MM:DD hh:mm:ss" and turns the
     * colons into dots, giving "YYYY.MM.DD". Returns "" when the tag is absent, and null when
     * reading fails or the value is shorter than 10 characters.
     */
    public static String readExifDate(String path) {
        String dateStr = null;
        try {
            ExifInterface exif = new ExifInterface(path);
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            dateStr = dateTime == null ? "" : dateTime.substring(0, 10).replace(":", ".");
        } catch (Exception ignored) {
            // ignore
        }
        return dateStr;
    }

    /**
     * Native free size is shown in KB and the other figures in MB, truncated by integer division:
     * 3,500,000 bytes / 1024 / 1024 gives 3. Java heap use is the runtime's total memory minus its
     * free memory.
     */
    public static void logMemoryUsage(String className) {
        if (appContext != null) {
            if (debugEnabled) {
                StringBuilder builder = new StringBuilder();
                long freeKB = Debug.getNativeHeapFreeSize() / 1024L;
                builder.append("Free=").append(Long.toString(freeKB)).append("KB");
                long allocatedMB = Debug.getNativeHeapAllocatedSize() / 1024L / 1024L;
                builder.append(", Allocated=").append(Long.toString(allocatedMB)).append("MB");
                long totalMB = Debug.getNativeHeapSize() / 1024L / 1024L;
                builder.append(", Size=").append(Long.toString(totalMB)).append("MB");
                Runtime runtime = Runtime.getRuntime();
                long usedHeap = runtime.totalMemory() - runtime.freeMemory();
                long usedHeapMB = usedHeap / 1024L / 1024L;
                builder.append(", JavaHeap=").append(Long.toString(usedHeapMB)).append("MB");
                Log.d(className, builder.toString());
                DebugLog.write(className + builder.toString());
            }
        }
    }

    /**
     * Splits the EXIF "YYYY:MM:DD hh:mm:ss" at the space and the colons and rebuilds it as
     * "YYYY_MMDD_hhmmss00", the same layout saveImageBytes builds from the clock. Returns null
     * when the tag is missing or, because index errors are caught, when the value has another
     * shape.
     */
    private static String buildExifFileName(String path) {
        String resultName = null;
        try {
            ExifInterface exif = new ExifInterface(path);
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            String datePart = null;
            String timePart = null;
            if (dateTime != null) {
                String[] split = dateTime.split(" ");
                String day = split[0];
                String time = split[1];
                String[] dateArray = day.split(":");
                datePart = dateArray[0];
                String[] timeArray = time.split(":");
                timePart = timeArray[0];
                resultName = String.format("%s_%s%s_%s%s%s%s", datePart, dateArray[1], dateArray[2], timePart, timeArray[1], timeArray[2], "00");
            }
        } catch (Exception ignored) {
            // ignore
        }
        return resultName;
    }

    /**
     * Full path in the app's photo folder under external storage, with ".jpg" added to the given
     * name.
     */
    private static String buildFilePath(String resolvedName) {
        return Environment.getExternalStorageDirectory().toString() + "/fujifilm/Photo Receiver" + "/" + resolvedName + ".jpg";
    }

    /**
     * Replaces everything from the last dot with "(n).jpg" and counts n up from 2 until no file of
     * that name exists. Example: ".../a.jpg" becomes ".../a(2).jpg", or ".../a(3).jpg" if that one
     * exists too.
     */
    private static String uniqueFileName(String resolvedName) {
        String candidate = null;
        int dotIndex = resolvedName.lastIndexOf(".");
        String basePath = null;
        if (dotIndex != -1) {
            basePath = resolvedName.substring(0, dotIndex) + "(%d).jpg";
        }
        for (int suffix = 2; suffix < Integer.MAX_VALUE; suffix++) {
            candidate = String.format(basePath, suffix);
            if (!new File(candidate).exists()) {
                break;
            }
            // Resetting the candidate makes the method return null if the loop runs out of
            // suffixes.
            candidate = null;
        }
        return candidate;
    }
}
