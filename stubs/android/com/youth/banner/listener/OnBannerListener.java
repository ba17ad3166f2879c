// Stand-in for the banner library's click listener (1.4-style API).
package com.youth.banner.listener;

public interface OnBannerListener {
    /** 点击第 position 张图 */
    void OnBannerClick(int position);
}
