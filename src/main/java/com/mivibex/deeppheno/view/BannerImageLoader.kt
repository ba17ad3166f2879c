/*
 * Loads each banner image with Glide into its view, center-cropped, showing a placeholder and then
 * a tenth-size thumbnail until the full-size image arrives.
 */
package com.mivibex.deeppheno.view

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.mivibex.taijijiaoxue.R
import com.youth.banner.loader.ImageLoader

class BannerImageLoader : ImageLoader() {
    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        imageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(context!!).load(path)
                .placeholder(R.drawable.loading_placeholder)
                .thumbnail(0.1f)
                .into(imageView!!)
    }
}
