/*
 * Downloads an image with GET, decodes it into a Bitmap and stores it with a status in the
 * DEImage. This runs on the worker thread, before the main thread hears of the result. A good
 * image gives COMPLETED and an OK envelope. Any other outcome gives ERROR, including an exception,
 * which is rethrown for doExecute to wrap.
 */
package com.zalrato.common.services;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrato.common.file.DEImage;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/** Downloads an image into the DEImage it was given and marks its status. */
public class DEServiceCallerURLImageGet extends DEServiceCaller {

    private final DEImage image;
    private final String url;

    public DEServiceCallerURLImageGet(Activity activity, DEImage image, String url) {
        super(activity, null, null);
        this.image = image;
        this.url = url;
    }

    public DEImage getImage() {
        return image;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return null;
    }

    @Override
    protected byte[] buildRequestBody() {
        // A GET sends no body.
        return null;
    }

    @Override
    protected JSONObject doRequest(byte[] body) throws Exception {
        try {
            HttpURLConnection connection = openConnection(url, "GET");
            int code = connection.getResponseCode();
            if (code < 400) {
                byte[] content = readAll(connection.getInputStream(), connection.getContentLength());
                Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
                // decodeByteArray gives null when the bytes are not an image it can read.
                if (bitmap != null) {
                    image.setBitmapImage(bitmap);
                    image.setServiceStatus(DEServiceStatus.COMPLETED);
                    return new JSONObject().put("status", "OK").put("data", new JSONObject());
                }
            }
            image.setServiceStatus(DEServiceStatus.ERROR);
            // An undecodable answer with code 200 gives "Internal.Error.HTTP200", and the message
            // carries the URL.
            return DEServiceResponse.errorEnvelope("Internal.Error.HTTP" + code, url);
        } catch (Exception e) {
            // The status is set before rethrowing, so the image never stays in its previous state
            // after a failure.
            image.setServiceStatus(DEServiceStatus.ERROR);
            throw e;
        }
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
