// Stand-in for the Aliyun player SDK's player configuration.
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    /** 最大缓冲时长(ms) */
    public int mMaxBufferDuration = 50000;
}
