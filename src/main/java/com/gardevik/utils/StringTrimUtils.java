/*
 * Cuts a string down to a budget in which each ASCII char costs 1 and every other char costs 2,
 * keeping only whole leading chars. trim returns an empty string for null, empty input or a budget
 * below 1. Otherwise getCharsLength walks the chars against the budget, using getSpecialCharLength
 * and isLetter to price each one.
 */
package com.gardevik.utils;

public class StringTrimUtils {
    /**
     * 字符串截取字符
     *
     * @param str
     * @param specialCharsLength 要截取的特殊字符长度,即汉字的长度，英文当作半个汉字，注意，必须是整数
     * @return String
     */
    public static String trim(String str, int specialCharsLength) {
        String result = "";
        char[] chars;
        if (null != str && !"".equals(str) && specialCharsLength >= 1) {
            chars = str.toCharArray();
            int charsLength = getCharsLength(chars, specialCharsLength);
            result = new String(chars, 0, charsLength);
        }
        return result;
    }

    /**
     * 获取截取字符串应有的长度
     *
     * @param chars
     * @param specialCharsLength
     * @return int
     */
    private static int getCharsLength(char[] chars, int specialCharsLength) {
        int tempLength = 0;
        int charsLength = 0;
        for (int i = 0; i < chars.length; i++) {
            int eachLength = getSpecialCharLength(chars[i]);
            // Stops before a char that would push the running total past the budget. For example,
            // "ab中" with budget 3: a brings the total to 1 and b to 2, then 2 > 3 - 2, so 中 is
            // dropped and 2 chars remain.
            if (tempLength > specialCharsLength - eachLength) {
                break;
            }
            tempLength += eachLength;
            charsLength++;
        }
        // 不在代理对中间截断
        if (charsLength > 0 && charsLength < chars.length && Character.isHighSurrogate(chars[charsLength - 1])) {
            charsLength--;
        }
        return charsLength;
    }

    /**
     * 取得特殊字符的长度，如字母为半个汉字，而汉字则为一个汉字
     *
     * @param mychar
     * @return int
     */
    private static int getSpecialCharLength(char mychar) {
        return isLetter(mychar) ? 1 : 2;
    }

    /**
     * 根据ASCII码判断字符是否为ASCII字符
     *
     * @param mychar
     * @return boolean
     */
    private static boolean isLetter(char mychar) {
        int k = 0x80;
        // Integer division by 0x80 gives 0 only for char codes 0 to 127.
        return mychar / k == 0;
    }
}
