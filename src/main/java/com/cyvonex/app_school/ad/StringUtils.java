/*
 * Null-aware string helpers, including a numeric comparison of dotted version strings.
 */
package com.cyvonex.app_school.ad;

public class StringUtils {

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * 比较2个字符串的版本号
     * @return -1:表示v1 < v2, 1:表示v1 > v2, 0:表示相等
     */
    public static int compareVersion(String v1, String v2){
        // The same reference, including both being null, is equal; a single null ranks lower than
        // any version.
        if (v1 == v2){
            return 0;
        }
        if(v1 == null){
            return -1;
        }
        if(v2 == null){
            return 1;
        }
        String[] vs1 = v1.split("\\.");
        String[] vs2 = v2.split("\\.");
        // The shorter version is padded with zero segments, so "1.2" equals "1.2.0", and segments
        // compare as numbers, so "1.10" is greater than "1.9"; a non-numeric segment throws
        // NumberFormatException.
        int size = Math.max(vs1.length, vs2.length);
        int x, y;
        for (int i = 0; i < size; i++){
            x = i < vs1.length? Integer.parseInt(vs1[i]) : 0;
            y = i < vs2.length? Integer.parseInt(vs2[i]) : 0;
            if( x < y){
                return -1;
            }
            if( x > y){
                return 1;
            }
        }
        return 0;
    }
}
