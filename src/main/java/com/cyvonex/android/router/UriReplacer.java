/*
 * Custom rewrite hook that RouterPathReplaceService prefers over the replace map.
 */
package com.cyvonex.android.router;

import android.net.Uri;

public interface UriReplacer {
    Uri replace(Uri u);
}
