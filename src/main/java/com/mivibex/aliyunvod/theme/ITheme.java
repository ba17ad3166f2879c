package com.mivibex.aliyunvod.theme;

import com.mivibex.aliyunvod.AliyunVodPlayerView;

/**
 * 可换主题的View
 */
public interface ITheme {
    /**
     * @param theme 主题，可为 null(保持默认样式)
     */
    void setTheme(AliyunVodPlayerView.Theme theme);
}
