/*
 * An EditText that only passes the three standard view constructors through, so it works both from
 * code and from layouts.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The app's EditText. */
public class DEEditText extends EditText {

    public DEEditText(Context context) {
        super(context);
    }

    public DEEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
