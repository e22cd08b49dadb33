/*
 * A horizontal row with a play icon, a progress bar and an elapsed time. A MediaPlayer plays one
 * clip at a time. play prepares and starts it, or stops it if one is already loaded. A Runnable on
 * the main thread updates the bar and the time every 200 ms until stop clears the player. stop
 * also runs when the clip ends or fails to load.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrato.common.bug.DEBug;

import java.util.Locale;

/**
 * The player of an audio message: a play/stop icon, the progress and the time. play starts the
 * clip; calling it again while it plays stops it. The row handles clicks on the whole player.
 */
public class DEAudioPlayer extends LinearLayout {

    private final ImageView icon;
    private final ProgressBar progress;
    private final TextView time;
    /**
     * Bound to the main looper because the ticker touches views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever nothing is loaded. isPlaying and the ticker depend on that.
     */
    private MediaPlayer mediaPlayer;

    public DEAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_media_play);
        addView(icon);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(progress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        time = new TextView(context);
        time.setText("0:00");
        addView(time);
    }

    public boolean isPlaying() {
        return mediaPlayer != null;
    }

    public void play(Context context, Uri uri) {
        if (mediaPlayer != null) {
            stop();
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, uri);
            // prepare blocks until the source is ready, here on the calling thread.
            mediaPlayer.prepare();
            // At the end of the clip, stop releases the player and resets the icon and bar.
            mediaPlayer.setOnCompletionListener(mp -> stop());
            // The bar counts milliseconds. The floor of 1 keeps the maximum positive when the
            // duration is not known.
            progress.setMax(Math.max(1, mediaPlayer.getDuration()));
            mediaPlayer.start();
            icon.setImageResource(android.R.drawable.ic_media_pause);
            handler.post(ticker);
        } catch (Exception e) {
            new DEBug("DEAudioPlayer", "play", e).doReportBug();
            // Releases a player that was created before the failure, so the next play starts
            // fresh.
            stop();
        }
    }

    private void stop() {
        // The ticker is removed before the player is cleared, so no pending tick reads a released
        // player.
        handler.removeCallbacks(ticker);
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        icon.setImageResource(android.R.drawable.ic_media_play);
        progress.setProgress(0);
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null)
                return;
            int position = mediaPlayer.getCurrentPosition();
            progress.setProgress(position);
            // For example, 75500 ms gives 1 minute and 75 % 60 = 15 seconds, shown as "1:15".
            time.setText(String.format(Locale.US, "%d:%02d", position / 60000, position / 1000 % 60));
            // Schedules itself again, so ticks go on until stop removes it or the player is null.
            handler.postDelayed(this, 200);
        }
    };
}
