/*
 * Mobile-network warning with continue and stop buttons, each calling the matching method of the
 * one listener. Taps are dropped while no listener is set.
 */
package com.mivibex.aliyunvod.view.tipsview;

import android.content.Context;

/**
 * 网络切换提示：继续播放 / 停止播放
 */
public class NetChangeView extends BaseTipView {

    private OnNetChangeClickListener mOnNetChangeClickListener;

    public NetChangeView(Context context) {
        super(context);
        addText("当前为移动网络，继续播放将消耗流量");
        // Added in this order, so continue sits above stop in the column, and both get the theme
        // tint.
        addButton("继续播放", v -> {
            if (mOnNetChangeClickListener != null) {
                mOnNetChangeClickListener.onContinuePlay();
            }
        });
        addButton("停止播放", v -> {
            if (mOnNetChangeClickListener != null) {
                mOnNetChangeClickListener.onStopPlay();
            }
        });
    }

    public void setOnNetChangeClickListener(OnNetChangeClickListener listener) {
        mOnNetChangeClickListener = listener;
    }

    public interface OnNetChangeClickListener {
        void onContinuePlay();

        void onStopPlay();
    }
}
