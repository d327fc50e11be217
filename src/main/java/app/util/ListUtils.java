/*
 * Joins the list's elements through TextUtils, using each element's text form.
 */
package app.util;

import android.text.TextUtils;

import java.util.List;

public final class ListUtils {
	public static String join(List list, String separator) {
		return TextUtils.join(separator, list);
	}
}
