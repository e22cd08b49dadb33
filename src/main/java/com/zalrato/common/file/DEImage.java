package com.zalrato.common.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceStatus;

import java.io.File;
import java.io.FileOutputStream;

/**
 * An image: its bitmap, the name it is stored under (prefix, idMedia and suffix, in the images
 * folder) and the status of its download.
 */
public class DEImage {

    private Bitmap bitmap;
    private String prefix = "";
    private String suffix = "";
    private long idMedia;
    private File file;
    private boolean changed;
    private DEServiceStatus serviceStatus = DEServiceStatus.UNKNOWN;

    public DEImage() {
    }

    public DEImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setIdMedia(long idMedia) {
        this.idMedia = idMedia;
    }

    public long getIdMedia() {
        return idMedia;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public Bitmap getBitmapImage() {
        return bitmap;
    }

    /** The bitmap cut to a circle as wide as its shorter side. */
    public Bitmap getRoundedShapeBitmapImage() {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return rounded;
    }

    public void setBitmapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public DEServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(DEServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    protected File getStoredFile() {
        return new File(DEFileManager.getImagesFolder(), prefix + idMedia + suffix + ".jpg");
    }

    public boolean existsImage() {
        return getStoredFile().exists();
    }

    /** Loads the stored copy, at most maxSize pixels a side; true when there was one. */
    public boolean loadFromSD(int maxSize) {
        File stored = getStoredFile();
        if (!stored.exists())
            return false;
        loadImageIfExists(stored, maxSize);
        return bitmap != null;
    }

    /** Loads the stored copy at full size; true when there was one. */
    public boolean loadHighResFromSD() {
        return loadFromSD(Integer.MAX_VALUE);
    }

    public void loadImageIfExists(File file, int maxSize) {
        this.file = file;
        if (file.exists()) {
            Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (decoded != null)
                bitmap = DEFileManager.doResizeBitmap(decoded, maxSize);
        }
    }

    public void saveImage() {
        if (bitmap == null)
            return;
        File stored = getStoredFile();
        try (FileOutputStream out = new FileOutputStream(stored)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            file = stored;
        } catch (Exception e) {
            new DEBug("DEImage", "saveImage", e).doReportBug();
        }
    }

    /** Opens the image in a viewer, shared through the FileProvider of that authority. */
    public void showInImageViewer(Activity activity, String fileProviderAuthority) {
        if (file == null || !file.exists())
            saveImage();
        showInViewer(activity, fileProviderAuthority, file, "image/*");
    }

    static void showInViewer(Activity activity, String authority, File file, String mimeType) {
        try {
            Uri uri = FileProvider.getUriForFile(activity, authority, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            new DEBug("DEImage", "showInViewer", e).doReportBug();
        }
    }
}
