/*
 * Sends one call to the school's gateway and passes its JSON answer to a subclass. doExecute
 * builds the body on the calling thread and queues doRequest on a shared thread pool. runOnUi
 * brings the answer back to the main thread, where finish wraps it in a DEServiceResponse.
 * Subclasses override buildRequestBody and doRequest to move files or images instead. Network and
 * parse failures become the same ERROR envelope a gateway error has, so handlers need only one
 * path.
 */
package com.zalrato.common.services;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every call to the school's gateway. doExecute builds the parameters, runs the request
 * off the main thread and reports on it: onServiceStart, onServiceFinished, then the callback's
 * onServiceFinish. The callback is the one set, else the Activity when it implements it.
 */
public abstract class DEServiceCaller {

    /**
     * onServiceStart is posted before the request is queued. onServiceCancel comes only after a
     * socket timeout. onServiceFinish comes after onServiceFinished, even when onServiceFinished
     * throws.
     */
    public interface ServiceCallback {
        void onServiceStart(DEServiceCaller caller);
        void onServiceCancel(DEServiceCaller caller);
        void onServiceFinish(DEServiceCaller caller);
    }

    /**
     * Used for timeouts and for every other IOException, so a handler cannot tell them apart by
     * this code.
     */
    public static final String ERROR_NO_INTERNET = "Internal.Error.NoInternet";
    /**
     * Milliseconds, applied separately to the connect and the read of each connection.
     */
    static final int TIMEOUT = 30000;
    /**
     * A cached pool reuses an idle thread or starts a new one, so several callers can run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Activity activity;
    protected String serviceAddress;
    protected String serviceClassName;
    protected String serviceMethodName;
    protected JSONObject serviceParameters = new JSONObject();

    private String registerCode;
    private ServiceCallback serviceCallback;
    private DEServiceResponse serviceResponse;
    private DEConnectionProgressObserver progressObserver;
    private Object tag;
    /**
     * Volatile because doExecute sets it on the calling thread while the main thread clears it,
     * and isExecuting may read it from either.
     */
    private volatile boolean executing;

    public DEServiceCaller(Activity activity, String serviceClassName, String serviceMethodName) {
        this.activity = activity;
        this.serviceClassName = serviceClassName;
        this.serviceMethodName = serviceMethodName;
    }

    protected String getServiceAddress() {
        // A non-empty serviceAddress overrides the default, which appends services/gateway.php to
        // the base and so needs the base's trailing "/".
        if (serviceAddress != null && !serviceAddress.isEmpty())
            return serviceAddress;
        return DEConnectionManager.getBaseGatewayAddress() + "services/gateway.php";
    }

    /** The call's parameters: by default the register code alone. */
    public JSONObject getInputServiceParameter() throws Exception {
        // The register code appears here and also at the request's top level in buildRequestBody.
        return new JSONObject().put("registerCode", getRegisterCode());
    }

    public abstract void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception;

    public void doExecute() {
        executing = true;
        final ServiceCallback callback = getCallback();
        final byte[] body;
        try {
            // When building the body fails, the error is reported and finish runs at once on the
            // calling thread. onServiceStart is never called in that case.
            body = buildRequestBody();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "doExecute", e).doReportBug();
            finish(DEServiceResponse.errorEnvelope("Internal.Error", e.toString()));
            return;
        }
        // Called from the main thread, runOnUi runs onServiceStart right here, before the request
        // is queued.
        runOnUi(() -> {
            if (callback != null) callback.onServiceStart(this);
        });
        executor.execute(() -> {
            JSONObject json;
            try {
                json = doRequest(body);
            } catch (SocketTimeoutException e) {
                // On this path serviceResponse is set from the worker thread and onServiceFinished
                // is skipped. The callback hears onServiceCancel, not onServiceFinish.
                serviceResponse = new DEServiceResponse(DEServiceResponse.errorEnvelope(ERROR_NO_INTERNET, e.toString()));
                runOnUi(() -> {
                    executing = false;
                    if (callback != null) callback.onServiceCancel(this);
                });
                return;
            } catch (IOException e) {
                json = DEServiceResponse.errorEnvelope(ERROR_NO_INTERNET, e.toString());
            } catch (Exception e) {
                json = DEServiceResponse.errorEnvelope("Internal.Error", e.toString());
            }
            // Copied into a final local so the lambda can capture it.
            final JSONObject result = json;
            runOnUi(() -> finish(result));
        });
    }

    private void finish(JSONObject json) {
        serviceResponse = new DEServiceResponse(json);
        try {
            // An exception from the subclass is reported but still lets executing clear and the
            // callback run.
            onServiceFinished(serviceResponse, json);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceFinished", e).doReportBug();
        }
        executing = false;
        // Looked up again rather than reusing doExecute's copy, so a callback set during the call
        // is the one told.
        ServiceCallback callback = getCallback();
        if (callback != null) callback.onServiceFinish(this);
    }

    /** The JSON call; file transfers override it. */
    protected byte[] buildRequestBody() throws Exception {
        JSONObject parameters = getInputServiceParameter();
        JSONObject request = new JSONObject();
        request.put("className", serviceClassName);
        request.put("methodName", serviceMethodName);
        request.put("registerCode", getRegisterCode());
        // A null parameter object is sent as {}, so the gateway always gets a "parameters" object.
        request.put("parameters", parameters != null ? parameters : new JSONObject());
        return request.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Runs off the main thread and answers the response envelope. */
    protected JSONObject doRequest(byte[] body) throws Exception {
        HttpURLConnection connection = openConnection(getServiceAddress(), "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The cookie must be set before getOutputStream, which opens the connection.
        DEConnectionManager.addSessionCookie(activity, connection);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        // Runs before the body is read, so a token the answer sets is stored even when the body is
        // not JSON.
        DEConnectionManager.keepSessionCookie(activity, connection);
        // For codes of 400 and up the error stream is read, and it may be null, which gives an
        // empty text.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // A length of -1 skips the running percentages, so the observer hears only the final 100.
        String text = in == null ? "" : new String(readAll(in, -1), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // A body that is not JSON becomes an error with the raw text as message. For example,
            // an HTML page with code 502 gives "Internal.Error.HTTP502".
            return DEServiceResponse.errorEnvelope("Internal.Error.HTTP" + code, text);
        }
    }

    protected static HttpURLConnection openConnection(String address, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /** Reads the stream, telling the progress observer when the length is known. */
    protected byte[] readAll(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try (InputStream input = in) {
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // Percentages are sent only for a known positive length. For example, 8192 bytes
                // of 20000 gives 40.
                if (progressObserver != null && length > 0)
                    progressObserver.onDownloadProgress((int) (100L * out.size() / length));
            }
        }
        // Sent even when the length was unknown, so an observer always ends at 100.
        if (progressObserver != null)
            progressObserver.onDownloadProgress(100);
        return out.toByteArray();
    }

    protected static void runOnUi(Runnable runnable) {
        // Already on the main thread, the runnable runs at once; otherwise it waits in the main
        // queue.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    private ServiceCallback getCallback() {
        if (serviceCallback != null)
            return serviceCallback;
        return activity instanceof ServiceCallback ? (ServiceCallback) activity : null;
    }

    public DEServiceResponse getServiceResponse() {
        return serviceResponse;
    }

    public boolean isExecuting() {
        return executing;
    }

    public void setServiceCallback(ServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setProgressObserver(DEConnectionProgressObserver progressObserver) {
        this.progressObserver = progressObserver;
    }

    protected DEConnectionProgressObserver getProgressObserver() {
        return progressObserver;
    }

    public void setRegisterCode(String registerCode) {
        this.registerCode = registerCode;
    }

    public String getRegisterCode() {
        // Without its own code, the call reads the one stored in the user's preferences.
        if (registerCode == null)
            return DEUserPreferences.getRegisterCode(activity);
        return registerCode;
    }
}
