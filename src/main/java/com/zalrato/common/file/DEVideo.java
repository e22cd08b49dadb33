package com.zalrato.common.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** A video: a picked Uri or a downloaded file, named after its idMedia. */
public class DEVideo extends DEImage {

    private Uri uri;
    private String absolutePath;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getFileName() {
        return "video" + getIdMedia() + ".mp4";
    }

    /** A picked video opens from its Uri; a downloaded one through the FileProvider. */
    public void showInVideoViewer(Activity activity, String fileProviderAuthority) {
        if (uri != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return;
        }
        showInViewer(activity, fileProviderAuthority, new File(absolutePath), "video/*");
    }
}
