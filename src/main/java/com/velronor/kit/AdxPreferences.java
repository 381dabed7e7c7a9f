/*
 * Wraps one private SharedPreferences file as a process-wide singleton. It stores booleans,
 * numbers and strings all as string values, each prefixed with a type tag so a reader can tell
 * which put method wrote it. The put methods build the tagged string and commit at once. The get
 * methods read the raw string, check and strip the tag, and fall back to the caller's default when
 * the key is missing or the tag doesn't match. The is methods only test the tag.
 */
package com.velronor.kit;

import android.content.Context;
import android.content.SharedPreferences;

public class AdxPreferences {
	private SharedPreferences	m_sharePF;
	private SharedPreferences.Editor	m_editor;
	/**
	 * Created lazily on the first getInstance call; the Context passed then picks the preferences
	 * file, and Contexts passed on later calls are ignored.
	 */
	private static AdxPreferences m_adxPF = null;

	private AdxPreferences() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; the single editor made
	 * here is reused by every later write.
	 */
	public static synchronized AdxPreferences getInstance(Context ctx) {
		if (m_adxPF == null) {
			m_adxPF = new AdxPreferences();
			m_adxPF.m_sharePF = ctx.getSharedPreferences("adx_pre",
					Context.MODE_PRIVATE);
			m_adxPF.m_editor = m_adxPF.m_sharePF.edit();
		}
		return m_adxPF;
	}

	public boolean clear() {
		m_editor.clear();
		m_editor.commit();
		return true;
	}

	public boolean contains(String key) {
		return m_sharePF.contains(key);
	}

	public boolean delete(String key) {
		m_editor.remove(key);
		m_editor.commit();
		return true;
	}

	/**
	 * Only "b_0" and "b_1" are recognized; any other value, including one written by putNumber or
	 * putString, yields defaultValue.
	 */
	public boolean getBool(String key, boolean defaultValue) {
		String val = m_sharePF.getString(key, null);
		if (null == val) {
			return defaultValue;
		}
		final String BOOL_TAG = "b_";
		if (val.startsWith(BOOL_TAG)) {
			val = val.substring(BOOL_TAG.length());
			if (val.equals("0")) {
				return false;
			} else if (val.equals("1")) {
				return true;
			}
		}
		return defaultValue;
	}

	/**
	 * A "n_" value that Double.parseDouble rejects yields defaultValue instead of throwing; for
	 * example "n_3.5" gives 3.5.
	 */
	public double getNumber(String key, double defaultValue) {
		String val = m_sharePF.getString(key, null);
		if (null == val) {
			return defaultValue;
		}
		final String NUM_TAG = "n_";
		if (val.startsWith(NUM_TAG)) {
			try {
				double ddd = Double.parseDouble(val.substring(NUM_TAG.length()));
				return ddd;
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Strips the two-character tag from the stored value, so putString(key, "abc"), stored as
	 * "s_abc", reads back as "abc".
	 */
	public String getString(String key, String defaultValue) {
		String val = m_sharePF.getString(key, null);
		if (null == val) {
			return defaultValue;
		}
		final String STR_TAG = "s_";
		final String STRNULL_TAG = "sn_";
		// a stored null string is tagged "sn_"
		if (val.startsWith(STRNULL_TAG)) {
			return null;
		}
		return val.substring(STR_TAG.length());
	}

	public boolean isBool(String key) {
		String val = m_sharePF.getString(key, null);
		if (null == val) {
			return false;
		}
		final String BOOL_TAG = "b_";
		return val.startsWith(BOOL_TAG);
	}

	public boolean isNumber(String key) {
		String val = m_sharePF.getString(key, null);
		if (null == val) {
			return false;
		}
		final String NUM_TAG = "n_";
		return val.startsWith(NUM_TAG);
	}

	public boolean isString(String key) {
		String val = m_sharePF.getString(key, null);
		if (null == val) {
			return false;
		}
		final String STR_TAG = "s_";
		final String STRNULL_TAG = "sn_";
		// Both the value tag and the null-string tag count as strings.
		return val.startsWith(STR_TAG) || val.startsWith(STRNULL_TAG);
	}

	public boolean putBool(String key, boolean value) {
		String tag = "b_" + (value ? 1 : 0);
		m_editor.putString(key, tag);
		return m_editor.commit();
	}

	public boolean putNumber(String key, double number) {
		// Double's string form is stored, so 2 becomes "n_2.0", which getNumber parses back to
		// 2.0.
		String tag = "n_" + number;
		m_editor.putString(key, tag);
		return m_editor.commit();
	}

	public boolean putString(String key, String value) {
		String tag;
		if (null == value) {
			// A null value gets its own tag so that getString can return null instead of the
			// caller's default.
			tag = "sn_";
		} else {
			tag = "s_" + value;
		}
		m_editor.putString(key, tag);
		return m_editor.commit();
	}

}
