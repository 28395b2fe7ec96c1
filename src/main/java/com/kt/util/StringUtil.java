package com.kt.util;

/**
 * 文字列のユーティリティ
 */
public class StringUtil {

	/**
	 * 空文字チェック
	 * 
	 * @param value
	 * @return nullか""ならtrue
	 */
	public static boolean isEmpty(String value) {
		// Only null and a zero-length string count as empty; whitespace text does not.
		return value == null || value.length() == 0;
	}

	/**
	 * nullを""に置き換える
	 * 
	 * @param value
	 * @return nullなら""、それ以外はそのまま
	 */
	public static String emptyToZeroString(String value) {
		return value == null ? "" : value;
	}

}
