package com.cyvonex.android.router;

import android.net.Uri;

public interface UriCallback {
    /**
     * 自定义降级处理
     *
     * @param u 降级的目标Uri
     */
    void handleUri(Uri u);
}
