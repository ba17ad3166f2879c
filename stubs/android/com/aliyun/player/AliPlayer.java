// Stand-in for the Aliyun player SDK's player (a renderer): it takes the source and config and
// reports its states on the main looper, but fetches no stream and shows no frames.
package com.aliyun.player;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.VidAuth;
import com.aliyun.utils.VcPlayerLog;

public class AliPlayer implements IPlayer {

    private static final String TAG = AliPlayer.class.getSimpleName();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlayerConfig mConfig = new PlayerConfig();
    private VidAuth mSource;
    private boolean mAutoPlay;
    private int mState = idle;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnStateChangedListener mOnStateChangedListener;
    /** 准备完成：无流可拉，直接就绪 */
    private final Runnable mPrepareTask = () -> {
        setState(prepared);
        mHandler.post(() -> {
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        });
        if (mAutoPlay) {
            start();
        }
    };

    public void setConfig(PlayerConfig config) {
        mConfig = config;
    }

    public PlayerConfig getConfig() {
        return mConfig;
    }

    public void setDataSource(VidAuth source) {
        mSource = source;
        setState(initialized);
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void prepare() {
        mHandler.removeCallbacks(mPrepareTask);
        if (mSource == null || TextUtils.isEmpty(mSource.getVid()) || TextUtils.isEmpty(mSource.getPlayAuth())) {
            setState(error);
            ErrorInfo info = new ErrorInfo(ErrorCode.ERROR_INVALID_INPUT, "vid or playAuth is empty");
            mHandler.post(() -> {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(info);
                }
            });
            return;
        }
        VcPlayerLog.d(TAG, "prepare vid = " + mSource.getVid() + " quality = " + mSource.getQuality());
        // Prepared is reported one main-loop turn later, with nothing loaded. The SDK's player
        // first fetches the video's play info and stream from the VOD service, and only then
        // reports prepared or an error.
        mHandler.post(mPrepareTask);
    }

    public void start() {
        if (mState == prepared || mState == paused) {
            setState(started);
        }
    }

    public void pause() {
        if (mState == started) {
            setState(paused);
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mPrepareTask);
        if (mState != idle && mState != stopped) {
            setState(stopped);
        }
    }

    /**
     * 流的时长未知(按0计)，任何跳转都落在结尾：报告播放完成
     */
    public void seekTo(long position) {
        // The SDK's player moves to the given position and stays started or paused; it does not
        // report completion.
        if (mState == started || mState == paused) {
            setState(completion);
            mHandler.post(() -> {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion();
                }
            });
        }
    }

    /** 释放：丢掉未发出的回调和播放源 */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mSource = null;
        mState = idle;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    private void setState(int state) {
        mState = state;
        mHandler.post(() -> {
            if (mOnStateChangedListener != null) {
                mOnStateChangedListener.onStateChanged(state);
            }
        });
    }
}
