/*
 * Supplies two parallel arrays for a language picker: display names and the matching
 * resource-style language codes, index for index. Names are decoded from Base64 UTF-8 strings on
 * the first call and cached in a static array. A slot whose entry fails to decode falls back to
 * its language code.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class LanguageNames {
	private static final String CHARSET = "UTF-8";

	/**
	 * Must keep the same length and order as LANGUAGE_CODES, since both are read with the same
	 * index.
	 */
	private static final String[] ENCODED_ENTRIES =
		{"RW5nbGlzaA==",
		"RnJhbsOnYWlzIChGcmFuY2Up",
		"RGV1dHNjaCAoR2VybWFuKQ==",
		"RGV1dHNjaCAoQXVzdHJpYSk=",
		"SXRhbGlhbm8gKEl0YWx5KQ==",
		"5pel5pys6KqeIChKYXBhbik=",
		"UG9ydHVndcOqcyAoQnJhemlsKQ==",
		"0KDRg9GB0YHQutC40LkgKNCg0L7RgdGB0LjRjyk=",
		"RXNwYcOxb2wgKFNwYW5pc2gp",
		"RXNwYcOxb2wgKEFyZ2VudGluYSk=",
		"RXNwYcOxb2wgKE1leGljbyk="};

	/**
	 * Codes use the resource form language-rREGION, which LocaleUtils.applyLocale splits on "-" or
	 * "-r", so "fr-rFR" becomes language fr and region FR.
	 */
	private static final String[] LANGUAGE_CODES = {
		"en",
		"fr-rFR",
		"de-rDE",
		"de-rAT",
		"it-rIT",
		"ja-rJP",
		"pt-rBR",
		"ru",
		"es-rES",
		"es-rAR",
		"es-rMX"
	};

	private static String[] localizedNames;

	public static String[] getLocalizedNames() {
		// The array is built only on the first call; later calls return the same array instance.
		if (localizedNames == null) {
			LanguageNames.localizedNames = new String[ENCODED_ENTRIES.length];
			LanguageNames.localizedNames[0] = getDefaultLanguageName();

			for (int i = 0; i < LanguageNames.localizedNames.length; i ++){
				try {
					String n = decodeBase64(ENCODED_ENTRIES[i]);
					// this assignment will only be reached if decoding was successful
					localizedNames[i] = n;
				} catch (Exception e) {
					localizedNames[i] = LANGUAGE_CODES[i];
				}

			}
		}

		return localizedNames;
	}

	public static String[] getLanguageCodes() {
		return LANGUAGE_CODES;
	}
	
	private static String getDefaultLanguageName() {
		String defaultLanguage = "Standard (recommended)";
		// The three-letter ISO 639-2 code, such as spa or deu, selects the label; any other
		// language keeps the English default.
		String lang = Locale.getDefault().getISO3Language();

		if (lang.equals("spa")) {
			defaultLanguage = "Est\uFFFDndar (recomendado)";
		} else {
			if (lang.equals("por")) {
				defaultLanguage = "Padr\uFFFDo (recomendado)";
			} else {
				if (lang.equals("deu")) {
					defaultLanguage = "Standard (empfohlen)";
				} else {
					if (lang.equals("fra")) {
						defaultLanguage = "Standard (recommand\uFFFDe)";
					} else {
						if (lang.equals("rus")) {
							defaultLanguage = "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u044b\u0439 (\u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u043e\u0432\u0430\u043d\u043d\u044b\u0439)";
						}
					}
				}
			}
		}

		return defaultLanguage;
	}

	private static String decodeBase64(String encodedName) throws IllegalArgumentException, UnsupportedEncodingException {
		byte[] data = Base64.decode(encodedName, Base64.DEFAULT);
		String text = new String(data, CHARSET);
		return text;
	}
}
