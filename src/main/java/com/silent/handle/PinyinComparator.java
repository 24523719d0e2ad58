package com.silent.handle;

import com.silent.model.ProviceModel;

import java.util.Comparator;

/**
 * Orders regions by their index letter, "#" after all letters; equal letters compare equal (a
 * stable sort keeps their order).
 */
public class PinyinComparator implements Comparator<ProviceModel> {

	@Override
	public int compare(ProviceModel o1, ProviceModel o2) {
		String s1 = letterOf(o1);
		String s2 = letterOf(o2);
		if (s1.equals(s2)) {
			return 0;
		}
		if (s1.equals("#")) {
			return 1;
		}
		if (s2.equals("#")) {
			return -1;
		}
		return s1.compareTo(s2);
	}

	private static String letterOf(ProviceModel model) {
		String letters = model.getSortLetters();
		return letters == null || letters.length() == 0 ? "#" : letters;
	}
}
