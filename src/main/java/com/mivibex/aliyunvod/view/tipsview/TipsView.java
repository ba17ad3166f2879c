/*
 * Overlays the player with centered tips for network change, playback errors, replay, buffering
 * progress and network loading, creating each child on its first show and afterwards only toggling
 * its visibility. Clicks inside the children reach one OnTipClickListener through the three
 * adapter listeners held here, and each of these ignores the click when no listener is set. The
 * latest coded error is kept so that a retry can choose between refreshing STS credentials and
 * retrying playback. A theme set here is stored and pushed to existing children and to any added
 * later.
 */
package com.mivibex.aliyunvod.view.tipsview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.utils.VcPlayerLog;
import com.mivibex.aliyunvod.AliyunVodPlayerView;
import com.mivibex.aliyunvod.theme.ITheme;

/**
 * Tips界面，包括网络切换、没网络、播放错误等tips的View
 */
public class TipsView extends RelativeLayout implements ITheme {

    private static final String TAG = TipsView.class.getSimpleName();
    /**
     * Each tip child stays null until its show method first runs, and is then kept and reused;
     * every hide method checks for null, so hiding a tip that was never shown does nothing.
     */
    private ErrorView mErrorView = null;
    private ReplayView mReplayView = null;
    private LoadingView mNetLoadingView = null;
    private NetChangeView mNetChangeView = null;
    private LoadingView mBufferLoadingView = null;
    /**
     * Last theme passed to setTheme, null until then; addSubView hands it to children created
     * afterwards, which the loop in setTheme would otherwise miss.
     */
    private AliyunVodPlayerView.Theme mCurrentTheme;

    /**
     * The forwarding listeners below read this field on each click, so replacing or clearing it
     * takes effect for the next click.
     */
    public void setOnTipClickListener(OnTipClickListener mOnTipClickListener) {
        this.mOnTipClickListener = mOnTipClickListener;
    }

    /**
     * 提示View的点击监听
     */
    private OnTipClickListener mOnTipClickListener = null;
    /**
     * 网络变化提示的点击监听
     */
    private NetChangeView.OnNetChangeClickListener onNetChangeClickListener
            = new NetChangeView.OnNetChangeClickListener() {
        @Override
        public void onContinuePlay() {
            if (mOnTipClickListener != null) {
                mOnTipClickListener.onContinuePlay();
            }
        }

        @Override
        public void onStopPlay() {
            if (mOnTipClickListener != null) {
                mOnTipClickListener.onStopPlay();
            }
        }
    };
    /**
     * 重试播放的监听
     */
    private ErrorView.OnRetryClickListener onRetryClickListener
            = new ErrorView.OnRetryClickListener() {
        @Override
        public void onRetryClick() {
            // The branch reads mErrorCode as last set by showErrorTipView;
            // showErrorTipViewWithoutCode leaves it unchanged, so after a code-less error the
            // retry follows the previous coded error, or the default 0 if none was shown.
            if (mOnTipClickListener != null) {
                // sts 类型的鉴权方式，过期sts 比较特别
                if (mErrorCode == ErrorCode.ERROR_SERVER_POP_UNKNOWN.getValue()) {
                    mOnTipClickListener.onRefreshSts();
                } else {
                    mOnTipClickListener.onRetryPlay();
                }
            }
        }
    };
    /**
     * 重新播放的监听
     */
    private ReplayView.OnReplayClickListener onReplayClickListener
            = new ReplayView.OnReplayClickListener() {
        @Override
        public void onReplay() {
            if (mOnTipClickListener != null) {
                mOnTipClickListener.onReplay();
            }
        }
    };
    /**
     * Code from the most recent showErrorTipView call, 0 before any.
     */
    private int mErrorCode;

    public TipsView(Context context) {
        super(context);
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 显示网络变更提示
     */
    public void showNetChangeTipView() {
        if (mNetChangeView == null) {
            mNetChangeView = new NetChangeView(getContext());
            mNetChangeView.setOnNetChangeClickListener(onNetChangeClickListener);
            addSubView(mNetChangeView);
        }
        // The network change tip is held back while the error tip is visible, and showErrorTipView
        // hides it, so an error takes precedence over a network change prompt.
        if (mErrorView == null || mErrorView.getVisibility() != VISIBLE) {
            mNetChangeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示错误提示
     *
     * @param errorCode 错误代码
     * @param errorMsg  错误提示
     * @param errorType 错误分类
     */
    public void showErrorTipView(int errorCode, String errorMsg, String errorType) {
        if (mErrorView == null) {
            mErrorView = new ErrorView(getContext());
            mErrorView.setOnRetryClickListener(onRetryClickListener);
            addSubView(mErrorView);
        }
        // 展示错误状态下，网络切换状态隐藏
        hideNetChangeTipView();
        // Stored before the view is updated so that a retry click, which reads mErrorCode, matches
        // the error now on screen.
        mErrorCode = errorCode;
        mErrorView.updateTips(errorCode, errorMsg, errorType);
        mErrorView.setVisibility(View.VISIBLE);
        Log.d(TAG, " errorCode = " + mErrorCode);
    }

    /**
     * 展示错误提示
     *
     * @param msg 字符串
     */
    public void showErrorTipViewWithoutCode(String msg) {
        if (mErrorView == null) {
            mErrorView = new ErrorView(getContext());
            mErrorView.setOnRetryClickListener(onRetryClickListener);
            addSubView(mErrorView);
        }
        // The message replaces an earlier error's text. mErrorCode is left as it was.
        mErrorView.updateTipsWithoutCode(msg);
        if (mErrorView.getVisibility() != VISIBLE) {
            mErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示重新观看View
     */
    public void showReplayTipView() {
        if (mReplayView == null) {
            mReplayView = new ReplayView(getContext());
            mReplayView.setOnReplayClickListener(onReplayClickListener);
            addSubView(mReplayView);
        }
        if (mReplayView.getVisibility() != View.VISIBLE) {
            mReplayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示缓冲loading的tipsView
     */
    public void showBufferLoadingTipView() {
        if (mBufferLoadingView == null) {
            mBufferLoadingView = new LoadingView(getContext());
            addSubView(mBufferLoadingView);
        }
        if (mBufferLoadingView.getVisibility() != VISIBLE) {
            mBufferLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls showBufferLoadingTipView first so the buffering view exists and is visible; a percent
     * update alone is enough to bring the tip up.
     */
    public void updateLoadingPercent(int loadingPercent) {
        showBufferLoadingTipView();
        mBufferLoadingView.updateLoadingPercent(loadingPercent);
    }

    /**
     * 显示网络利用加载的tipsView
     */
    public void showNetLoadingTipView() {
        if (mNetLoadingView == null) {
            mNetLoadingView = new LoadingView(getContext());
            // Configured with setOnlyLoading once at creation; the buffering view skips this call
            // and receives percents through updateLoadingPercent.
            mNetLoadingView.setOnlyLoading();
            addSubView(mNetLoadingView);
        }
        if (mNetLoadingView.getVisibility() != VISIBLE) {
            mNetLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void addSubView(View view) {
        // Every tip is wrapped to its content and centered, so tips shown together overlap in the
        // middle of this layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(view, params);
        // The stored theme is applied here because setTheme only reaches children present when it
        // runs; a view added before any theme is set receives null.
        if (view instanceof ITheme) {
            ((ITheme) view).setTheme(mCurrentTheme);
        }
    }

        /**
     * 隐藏所有的tips界面
     */
    public void hideAll() {
        // Hides all five tips; each hide method does nothing for a tip that was never created or
        // is not visible.
        hideNetChangeTipView();
        hideErrorTipView();
        hideReplayTipView();
        hideBufferLoadingTipView();
        hideNetLoadingTipView();
    }

    /**
     * 隐藏缓冲loading的tipsView
     */
    public void hideBufferLoadingTipView() {
        if (mBufferLoadingView != null) {
            if (mBufferLoadingView.getVisibility() == VISIBLE) {
                // The percent is reset to 0 before hiding so the next buffering tip does not start
                // from the old value; this happens only when the view was visible.
                mBufferLoadingView.updateLoadingPercent(0);
                mBufferLoadingView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * 隐藏网络loading的tipsView
     */
    public void hideNetLoadingTipView() {
        if (mNetLoadingView != null) {
            if (mNetLoadingView.getVisibility() == VISIBLE) {
                mNetLoadingView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * 隐藏 replay 提示view
     */
    public void hideReplayTipView() {
        if (mReplayView != null) {
            if (mReplayView.getVisibility() == VISIBLE) {
                mReplayView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * 隐藏 网络变更 提示view
     */
    public void hideNetChangeTipView() {
        if (mNetChangeView != null) {
            if (mNetChangeView.getVisibility() == VISIBLE) {
                mNetChangeView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * 隐藏 错误提示 view
     */
    public void hideErrorTipView() {
        if (mErrorView != null) {
            if (mErrorView.getVisibility() == VISIBLE) {
                mErrorView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * True only when the error view exists and is visible, the same test that makes
     * showNetChangeTipView hold back the network change tip.
     */
    public boolean isErrorShow() {
        return mErrorView != null && mErrorView.getVisibility() == VISIBLE;
    }

    /**
     * 隐藏 网络异常 view
     */
    public void hideNetErrorTipView() {
        VcPlayerLog.d(TAG, " hideNetErrorTipView errorCode = " + mErrorCode);
    }

    @Override
    public void setTheme(AliyunVodPlayerView.Theme theme) {
        mCurrentTheme = theme;
        // Only children implementing ITheme are updated; the theme is also kept in mCurrentTheme
        // for tips created later.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof ITheme) {
                ((ITheme) childAt).setTheme(theme);
            }
        }
    }

    /**
     * Callbacks by source: onContinuePlay and onStopPlay come from the network change tip,
     * onRetryPlay or onRefreshSts from the error tip's retry depending on mErrorCode, and onReplay
     * from the replay tip.
     */
    public interface OnTipClickListener {
        /**
         * 继续播放
         */
        void onContinuePlay();

        /**
         * 停止播放
         */
        void onStopPlay();

        /**
         * 重试播放
         */
        void onRetryPlay();

        /**
         * 刷新sts
         */
        void onRefreshSts();

        /**
         * 重新观看
         */
        void onReplay();
    }


}
