/*
 * An ImageView that tints its picture with translucent white while pressed and removes the tint
 * when released.
 */
package com.valroro.war;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HImageView extends ImageView {
    private static final int HIGHLIGHT = Color.argb(96, 255, 255, 255);

    public HImageView(Context context) {
        super(context);
    }

    public HImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // SRC_ATOP tints only where the image has pixels, so transparent areas stay clear;
            // clearing on release also removes any other colour filter.
            setColorFilter(HIGHLIGHT, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
