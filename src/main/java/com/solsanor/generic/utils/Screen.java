package com.solsanor.generic.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Sizes of the system bars, in pixels.
 */
public class Screen {

    /**
     * 0 when the system has no status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The part of the real display the app cannot use: x is a navigation bar at the side (landscape),
     * y a navigation bar at the bottom. 0 where there is none.
     */
    public static Point getNavBarHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point appSize = new Point();
        display.getSize(appSize);
        Point realSize = new Point();
        display.getRealSize(realSize);
        return new Point(realSize.x - appSize.x, realSize.y - appSize.y);
    }
}
