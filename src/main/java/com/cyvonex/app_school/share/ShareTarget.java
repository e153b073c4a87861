/*
 * The four platforms a share can go to, as reported to ShareCallback.
 */
package com.cyvonex.app_school.share;

/**
 * 分享的平台
 */
public enum ShareTarget {
    WECHAT, WECHAT_TIMELINE, QQ, QQ_ZONE
}
