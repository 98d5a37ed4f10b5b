/*
 * Null-safe blank check for strings, and a parser that turns a dotted version string into one
 * integer.
 */
package com.norlavex.manager.utils;

public class AGMStringUtil {

	/**
	 * 判断字符串是否为空
	 * @param str 字符串
	 * @return null、空串或只有空白字符时为true
	 */
	public static boolean isStringBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 版本号转为整数，每段占两位，例："1.2.3" -> 10203，"5" -> 5
	 * @param version 版本号
	 * @return 版本整数，空串或格式错误时为0
	 */
	public static int makeVersionInteger(String version) {
		if (isStringBlank(version)) {
			return 0;
		}
		int result = 0;
		try {
			for (String part : version.trim().split("\\.")) {
				// Each part moves the total two decimal places: "1.2.3" gives 1, then 102, then
				// 10203. An empty or non-numeric part throws, and the method then returns 0.
				result = result * 100 + Integer.parseInt(part.trim());
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return result;
	}
}
