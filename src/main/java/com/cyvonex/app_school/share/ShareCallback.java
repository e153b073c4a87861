package com.cyvonex.app_school.share;

public interface ShareCallback {

    /**
     * 分享开始的回调
     *
     * @param target {@link com.cyvonex.app_school.share.ShareTarget}
     */
    void onShareStart(ShareTarget target);

    /**
     * 分享错误的回调
     *
     * @param target    {@link com.cyvonex.app_school.share.ShareTarget}
     * @param errorCode 错误码
     * @param message   错误信息
     */
    void onShareError(ShareTarget target, int errorCode, String message);

    /**
     * 分享成功的回调
     *
     * @param target {@link com.cyvonex.app_school.share.ShareTarget}
     */
    void onShareSuccess(ShareTarget target);

    /**
     * 分享取消的回调
     *
     * @param target {@link com.cyvonex.app_school.share.ShareTarget}
     */
    void onShareCancel(ShareTarget target);
}
