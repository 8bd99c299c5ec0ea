/*
 * Checks strings for content and shrinks the text size of chosen substrings in a SpannableString,
 * using getIndexOfAll to find every occurrence.
 */
package com.valroren.blusensor.platform.tools;

import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import java.util.ArrayList;
import java.util.List;

public class StringTools {

	public static boolean isValidString(String value) {
		// Only null and the empty string fail; whitespace counts as content.
		if (value == null || value.length() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean isValidStringGPS(String value) {
		if (isValidString(value)) {
			if (value.startsWith("0.0")) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	public static SpannableString getMeasurementAttributed(String value, String[] searches) {
		SpannableString ss = new SpannableString(value);

		for (int i = 0; i < searches.length; i++) {
			List<Integer> indices = getIndexOfAll(value, searches[i]);
			for (int ii = 0; ii < indices.size(); ii++) {
				int start = indices.get(ii);
				// Each match gets its own 10 dip size span, dip because the second argument is
				// true.
				ss.setSpan(new AbsoluteSizeSpan(10, true),
						start,
						start + searches[i].length(),
						0);
			}
		}

		return ss;
	}
	
	public static List<Integer> getIndexOfAll(String value, String search) {
		List<Integer> indexAll = new ArrayList<Integer>();

		// An empty search would match at every index, so the method returns an empty list instead.
		if(search.equals(""))
			return indexAll;

		Integer iFoundIndex = 0;
		while (iFoundIndex != -1) {
			iFoundIndex = value.indexOf(search, iFoundIndex);
			if (iFoundIndex != -1) {
				indexAll.add(iFoundIndex);
				// Advancing by one finds overlapping matches, so "aa" in "aaa" gives 0 and 1.
				iFoundIndex++;
			}
		}

		return indexAll;
	}
}
