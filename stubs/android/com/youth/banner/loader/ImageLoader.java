// Stand-in for the banner library's image loader base (1.4-style API).
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    /** 把 path 指向的图片显示到 imageView */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
