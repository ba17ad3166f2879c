/*
 * Error categories: none, no network, server response failure, or request failure.
 */
package com.mivibex.aliyunvod.view.tipsview;

public enum ErrorInfo {

    Normal,

    // 未联网
    UnConnectInternet,
    // 请求服务错误
    ServerResponseError,
    // 请求出错
    ServerRequestError;
}
