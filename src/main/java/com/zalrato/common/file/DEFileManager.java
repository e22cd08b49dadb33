package com.zalrato.common.file;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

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
}
