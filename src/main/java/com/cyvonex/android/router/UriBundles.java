/*
 * Copies a Bundle's entries onto a Uri as query parameters.
 */
package com.cyvonex.android.router;

import android.net.Uri;
import android.os.Bundle;

public class UriBundles {
    /**
     *
     * @return 合并的新Uri，如果bundle或Uri为null则返回原Uri
     */
    public static Uri appendBundle(Bundle bundle, Uri u) {
        if (bundle != null && u != null) {
            Uri.Builder builder = u.buildUpon();
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                if (obj != null) {
                    builder.appendQueryParameter(key, obj.toString());
                }
            }
            u = builder.build();
        }
        return u;
    }
}
