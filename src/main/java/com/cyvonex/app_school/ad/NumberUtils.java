/*
 * Tests whether a string consists only of ASCII digits; the {0,} quantifier makes "" count as
 * numeric, and a null argument is caught and yields false.
 */
package com.cyvonex.app_school.ad;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumberUtils {
   public static boolean isNumeric(String str){
      boolean result = false;
      try {
         Pattern pattern = Pattern.compile("^[0-9]{0,}$");
         Matcher isNum = pattern.matcher(str);//模式匹配
         result = isNum.matches();
      }catch (Exception e){}
      return result;
   }
}
