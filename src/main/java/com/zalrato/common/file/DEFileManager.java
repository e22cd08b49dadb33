package com.zalrato.common.file;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zalrato.common.bug.DEBug;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/** The app's own folders: downloads and images, under its files folder (shared by FileProvider). */
public class DEFileManager {

    private static Context context;

    /** Whether the app may write to shared storage; always true from API 29. */
    public static boolean writeEnabled = true;

    public static void setContext(Context context) {
        DEFileManager.context = context.getApplicationContext();
    }

    static File getFolder(Context context, String name) {
        File folder = new File(context.getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }

    public static File getImagesFolder() {
        return getFolder(context, "images");
    }

    /** The file a download of that name goes to; it exists only once downloaded. */
    public static File doCreateDownloadFile(Context context, String fileName, String mimeType) {
        return new File(getFolder(context, "downloads"), fileName);
    }

    public static Bitmap doResizeBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize)
            return bitmap;
        float scale = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /** Copies a file into the shared Downloads collection (API 29 and later). */
    public static void copyToMediaStore(String fileName, String mimeType, Uri uri) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri target = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = context.getContentResolver().openOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            new DEBug("DEFileManager", "copyToMediaStore", e).doReportBug();
        }
    }

    /** Tells the media scanner about a file (before API 29). */
    public static void notifyMediaFile(String path, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, null);
    }
}
