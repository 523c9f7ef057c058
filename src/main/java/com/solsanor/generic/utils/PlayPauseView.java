package com.solsanor.generic.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The play/pause view type the media controller declares; inflated from layouts.
 */
public class PlayPauseView extends View {

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
