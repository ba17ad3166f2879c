/*
 * Wraps an AliPlayer in a black layout with a full-size TipsView on top, so the player's progress
 * shows as loading, error and replay tips whose buttons lead back into the player. A new source
 * and any retry, replay or refresh tap go through play(). play() clears the tips, shows loading,
 * stops the player and prepares the stored VidAuth again. Player callbacks keep the cached state,
 * hide loading once prepared, and pass completion and errors on to the page's listeners. pause and
 * onResume remember whether this view stopped a running playback, and vertical drags become a
 * 0–255 brightness reported to a listener.
 */
package com.mivibex.aliyunvod;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.VidAuth;
import com.mivibex.aliyunvod.theme.ITheme;
import com.mivibex.aliyunvod.view.tipsview.TipsView;

import java.io.File;

/**
 * 点播播放器View：驱动播放器，显示加载、出错、重播提示；上下滑动调节亮度
 */
public class AliyunVodPlayerView extends RelativeLayout implements ITheme {

    private final AliPlayer mPlayer = new AliPlayer();
    private final TipsView mTipsView;
    private VidAuth mAuthInfo;
    /**
     * Last state reported by the player's state listener; isPlaying compares it with
     * IPlayer.started.
     */
    private int mPlayerState = IPlayer.idle;
    /** 由本View暂停的播放，onResume 时恢复 */
    private boolean mPausedByView;
    /** 亮度 0~255 */
    private int mScreenBrightness;
    /**
     * Touch-down Y and brightness; each move is measured from these rather than from the previous
     * move, so truncation does not pile up.
     */
    private float mDownY;
    private int mDownBrightness;
    private IPlayer.OnCompletionListener mOnCompletionListener;
    private IPlayer.OnErrorListener mOnErrorListener;
    private OnAuthExpiredErrorListener mOnAuthExpiredErrorListener;
    private OnScreenBrightnessListener mOnScreenBrightnessListener;

    public AliyunVodPlayerView(Context context) {
        this(context, null);
    }

    public AliyunVodPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AliyunVodPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        mTipsView = new TipsView(context);
        // Retry, refresh and replay all restart the current source through play(); continue and
        // stop only hide the network tip and drive the player directly.
        mTipsView.setOnTipClickListener(new TipsView.OnTipClickListener() {
            @Override
            public void onContinuePlay() {
                mTipsView.hideNetChangeTipView();
                mPlayer.start();
            }

            @Override
            public void onStopPlay() {
                mTipsView.hideNetChangeTipView();
                mPlayer.stop();
            }

            @Override
            public void onRetryPlay() {
                play();
            }

            @Override
            public void onRefreshSts() {
                // 本View用 VidAuth，没有 STS 可刷新，按重试处理
                play();
            }

            @Override
            public void onReplay() {
                play();
            }
        });
        addView(mTipsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mPlayer.setOnStateChangedListener(newState -> mPlayerState = newState);
        mPlayer.setOnPreparedListener(mTipsView::hideNetLoadingTipView);
        mPlayer.setOnCompletionListener(() -> {
            mTipsView.showReplayTipView();
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }
        });
        // Loading is hidden for every error; an expired credential then returns early, so it gets
        // neither the error tip nor mOnErrorListener.
        mPlayer.setOnErrorListener(errorInfo -> {
            mTipsView.hideNetLoadingTipView();
            ErrorCode code = errorInfo.getCode();
            if (code == ErrorCode.ERROR_AUTH_EXPIRED) {
                // 凭证过期交给页面重新取，不显示错误提示
                if (mOnAuthExpiredErrorListener != null) {
                    mOnAuthExpiredErrorListener.onAuthExpiredError();
                }
                return;
            }
            // The tip gets the numeric code, the player's message and the enum constant's name as
            // the error type.
            mTipsView.showErrorTipView(code.getValue(), errorInfo.getMsg(), code.name());
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(errorInfo);
            }
        });
    }

    public PlayerConfig getPlayerConfig() {
        return mPlayer.getConfig();
    }

    public void setPlayerConfig(PlayerConfig config) {
        mPlayer.setConfig(config);
    }

    /**
     * 边播边存。播放器不拉流，没有可存的数据，只备好缓存目录
     */
    public void setPlayingCache(boolean enable, String saveDir, int maxDuration, int maxSize) {
        if (enable) {
            new File(saveDir).mkdirs();
        }
    }

    @Override
    public void setTheme(Theme theme) {
        mTipsView.setTheme(theme);
    }

    public void setAutoPlay(boolean autoPlay) {
        mPlayer.setAutoPlay(autoPlay);
    }

    /**
     * 播放新的视频源
     */
    public void setAuthInfo(VidAuth authInfo) {
        mAuthInfo = authInfo;
        play();
    }

    public boolean isPlaying() {
        return mPlayerState == IPlayer.started;
    }

    public void pause() {
        // Marked only when actually playing, so onResume will not start a playback that was
        // already paused, preparing or finished.
        if (isPlaying()) {
            mPausedByView = true;
        }
        mPlayer.pause();
    }

    public void onResume() {
        // The flag is cleared before starting, so a second onResume with no pause in between does
        // nothing.
        if (mPausedByView) {
            mPausedByView = false;
            mPlayer.start();
        }
    }

    public void onStop() {
        pause();
    }

    public void onDestroy() {
        mPlayer.stop();
        mPlayer.release();
    }

    /**
     * @param brightness 当前亮度 0~255，滑动从这里开始
     */
    public void setScreenBrightness(int brightness) {
        mScreenBrightness = brightness;
    }

    public void setOnScreenBrightness(OnScreenBrightnessListener listener) {
        mOnScreenBrightnessListener = listener;
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnAuthExpiredErrorListener(OnAuthExpiredErrorListener listener) {
        mOnAuthExpiredErrorListener = listener;
    }

    /**
     * 上下滑动调亮度：滑过整个View高度变化 255
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDownBrightness = mScreenBrightness;
                // Consuming ACTION_DOWN is what lets this view receive the MOVE events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Relative to the down point: on a 1000 px tall view, starting at brightness 100
                // and y 800, a move to y 600 adds (800 − 600) × 255 / 1000 = 51, giving 151;
                // moving down lowers it.
                int brightness = mDownBrightness + (int) ((mDownY - event.getY()) * 255 / getHeight());
                brightness = Math.max(0, Math.min(255, brightness));
                // The listener hears only real changes, so moves past either end stay silent once
                // clamped to 0 or 255.
                if (brightness != mScreenBrightness) {
                    mScreenBrightness = brightness;
                    if (mOnScreenBrightnessListener != null) {
                        mOnScreenBrightnessListener.onScreenBrightness(brightness);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * 从头播放当前视频源
     */
    private void play() {
        // Cleared so a pause taken on the old source cannot make onResume start the new one.
        mPausedByView = false;
        mTipsView.hideAll();
        mTipsView.showNetLoadingTipView();
        // Stopping first tears down whatever was loaded, so one call serves a new source, a retry
        // after an error and a replay after completion.
        mPlayer.stop();
        mPlayer.setDataSource(mAuthInfo);
        mPlayer.prepare();
    }

    /**
     * Constant order matters: BaseTipView picks its colour by ordinal, so each constant needs an
     * entry there in the same position.
     */
    public enum Theme {
        Blue, Green, Orange, Red
    }

    public interface OnAuthExpiredErrorListener {
        void onAuthExpiredError();
    }

    public interface OnScreenBrightnessListener {
        void onScreenBrightness(int brightness);
    }
}
