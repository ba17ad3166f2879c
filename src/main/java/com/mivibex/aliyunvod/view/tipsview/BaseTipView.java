/*
 * Base for the tip panels: a vertical, centred, padded column on translucent black, to which
 * subclasses append texts, buttons and other views in call order. Views added through addButton or
 * addAccentView are remembered. setTheme tints each of them with the colour at the theme's
 * ordinal: a ProgressBar through its indeterminate tint, anything else through its background
 * tint.
 */
package com.mivibex.aliyunvod.view.tipsview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivibex.aliyunvod.AliyunVodPlayerView;
import com.mivibex.aliyunvod.theme.ITheme;

import java.util.ArrayList;
import java.util.List;

/**
 * 提示View的基类：竖排的文字和按钮，主题色着在按钮和进度条上
 */
abstract class BaseTipView extends LinearLayout implements ITheme {

    /** 按 Theme 顺序：Blue, Green, Orange, Red */
    private static final int[] COLORS = {0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFF44336};
    /**
     * Only views added here are tinted, and only by the next setTheme call, so views added after a
     * theme is set keep their old look until it is set again.
     */
    private final List<View> mAccentViews = new ArrayList<>();

    BaseTipView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 12 dp in pixels; at density 2.0 this is 24 px on every side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(0x99000000);
    }

    TextView addText(String text) {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        addView(view);
        return view;
    }

    void addButton(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        addAccentView(button);
    }

    /** 加入要着主题色的View */
    void addAccentView(View view) {
        mAccentViews.add(view);
        addView(view);
    }

    @Override
    public void setTheme(AliyunVodPlayerView.Theme theme) {
        // Null leaves every tint as it is.
        if (theme == null) {
            return;
        }
        // The ordinal indexes COLORS directly, so a Theme constant past its four entries would
        // throw ArrayIndexOutOfBoundsException.
        ColorStateList color = ColorStateList.valueOf(COLORS[theme.ordinal()]);
        for (View view : mAccentViews) {
            if (view instanceof ProgressBar) {
                ((ProgressBar) view).setIndeterminateTintList(color);
            } else {
                view.setBackgroundTintList(color);
            }
        }
    }
}
