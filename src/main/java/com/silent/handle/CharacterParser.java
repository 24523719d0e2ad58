/*
 * Converts each character of a string to its first pinyin reading through pinyin4j and keeps any
 * character that has no reading. One shared instance, created on the first getInstance call, holds
 * an output format that is set up once and reused for every character.
 */
package com.silent.handle;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese text into pinyin (lower case, no tones) with pinyin4j; other characters are kept
 * as they are.
 */
public class CharacterParser {
	/**
	 * Created lazily in getInstance, which is synchronized so that two threads cannot each build
	 * an instance.
	 */
	private static CharacterParser characterParser;
	private HanyuPinyinOutputFormat format;

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		// ü 写作 v, 只留字母
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized CharacterParser getInstance() {
		if (characterParser == null) {
			characterParser = new CharacterParser();
		}
		return characterParser;
	}

	/** 例: "重庆" -> "zhongqing" (多音字取第一个读音), "A市" -> "Ashi" */
	public String getSelling(String chinese) {
		StringBuilder buffer = new StringBuilder();
		// A null input gives an empty string rather than an exception.
		if (chinese == null) {
			return "";
		}
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			String[] pinyins = null;
			try {
				// pinyin4j returns null for characters with no reading, such as 'A' or '9', and
				// those characters are appended as they are.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// If the format combination is refused, pinyins stays null and the character is
				// kept as it is.
				e.printStackTrace();
			}
			// Only the first reading is used, and an empty first reading also falls back to the
			// raw character.
			if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
				buffer.append(pinyins[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
