package com.zalrato.common.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceStatus;

import java.io.ByteArrayOutputStream;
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
    private boolean thumbnail;
    private boolean showHighResImage;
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

    /** The bitmap as a JPEG in Base64, the form the server takes a photo in. */
    public String getBase64Jpeg() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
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

    /** A thumbnail is stored apart from the full image of the same name. */
    public void setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isThumbnail() {
        return thumbnail;
    }

    /** Marks a download of the full image that should open the viewer once done. */
    public void setShowHighResImage(boolean showHighResImage) {
        this.showHighResImage = showHighResImage;
    }

    public boolean isShowHighResImage() {
        return showHighResImage;
    }

    /** The bitmap cut to a circle, or null when there is none. */
    public Bitmap getRoundedShapeBitmapImage() {
        if (bitmap == null)
            return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return rounded;
    }

    protected File getStoredFile() {
        return thumbnail ? getThumbnailFile() : new File(DEFileManager.getImagesFolder(), prefix + idMedia + suffix + ".jpg");
    }

    private File getThumbnailFile() {
        return new File(DEFileManager.getImagesFolder(), prefix + idMedia + suffix + "_thumb.jpg");
    }

    private File getCacheFile(Context context) {
        File folder = new File(context.getCacheDir(), "images");
        folder.mkdirs();
        return new File(folder, prefix + idMedia + suffix + ".jpg");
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
        save(getStoredFile());
    }

    public void saveImageThumbnail() {
        save(getThumbnailFile());
    }

    /** Keeps the image in the cache folder (contact pictures); loadFromCache reads it back. */
    public void saveImageCache(Context context) {
        save(getCacheFile(context));
    }

    public boolean loadFromCache(Context context) {
        loadImageIfExists(getCacheFile(context), 200);
        return bitmap != null;
    }

    private void save(File stored) {
        if (bitmap == null)
            return;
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
