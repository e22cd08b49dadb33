package com.zalrato.common.util;

import android.content.Context;
import android.media.MediaRecorder;

import com.zalrato.common.bug.DEBug;

import java.io.File;

/**
 * Records a voice clip (AAC in an m4a file) into the app's "audio" folder, which the
 * FileProvider shares. Recording status: 1 = requested, 2 = recording, 3 = canceled.
 */
public class DEAudioRecorder {

    private final Context context;
    private volatile int recordingStatus;
    private MediaRecorder mediaRecorder;
    private String currentRecordingFilePath = "";

    public DEAudioRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setRecordingStatus(int recordingStatus) {
        this.recordingStatus = recordingStatus;
    }

    public int getRecordingStatus() {
        return recordingStatus;
    }

    /** Starts a new clip, each in a file of its own. */
    public synchronized void startRecording(Context context) {
        try {
            File folder = new File(this.context.getFilesDir(), "audio");
            folder.mkdirs();
            currentRecordingFilePath = new File(folder, "audio" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(currentRecordingFilePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            new DEBug("DEAudioRecorder", "startRecording", e).doReportBug();
            mediaRecorder = null;
        }
    }

    public synchronized void stopRecording() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
            }
        } catch (Exception e) {
            // a clip stopped right after its start has no data; endRecording drops it
            new DEBug("DEAudioRecorder", "stopRecording", e).doReportBug();
        }
        mediaRecorder = null;
    }

    public String getCurrentRecordingFilePath() {
        return currentRecordingFilePath;
    }
}
