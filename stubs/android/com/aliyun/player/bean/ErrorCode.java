// Stand-in for the Aliyun player SDK's error codes.
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_UNKNOWN(1),
    // 播放源缺 vid 或 playAuth
    ERROR_INVALID_INPUT(2),
    ERROR_SERVER_POP_UNKNOWN(3),
    // 播放凭证过期
    ERROR_AUTH_EXPIRED(4);

    private final int mValue;

    ErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
