/*
 * Launches system pickers for pictures or any media and turns the returned Uri into a callback for
 * the subclass. doPickImage and doPickImageAndVideoSimple each start a chooser under their own
 * request code. onActivityResult later routes the result by that code and by the MIME type that
 * getMimeType works out: it decodes a bitmap for images and wraps the Uri for videos. The
 * cameraUri field is shared between doPickImage and onActivityResult, so the fallback to it only
 * holds after doPickImage has run in the same instance. Failures during that routing are reported
 * and shown as a generic error dialog.
 */
package com.zalrato.common.views;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.parents.R;

import java.io.File;
import java.io.InputStream;

/**
 * A screen that lets the user pick a photo (gallery or camera) or any media. What was picked
 * comes back as onPickedImage, onPickedVideo or onPickedFile.
 */
public abstract class DEImagePickActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which picker answered; a result with any other code
     * is ignored there.
     */
    private static final int REQUEST_PICK_IMAGE = 1001;
    private static final int REQUEST_PICK_MEDIA = 1002;
    /**
     * Where the camera is asked to write its photo; set by doPickImage and read back when a result
     * carries no data Uri.
     */
    private Uri cameraUri;

    protected abstract void onPickedImage(DEImage image);

    protected abstract void onPickedVideo(DEVideo video);

    /**
     * Called for picks that are neither images nor videos, and only from the general picker; does
     * nothing unless a subclass overrides it.
     */
    protected void onPickedFile(Uri uri) {
    }

    /**
     * Shows the up arrow once the support action bar exists; the null check covers themes without
     * an action bar.
     */
    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Picks a photo from the gallery or takes one with the camera, which writes it through the FileProvider. */
    public void doPickImage(String authority) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, getString(R.string.choose_option));
        // The camera output is fixed to camera.jpg in the cache directory, so each camera pick
        // overwrites the previous photo; the authority must name a FileProvider whose paths cover
        // the cache directory, or getUriForFile throws.
        cameraUri = FileProvider.getUriForFile(this, authority, new File(getCacheDir(), "camera.jpg"));
        // The write grant lets the camera app write its photo into the content Uri it is given.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The camera is offered as an extra entry next to the gallery targets in the same chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        startActivityForResult(chooser, REQUEST_PICK_IMAGE);
    }

    /** Picks a photo, a video or any other file. */
    public void doPickImageAndVideoSimple(String authority) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, getString(R.string.choose_option)), REQUEST_PICK_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result for another request code stops here, before cameraUri is
        // read.
        if (resultCode != RESULT_OK || (requestCode != REQUEST_PICK_IMAGE && requestCode != REQUEST_PICK_MEDIA))
            return;
        try {
            // the camera answers without data: its photo is at cameraUri
            Uri uri = data != null && data.getData() != null ? data.getData() : cameraUri;
            String mimeType = getMimeType(uri);
            // Everything from doPickImage is decoded as an image whatever its MIME type; from the
            // general picker, an image/ prefix chooses the same path. Example: image/png comes
            // here, video/mp4 goes to the video branch, application/pdf to onPickedFile.
            if (requestCode == REQUEST_PICK_IMAGE || mimeType.startsWith("image/")) {
                // The stream is closed by try-with-resources once the bitmap has been decoded.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    DEImage image = new DEImage(BitmapFactory.decodeStream(in));
                    image.setChanged(true);
                    onPickedImage(image);
                }
            } else if (mimeType.startsWith("video/")) {
                DEVideo video = new DEVideo();
                video.setUri(uri);
                onPickedVideo(video);
            } else {
                onPickedFile(uri);
            }
        } catch (Exception e) {
            // Any failure on the way, such as a Uri that cannot be opened, is reported through
            // DEBug and then shown as the generic error dialog.
            new DEBug(getClass().getSimpleName(), "onActivityResult", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Resolves a MIME type in three steps: the ContentResolver's answer, then a guess from the
     * extension in the Uri string, then application/octet-stream, so the result is never null.
     * Example: a Uri the resolver has no type for that ends in .jpg gives image/jpeg.
     */
    public String getMimeType(Uri uri) {
        String mimeType = getContentResolver().getType(uri);
        if (mimeType == null)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /** The name the file is shown under, or the last segment of its Uri. */
    public String getFileName(Uri uri) {
        // Queries only the DISPLAY_NAME column; a null cursor, an empty one or a failing query
        // leaves the method to return the Uri's last path segment.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            // falls back to the Uri's own name
        }
        return uri.getLastPathSegment();
    }
}
