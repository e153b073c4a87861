/*
 * Holds the static redirect map and default fallback path read by DegradeStrategy; both start
 * null.
 */
package com.cyvonex.app_school.router.degrade;

import java.util.Map;

public class DegradeConfig {

    /**
     * RoutePath --> FallbackPath
     */
    public static Map<String, String> redirectMap;
    /**
     * default degrade page
     */
    public static String fallbackPath;

}
