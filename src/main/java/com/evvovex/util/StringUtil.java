/*
 * Helpers for blank checks, fen-to-yuan formatting, and string storage in one private
 * SharedPreferences file.
 */
package com.evvovex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;

public class StringUtil {

	private static final String STORAGE_NAME = "com_evvovex_storage";

	/**
	 * 为空: null, 或其文本为空白
	 */
	public static boolean isNull(Object value) {
		// Works on any object's toString, so a value whose text is "  " counts as empty.
		return value == null || value.toString().trim().length() == 0;
	}

	/**
	 * 金额以分为单位, 转为保留两位小数的元: 10050 为 "100.50"
	 */
	public static String getDoubleValue(Long value) {
		// Treats the value as an unscaled amount with two decimals: 5 gives "0.05" and -150 gives
		// "-1.50". A null value throws when it is unboxed.
		return BigDecimal.valueOf(value, 2).toPlainString();
	}

	/**
	 * 本地存储, 进程结束后仍保留
	 */
	public static void setLocalStorage(Context context, String key, String value) {
		// commit writes synchronously before returning, so a read right after sees the value.
		getStorage(context).edit().putString(key, value).commit();
	}

	public static String getLocalStorage(Context context, String key) {
		// An absent key answers null.
		return getStorage(context).getString(key, null);
	}

	private static SharedPreferences getStorage(Context context) {
		return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
	}
}
