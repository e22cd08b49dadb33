package com.zalrato.common.services;

/** Progress of a transfer in percent, 100 when done; may be called off the main thread. */
public interface DEConnectionProgressObserver {
    void onDownloadProgress(int percent);
    void onUploadProgress(int percent);
}
