package com.zalrato.common.file;

import android.app.Activity;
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

    public void showInVideoViewer(Activity activity, String fileProviderAuthority) {
        showInViewer(activity, fileProviderAuthority, new File(absolutePath), "video/*");
    }
}
