/*
 * Router front end over ARouter. A link is kept in a normalized form, where a dotless host is
 * moved into the path under the fixed host group_domain. normalizeUri and extractAuthority convert
 * between the two forms. The path-replace and degrade services read the replace map, degrade map
 * and the two hooks held here. init calls ARouter.init before touching getInstance, so when init
 * is the first caller, the lazily built singleton captures an initialised ARouter.
 */
package com.cyvonex.android.router;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import java.util.HashMap;

public class RouterManager {
    private ARouter arouter;
    /**
     * Package-private so the degrade and path-replace services can read them; when set, each one
     * takes the place of the map-based strategy.
     */
    UriCallback degradeCallback;
    UriReplacer replacer;
    /**
     * Scheme given to links that lack one; init replaces it only with a non-empty value.
     */
    private String scheme = "cyvonex";
    private Postcard defaultDegrade;
    private HashMap<String, String> degradeMap;
    private HashMap<String, String> replaceMap;

    public static void init(Application app, String scheme) {
        ARouter.init(app);
        if (!TextUtils.isEmpty(scheme))
            getInstance().scheme = scheme;
    }

    /**
     * Only switches logging on; passing false leaves earlier settings as they are.
     */
    public static void setDebugMode(boolean debug) {
        if (debug) {
            ARouter.openLog();
            ARouter.openDebug();
            ARouter.printStackTrace();
        }
    }

    /**
     * 根据映射配置生产替换Uri
     * @return 替换映射为空时返回null，映射中没有对应记录时返回原Uri
     */
    Uri applyReplaceMap(Uri u) {
        Uri path = null;
        if (u != null) {
            if (replaceMap != null && !replaceMap.isEmpty()) {
                path = u;
                String url = u.getScheme() + "://" + u.getAuthority() + u.getPath();
                String replace = replaceMap.get(url);
                if (!com.alibaba.android.arouter.utils.TextUtils.isEmpty(replace)) {
                    path = Uri.parse(replace);
                    path = normalizeUri(path);
                }
            }
        }
        return path;
    }

    /**
     * 根据降级映射配置生成降级的postcard，没有匹配的记录时使用默认降级
     */
    Postcard applyDegradeMap(Uri u) {
        Postcard postcard;
        if (u == null) {
            postcard = getDefaultDegrade();
        } else if (degradeMap != null && !degradeMap.isEmpty()) {
            // Uses the same key form as the replace map. An empty or missing entry, a null Uri or
            // an empty map all give the default degrade, which may itself be null.
            String url = u.getScheme() + "://" + u.getAuthority() + u.getPath();
            String degrade = degradeMap.get(url);
            if (TextUtils.isEmpty(degrade))
                postcard = getDefaultDegrade();
            else
                postcard = buildPostcard(degrade);
        } else {
            postcard = getDefaultDegrade();
        }
        return postcard;
    }

    Postcard getDefaultDegrade() {
        return defaultDegrade;
    }


    public void setDegradeCallback(UriCallback c) {
        this.degradeCallback = c;
    }

    /*补全scheme、host、path后生成postcard*/
    public Postcard buildPostcard(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            Uri rawUri = Uri.parse(url);
            if (rawUri == null) {
                return arouter.build(url);
            } else {//Build target uri
                Uri.Builder uriBuilder = rawUri.buildUpon();

                //Not set please set schema
                if (TextUtils.isEmpty(rawUri.getScheme())) {
                    uriBuilder.scheme(scheme);
                }

                //Host not set, use group_domain
                if (TextUtils.isEmpty(rawUri.getHost())) {
                    uriBuilder.authority("group_domain");
                }

                if (TextUtils.isEmpty(rawUri.getPath())) {
                    uriBuilder.path("/");
                }

                return buildPostcardFromUri(uriBuilder.build());
            }
        }
    }

    public Postcard buildPostcardFromUri(Uri u) {
        Uri.Builder uriBuilder = u.buildUpon();

        //Not set please set schema
        if (TextUtils.isEmpty(u.getScheme())) {
            uriBuilder.scheme(scheme);
        }

        //Host not set, use group_domain
        if (TextUtils.isEmpty(u.getHost())) {
            uriBuilder.authority("group_domain");
        }

        if (TextUtils.isEmpty(u.getPath())) {
            uriBuilder.path("/");
        }

        return arouter.build(normalizeUri(uriBuilder.build()));
    }

    /**
     * 泛化Uri
     *
     * 具体规则为：cyvonex://xxx/yyy==>cyvonex://group_domain/xxx/yyy
     *     host包含"."或者已经是group_domain时保持不变
     *     host为空时以group_domain作为host
     *
     * @param u 输入的uri
     * @return 泛化后的Uri，输入为null时返回null
     *
     */
    public static Uri normalizeUri(Uri u) {
        if (u != null) {
            String hosts = u.getHost();

            if (TextUtils.isEmpty(hosts)) {
                u = u.buildUpon().authority("group_domain").build();
            } else if (!hosts.contains(".") && !hosts.equals("group_domain")){
                u = u.buildUpon().path(hosts + u.getPath()).authority("group_domain").build();
            }

            return u;
        }else
            return u;
    }

    /**
     * 提取出传入的泛化Uri的域名
     *
     * @param u 泛化的Uri（非标准Uri，特殊协议组合，用于路由处理）
     * @return host为group_domain时，将path的第一段作为host返回；其他情况返回原Uri
     */
    public static Uri extractAuthority(Uri u) {
        if (u != null) {
            String hosts = u.getHost();
            // Only a dotless host can be group_domain; any other Uri, including one with a real
            // domain, is returned unchanged.
            if (!TextUtils.isEmpty(hosts) && !hosts.contains(".")) {
                if (TextUtils.equals(hosts, "group_domain")) {
                    String path = u.getPath();
                    if (TextUtils.isEmpty(path))
                        return u;

                    // Assumes the path starts with "/". For /video/play the first segment, video,
                    // becomes the host and /play the path; /video alone gives host video and an
                    // empty path.
                    path = path.substring(1, path.length());
                    int slash = path.indexOf("/");
                    String domain;
                    String p;
                    if (slash < 0) {
                        domain = path;
                        p = "";
                    } else {
                        domain = path.substring(0, slash);
                        p = path.substring(slash);
                    }

                    u = u.buildUpon().authority(domain).path(p).build();
                    return u;
                }

            }
        }
        return u;
    }

    void logInfo(String content) {
        ARouter.logger.info(ARouter.logger.getDefaultTag(), content);
    }

    void logWarning(String content) {
        ARouter.logger.warning(ARouter.logger.getDefaultTag(), content);
    }

    private RouterManager() {
        arouter = ARouter.getInstance();
    }

    private static class InstanceHolder {
        public static final RouterManager instance = new RouterManager();
    }

    public static RouterManager getInstance() {
        return InstanceHolder.instance;
    }

}
