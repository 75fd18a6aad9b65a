/*
 * Only null and "" count as empty, so whitespace does not; passwords need 6–16 ASCII letters or
 * digits.
 */
package com.obdelin.istory.util;

public class StringUtil {
	public static boolean isEmpty(Object o) {
		return o == null || "".equals(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 6-16位英文或数字
	 */
	public static boolean checkPassword(String s) {
		return s != null && s.matches("[A-Za-z0-9]{6,16}");
	}
}
