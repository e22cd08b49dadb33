/*
 * Subclasses TextView only to offer the three standard view constructors, each passing its
 * arguments straight to TextView.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's TextView. */
public class DETextView extends TextView {

    public DETextView(Context context) {
        super(context);
    }

    public DETextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DETextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
