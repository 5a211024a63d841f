package com.calvolin.android_wiki2_library.local;

import java.text.NumberFormat;
import java.util.Locale;

/** What the handset's locale tells: country, language and number format. */
public class Country {
	public static String mCountryCode;
	public static String mHandsetLanguage;
	public static NumberFormat mNumberFormatter = NumberFormat.getInstance();

	public static void deduceStuffBasedOnLocale() {
		Locale locale = Locale.getDefault();
		mCountryCode = locale.getCountry();
		mHandsetLanguage = locale.getLanguage();
	}

	public static void setNumberFormattersBasedOnLocale() {
		mNumberFormatter = NumberFormat.getInstance(Locale.getDefault());
	}

	/** Traditional characters are read in Taiwan, Hong Kong and Macau. */
	public static boolean prefersTraditionalChinese() {
		String country = Locale.getDefault().getCountry();
		return country.equals("TW") || country.equals("HK") || country.equals("MO");
	}
}
