/*
 * Loading tip panel: a theme-tinted spinner above a text that updateLoadingPercent rewrites.
 */
package com.mivibex.aliyunvod.view.tipsview;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载提示：转圈和加载百分比
 */
public class LoadingView extends BaseTipView {

    private final TextView mPercentView;

    public LoadingView(Context context) {
        super(context);
        addAccentView(new ProgressBar(context));
        mPercentView = addText("正在加载");
    }

    public void updateLoadingPercent(int percent) {
        // A percent of 42 shows "正在加载 42%".
        mPercentView.setText("正在加载 " + percent + "%");
    }

    /**
     * 只转圈，不显示百分比
     */
    public void setOnlyLoading() {
        // GONE also frees its space, and no method here shows it again.
        mPercentView.setVisibility(GONE);
    }
}
