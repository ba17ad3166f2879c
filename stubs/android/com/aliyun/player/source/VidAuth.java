// Stand-in for the Aliyun player SDK's vid + play-auth source.
package com.aliyun.player.source;

public class VidAuth {

    private String mVid;
    private String mPlayAuth;
    private String mQuality;
    private boolean mForceQuality;

    public void setVid(String vid) {
        mVid = vid;
    }

    public String getVid() {
        return mVid;
    }

    public void setPlayAuth(String playAuth) {
        mPlayAuth = playAuth;
    }

    public String getPlayAuth() {
        return mPlayAuth;
    }

    /** 清晰度，forceQuality 为 true 时不自动换档 */
    public void setQuality(String quality, boolean forceQuality) {
        mQuality = quality;
        mForceQuality = forceQuality;
    }

    public String getQuality() {
        return mQuality;
    }

    public boolean isForceQuality() {
        return mForceQuality;
    }
}
