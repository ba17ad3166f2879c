/*
 * Error tip panel with a message text above a retry button. Taps go to the listener given to
 * setOnRetryClickListener and are dropped while none is set.
 */
package com.mivibex.aliyunvod.view.tipsview;

import android.content.Context;
import android.widget.TextView;

/**
 * 播放出错提示：错误信息和重试按钮
 */
public class ErrorView extends BaseTipView {

    private final TextView mMsgView;
    private OnRetryClickListener mOnRetryClickListener;

    public ErrorView(Context context) {
        super(context);
        // Starts empty; one of the two update methods fills it.
        mMsgView = addText(null);
        addButton("重试", v -> {
            if (mOnRetryClickListener != null) {
                mOnRetryClickListener.onRetryClick();
            }
        });
    }

    public void updateTips(int errorCode, String errorMsg, String errorType) {
        // Message, then code and type on a second line, for example "msg\n错误码: 1 (NAME)".
        mMsgView.setText(errorMsg + "\n错误码: " + errorCode + " (" + errorType + ")");
    }

    public void updateTipsWithoutCode(String errorMsg) {
        mMsgView.setText(errorMsg);
    }

    public void setOnRetryClickListener(OnRetryClickListener listener) {
        mOnRetryClickListener = listener;
    }

    public interface OnRetryClickListener {
        void onRetryClick();
    }
}
