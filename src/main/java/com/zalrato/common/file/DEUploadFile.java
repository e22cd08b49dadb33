/*
 * Describes one upload: its content comes from either a content Uri or a local File, with a MIME
 * type. The upload address, server path and progress observer are set separately after
 * construction. readContent reads the whole content into a byte array, taking it from the File
 * when there is one and otherwise through the ContentResolver.
 */
package com.zalrato.common.file;

import android.content.Context;
import android.net.Uri;

import com.zalrato.common.services.DEConnectionProgressObserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** A file to upload: its content (a Uri or a File), type, upload address and server path. */
public class DEUploadFile {

    /**
     * Each constructor sets exactly one of uri and file, and the other stays null.
     */
    private Uri uri;
    private File file;
    private final String mimeType;
    private String uploadAddress;
    /**
     * "" until setFilePath is called.
     */
    private String filePath = "";
    private DEConnectionProgressObserver progressObserver;

    public DEUploadFile(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public DEUploadFile(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUploadAddress() {
        return uploadAddress;
    }

    public void setUploadAddress(String uploadAddress) {
        this.uploadAddress = uploadAddress;
    }

    public DEConnectionProgressObserver getProgressObserver() {
        return progressObserver;
    }

    public void setProgressObserver(DEConnectionProgressObserver progressObserver) {
        this.progressObserver = progressObserver;
    }

    public byte[] readContent(Context context) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The File takes precedence; only without one does the Uri go through the ContentResolver,
        // which is why the Context is needed.
        try (InputStream in = file != null ? new FileInputStream(file) : context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null, and this is turned into an IOException naming the
            // Uri.
            if (in == null)
                throw new IOException("Cannot read " + uri);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
        // The whole content is held in memory, so its size is bounded by the heap.
        return out.toByteArray();
    }
}
