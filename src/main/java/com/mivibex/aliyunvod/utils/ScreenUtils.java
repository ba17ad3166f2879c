/*
 * Reads the current display width in pixels from the context's resources.
 */
package com.mivibex.aliyunvod.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class ScreenUtils {
    /**
     * 屏幕宽度(px)
     */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
