// Stand-in for the banner library's Banner view (1.4-style API): one reused ImageView with a
// bottom title, auto-playing on the main looper.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's Banner, which pages through a ViewPager that the user can swipe and which
 * pauses auto-play while it is touched, this view changes image only on its timer, and a touch
 * counts only as a click on the current position.
 */
public class Banner extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ImageView mImage;
    private final TextView mTitle;
    private ImageLoader mImageLoader;
    private List<?> mImages = Collections.emptyList();
    private List<String> mTitles = Collections.emptyList();
    // 指示器样式和位置：保存，不绘制指示器
    private int mBannerStyle;
    private int mIndicatorGravity;
    private Transformer mAnimation;
    private OnBannerListener mListener;
    private int mDelayTime = 2000;
    private int mPosition;
    private boolean mAutoPlaying;
    /** 翻到下一张，并排下一次 */
    private final Runnable mNextTask = new Runnable() {
        @Override
        public void run() {
            show((mPosition + 1) % mImages.size());
            mHandler.postDelayed(this, mDelayTime);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImage = new ImageView(context);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setBackgroundColor(0x66000000);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        mTitle.setPadding(padding, padding / 2, padding, padding / 2);
        mTitle.setVisibility(GONE);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(v -> {
            if (mListener != null && !mImages.isEmpty()) {
                mListener.OnBannerClick(mPosition);
            }
        });
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public void setImages(List<?> images) {
        mImages = images;
    }

    public void setBannerTitles(List<String> titles) {
        mTitles = titles;
    }

    public void setBannerStyle(int bannerStyle) {
        mBannerStyle = bannerStyle;
    }

    public void setIndicatorGravity(int gravity) {
        mIndicatorGravity = gravity;
    }

    public void setBannerAnimation(Transformer transformer) {
        mAnimation = transformer;
    }

    public void setOnBannerListener(OnBannerListener listener) {
        mListener = listener;
    }

    public void setDelayTime(int delayTime) {
        mDelayTime = delayTime;
    }

    /** 设置完成后调用：显示第一张并开始轮播 */
    public void start() {
        if (!mImages.isEmpty()) {
            show(0);
        }
        startAutoPlay();
    }

    public void startAutoPlay() {
        // 已在轮播时不重排，免得反复调用推迟翻页
        if (!mAutoPlaying && mImages.size() > 1) {
            mAutoPlaying = true;
            mHandler.postDelayed(mNextTask, mDelayTime);
        }
    }

    public void stopAutoPlay() {
        mAutoPlaying = false;
        mHandler.removeCallbacks(mNextTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoPlay();
    }

    private void show(int position) {
        mPosition = position;
        if (mImageLoader != null) {
            mImageLoader.displayImage(getContext(), mImages.get(position), mImage);
        }
        boolean hasTitle = position < mTitles.size();
        mTitle.setText(hasTitle ? mTitles.get(position) : null);
        mTitle.setVisibility(hasTitle ? VISIBLE : GONE);
        if (mAnimation != null) {
            mAnimation.enter(mImage);
        }
    }
}
