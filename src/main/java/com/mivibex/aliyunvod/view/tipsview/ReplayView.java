/*
 * Playback-finished panel with a single theme-tinted replay button that forwards taps to the
 * listener, when one is set.
 */
package com.mivibex.aliyunvod.view.tipsview;

import android.content.Context;

/**
 * 播放完成提示：重播按钮
 */
public class ReplayView extends BaseTipView {

    private OnReplayClickListener mOnReplayClickListener;

    public ReplayView(Context context) {
        super(context);
        addButton("重播", v -> {
            if (mOnReplayClickListener != null) {
                mOnReplayClickListener.onReplay();
            }
        });
    }

    public void setOnReplayClickListener(OnReplayClickListener listener) {
        mOnReplayClickListener = listener;
    }

    public interface OnReplayClickListener {
        void onReplay();
    }
}
