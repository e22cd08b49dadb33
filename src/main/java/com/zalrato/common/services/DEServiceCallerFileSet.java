/*
 * Uploads one file with PUT to the address the DEUploadFile carries. The body is the file's
 * content, read on the calling thread before the request starts. It is streamed in 8192-byte
 * chunks, and the file's own progress observer is told after each chunk. Only the HTTP status
 * decides between the OK and the ERROR envelope.
 */
package com.zalrato.common.services;

import android.app.Activity;

import com.zalrato.common.file.DEUploadFile;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/** Sends a file's bytes to the upload address the gateway gave for it. */
public class DEServiceCallerFileSet extends DEServiceCaller {

    private final DEUploadFile file;

    public DEServiceCallerFileSet(ServiceCallback callback, Activity activity, DEUploadFile file) {
        super(activity, null, null);
        this.file = file;
        setServiceCallback(callback);
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        // buildRequestBody is overridden, so these parameters are never used to build a body.
        return null;
    }

    @Override
    protected byte[] buildRequestBody() throws Exception {
        return file.readContent(activity);
    }

    @Override
    protected JSONObject doRequest(byte[] body) throws Exception {
        HttpURLConnection connection = openConnection(file.getUploadAddress(), "PUT");
        connection.setRequestProperty("Content-Type", file.getMimeType());
        connection.setDoOutput(true);
        // A fixed length lets the bytes stream out in chunks instead of being buffered first.
        connection.setFixedLengthStreamingMode(body.length);
        DEConnectionProgressObserver observer = file.getProgressObserver();
        try (OutputStream out = connection.getOutputStream()) {
            // For 20000 bytes, the chunks are 8192, 8192 and 3616, giving 40, 81 and 100. An empty
            // body writes nothing and never divides by zero.
            for (int sent = 0; sent < body.length; sent += 8192) {
                out.write(body, sent, Math.min(8192, body.length - sent));
                if (observer != null)
                    observer.onUploadProgress((int) (100L * Math.min(body.length, sent + 8192) / body.length));
            }
        }
        int code = connection.getResponseCode();
        // Sent again once the server has answered, so observers also get 100 for an empty file.
        if (observer != null)
            observer.onUploadProgress(100);
        if (code >= 400)
            return DEServiceResponse.errorEnvelope("Internal.Error.HTTP" + code, file.getUploadAddress());
        return new JSONObject().put("status", "OK").put("data", new JSONObject());
    }

    /**
     * Has nothing to unpack. The callback given to the constructor hears onServiceFinish.
     */
    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
