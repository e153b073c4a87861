/*
 * Returns a random UUID as a 36-character hyphenated string.
 */
package com.cyvonex.app_school.ad;

import java.util.UUID;

public class UuidUtils {
    public static String randomUuid() {
        UUID uuid = UUID.randomUUID();  // 生成随机的UUID
        return uuid.toString();
    }
}
