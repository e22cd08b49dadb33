/*
 * Fetches a URL with GET and saves the bytes in the target file. doRequest buffers the whole body
 * in memory, writes it to a ".part" file beside the target, then renames that file. The success
 * envelope carries empty data, and the file is reached through getDownloadedFile.
 */
package com.zalrato.common.services;

import android.app.Activity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Downloads a URL into a file. The file appears only once the download is whole, so callers
 * can test target.exists() to reuse it.
 */
public abstract class DEServiceCallerFileGet extends DEServiceCaller {

    private final String url;
    private final DEDownloadedFile downloadedFile;

    public DEServiceCallerFileGet(Activity activity, String url, File target) {
        super(activity, null, null);
        this.url = url;
        this.downloadedFile = new DEDownloadedFile(target);
    }

    public DEDownloadedFile getDownloadedFile() {
        return downloadedFile;
    }

    @Override
    protected byte[] buildRequestBody() throws Exception {
        // The parameters are built only so that a throw still stops doExecute. Their value is
        // dropped, and a GET sends no body.
        getInputServiceParameter();
        return null;
    }

    @Override
    protected JSONObject doRequest(byte[] body) throws Exception {
        HttpURLConnection connection = openConnection(url, "GET");
        int code = connection.getResponseCode();
        // No file is written on an HTTP error, and the message carries the URL.
        if (code >= 400)
            return DEServiceResponse.errorEnvelope("Internal.Error.HTTP" + code, url);
        // getContentLength gives -1 when the server sends no length, which limits progress to the
        // final 100.
        byte[] content = readAll(connection.getInputStream(), connection.getContentLength());
        File target = downloadedFile.getFile();
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("Cannot create " + parent);
        File part = new File(target.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(content);
        }
        // Only a complete file is renamed into place, so a failed write leaves at most the ".part"
        // file.
        if (!part.renameTo(target))
            throw new IOException("Cannot write " + target);
        return new JSONObject().put("status", "OK").put("data", new JSONObject());
    }
}
