/*
 * A Button that only passes the three standard view constructors through, so it works both from
 * code and from layouts.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The app's Button. */
public class DEButton extends Button {

    public DEButton(Context context) {
        super(context);
    }

    public DEButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
