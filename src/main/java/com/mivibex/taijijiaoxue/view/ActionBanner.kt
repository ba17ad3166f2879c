/*
 * Sets up the home-page image carousel entirely in the constructor: it gives the Banner an image
 * loader, two asset image URIs and two titles, then style, indicator position, a zoom-out
 * transition, an empty click handler and the delay. It calls start() last, after every setting is
 * applied. The two helper lists are kept at the same length, two entries each.
 */
package com.mivibex.taijijiaoxue.view

import com.mivibex.deeppheno.view.BannerImageLoader
import com.youth.banner.Banner
import com.youth.banner.Transformer
import com.youth.banner.listener.OnBannerListener

/**
 * 首页轮播
 */
class ActionBanner(var banner: Banner) {

    init {

        //设置图片加载器
        banner.setImageLoader(BannerImageLoader())
        //设置图片地址
        banner.setImages(getBannerImages())
        banner.setBannerTitles(getBannerTitles())

        banner.setBannerStyle(4)
        banner.setIndicatorGravity(7)
        banner.setBannerAnimation(Transformer.ZoomOut)
        banner.setOnBannerListener(object : OnBannerListener {
            override fun OnBannerClick(position: Int) {
            }
        })
        // The delay is in milliseconds, so each slide shows for 8 seconds.
        banner.setDelayTime(8000)

        //banner设置方法全部调用完毕时最后调用
        banner.start()
    }

    /**
     * 获取轮播的图片地址array
     */
    private fun getBannerImages(): List<String> {
        val images = ArrayList<String>(3)
        images.add("file:///android_asset/pic/banner1.jpg")
        images.add("file:///android_asset/pic/banner2.jpg")
        return images
    }

    /**
     * 获取轮播底部标题数据
     */
    private fun getBannerTitles(): List<String> {
        val titles = ArrayList<String>(3)
        titles.add("两仪四象寓天风")
        titles.add("太极陈氏演神衷")
        return titles
    }

}
