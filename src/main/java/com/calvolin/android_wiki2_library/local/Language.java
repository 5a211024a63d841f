/*
 * Turns the stored language index into a two-letter code by array lookup, and converts Simplified
 * Chinese text to Traditional.
 */
package com.calvolin.android_wiki2_library.local;

import com.ibm.icu.text.Transliterator;

/** The wiki languages, by the index the "wiki_language" setting stores (0 is English, 10 Chinese). */
public class Language {
	/**
	 * Position is the setting's index; with 11 entries, an index outside 0 to 10 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ABBREVIATIONS = { "en", "de", "fr", "es", "it", "pt", "nl", "pl", "ru", "ja", "zh" };
	private static Transliterator mSimplifiedToTraditional;

	public static String getTwoLetterLangauageAbbreviation(int language) {
		return ABBREVIATIONS[language];
	}

	public static String convertFromSimplifiedToTraditional(String text) {
		if (mSimplifiedToTraditional == null)
			mSimplifiedToTraditional = Transliterator.getInstance("Hans-Hant");
		return mSimplifiedToTraditional.transliterate(text);
	}
}
