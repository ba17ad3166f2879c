// Stand-in for the banner library's page transformers (1.4-style API): a simple enter animation.
package com.youth.banner;

import android.view.View;

public class Transformer {
    /** 新页由小到大淡入 */
    public static final Transformer ZoomOut = new Transformer(0.85f);

    private final float mScale;

    private Transformer(float scale) {
        mScale = scale;
    }

    /** 新页面入场 */
    void enter(View page) {
        page.setAlpha(0.3f);
        page.setScaleX(mScale);
        page.setScaleY(mScale);
        page.animate().alpha(1).scaleX(1).scaleY(1).setDuration(300);
    }
}
