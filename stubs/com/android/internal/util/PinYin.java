/*
 * Small replacement for the app's com.android.internal.util.PinYin (not part of any served
 * library): the pinyin of a name, through pinyin4j, for the *PinYin columns the lists sort and
 * group by. Each Chinese character becomes its (first) reading in lower case without tone, ü as
 * "v", joined without spaces; any other character is kept as it is. "张三 A1" gives "zhangsan A1".
 */
package com.android.internal.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYin {

	public static String getPinYin(String input) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		StringBuilder output = new StringBuilder();
		for (char c : input.toCharArray()) {
			String[] readings;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// Lower case, no tone and "v" are a valid combination.
				throw new IllegalStateException(e);
			}
			if (readings != null && readings.length > 0) {
				output.append(readings[0]);
			} else {
				output.append(c);
			}
		}
		return output.toString();
	}
}
