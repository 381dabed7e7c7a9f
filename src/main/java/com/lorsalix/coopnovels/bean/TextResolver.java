/*
 * Static helpers that turn small integer codes into display strings from the app's resources,
 * reaching them through the Context passed in. Neither keeps state or caches a result, so every
 * call reads resources again.
 */
package com.lorsalix.coopnovels.bean;

import android.content.Context;

import com.lorsalix.coopnovels.R;

public class TextResolver {

	/**
	 * 根据性别标记取得性别文字
	 *
	 * @return 性别文字
	 */
	public static String getGenderText(int gender, Context context) {

		// 1 and any value outside 1 to 4, such as 0 or -1, give base_info_boy; 2, 3 and 4 all give
		// base_info_girl. Every branch reads the context, so a null context fails for any gender.
		if (gender == 1) {
			return context.getResources().getString(R.string.base_info_boy);

		} else if (gender == 2) {
			return context.getResources().getString(R.string.base_info_girl);

		} else if (gender == 3) {
			return context.getResources().getString(R.string.base_info_girl);

		} else if (gender == 4) {
			return context.getResources().getString(R.string.base_info_girl);

		} else {
			return context.getResources().getString(R.string.base_info_boy);

		}

	}

	/**
	 * 根据序号取得取消文字，序号不在 1 到 20 之间时返回空串
	 *
	 * @return 取消文字
	 */
	public static String getCancelText(int index, Context context) {

		// The context is read only inside the cases, so for an index outside the range a null
		// context is never touched.
		String cancelText = "";

		// Cases 1 to 20 all load the same R.string.cancel, so the index only decides between that
		// text and the empty string; index 7 and index 20 return identical text.
		switch (index) {
			case 1:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 2:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 3:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 4:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 5:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 6:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 7:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 8:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 9:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 10:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 11:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 12:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 13:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 14:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 15:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 16:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 17:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 18:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 19:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			case 20:
				cancelText = context.getResources().getString(R.string.cancel);
				break;
			default:
				break;

		}

		return cancelText;

	}

}
