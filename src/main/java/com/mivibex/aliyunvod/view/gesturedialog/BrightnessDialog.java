/*
 * Reads the window's brightness override as 0–255, falling back to the system setting, or 128 if
 * unset, when the window has none.
 */
package com.mivibex.aliyunvod.view.gesturedialog;

import android.app.Activity;
import android.provider.Settings;

/**
 * 亮度工具
 */
public class BrightnessDialog {
    /**
     * 窗口亮度(0~255)；窗口未设亮度时取系统亮度
     */
    public static int getActivityBrightness(Activity activity) {
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        if (brightness < 0) {
            return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        }
        // The window stores 0.0–1.0, so 0.5 becomes 127 after truncation.
        return (int) (brightness * 255);
    }
}
