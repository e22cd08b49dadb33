/*
 * A FrameLayout that stacks a cropped ImageView under a centered progress spinner. The frame
 * starts with the placeholder and the spinner hidden. setImage either shows a downloaded bitmap or
 * shows the spinner while keeping the old picture. setReady hides the spinner without changing the
 * picture. A tap anywhere on the frame goes to the callback as onImageRequestNew.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrato.common.file.DEImage;
import com.zalrato.parents.R;

/**
 * A photo that the user may replace: a tap asks for a new one. While the photo is still being
 * downloaded it shows a progress mark, until setReady or the image itself arrives.
 */
public class DEImageComponentNEW extends FrameLayout {

    public interface ImageCallback {
        void onImageRequestOriginal();
        void onImageRequestNew();
        void onImageRequestReload();
    }

    private final ImageView imageView;
    private final ProgressBar progress;
    private ImageCallback callback;
    private boolean hasCamera;

    public DEImageComponentNEW(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Shown until setImage receives an image with a bitmap.
        imageView.setImageResource(R.drawable.ic_photo_placeholder);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        // Nothing happens on a tap until a callback is set.
        setOnClickListener(v -> {
            if (callback != null)
                callback.onImageRequestNew();
        });
    }

    public void setImageCallback(ImageCallback callback) {
        this.callback = callback;
    }

    public void setTintColor(int color) {
        // The tint multiplies the picture's colors. setImage clears it, so it lasts only on the
        // placeholder.
        imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    public void setHasCamera(boolean hasCamera) {
        this.hasCamera = hasCamera;
    }

    public void setImageOval(boolean oval) {
        setClipToOutline(oval);
        setOutlineProvider(oval ? new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is computed from the view's current size, so the oval follows later
                // resizes.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        } : ViewOutlineProvider.BACKGROUND);
    }

    /** Shows the image; one without its bitmap yet is still downloading. */
    public void setImage(DEImage image) {
        if (image != null && image.hasBitmap()) {
            imageView.clearColorFilter();
            imageView.setImageBitmap(image.getBitmapImage());
            progress.setVisibility(GONE);
        } else {
            // A null image or one without a bitmap keeps the current picture and shows the
            // spinner.
            progress.setVisibility(VISIBLE);
        }
    }

    public void setReady() {
        // Hides the spinner even when no bitmap arrived, so the placeholder or previous picture
        // stays.
        progress.setVisibility(GONE);
    }
}
