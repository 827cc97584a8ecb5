package com.torsavel.mobile.util;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Gives the Latin (pinyin) form of media titles, whose first letter sorts the audio list into
 * A-Z sections.
 */
public final class CastController {
	private static final CastController INSTANCE = new CastController();
	/**
	 * Created on first use on Android 7 and later; the synchronized toPinyin guards both its
	 * creation and its use.
	 */
	private Transliterator transliterator;

	private CastController() {
	}

	public static CastController getInstance() {
		return INSTANCE;
	}

	/**
	 * Chinese characters become pinyin without tone marks ("中国" gives "zhong guo"); Latin text is
	 * kept. Before Android 7 there is no Han-Latin transliterator, and each non-ASCII character
	 * becomes "#", so such titles fall into the "#" section.
	 */
	public synchronized String toPinyin(String name) {
		// android.icu.text.Transliterator exists only from Android 7 (API 24).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (transliterator == null) {
				transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
			}
			return transliterator.transliterate(name);
		}
		StringBuilder builder = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			builder.append(c < 128 ? c : '#');
		}
		return builder.toString();
	}
}
