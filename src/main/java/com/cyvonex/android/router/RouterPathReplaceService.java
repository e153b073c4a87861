/*
 * Rewrites each Uri ARouter builds a route from. The Uri is first returned to its public form with
 * extractAuthority. It is then rewritten by the custom UriReplacer if one is set, or else by
 * RouterManager's replace map. Any rewritten result is normalized back to the group_domain form.
 * String paths pass through unchanged.
 */
package com.cyvonex.android.router;

import android.content.Context;
import android.net.Uri;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.service.PathReplaceService;

/**
 * 参考ARouter的
 * PathReplaceService的实现
 * 目标是将外部链接统一转换成vipkid://xxx/xxx/的格式
 *
 */
@Route(path = "/service/pathReplace")
public class RouterPathReplaceService implements PathReplaceService {

    @Override
    public String forString(String path) {
        return path;
    }

    @Override
    public Uri forUri(Uri u) {
        if (u == null)
            return u;

        if (RouterManager.getInstance().replacer != null) {
            Uri authorityUri = RouterManager.extractAuthority(u);
            Uri resultUri = RouterManager.getInstance().replacer.replace(authorityUri);
            RouterManager.getInstance().logInfo("Use custom replace strategy ![" + u.toString() + "]==>[" + resultUri.toString() + "]");
            return RouterManager.normalizeUri(resultUri);
        } else {
            // applyReplaceMap gives null only for a null Uri or an empty map. A map miss returns
            // its input, which is then normalized and returned as well.
            Uri replaceUri = RouterManager.getInstance().applyReplaceMap(RouterManager.extractAuthority(u));
            if (replaceUri == null) {
                RouterManager.getInstance().logInfo("No replace strategy ![" + u.toString() + "]");
            } else {
                RouterManager.getInstance().logInfo("Use mapconfig replace strategy ![" + u.toString() + "]==>[" + replaceUri.toString() + "]");
                return RouterManager.normalizeUri(replaceUri);
            }
        }

        return u;
    }

    @Override
    public void init(Context context) {

    }
}
