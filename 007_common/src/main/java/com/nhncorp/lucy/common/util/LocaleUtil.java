/*
 * Picks the locale to use: a per-context user locale stored through ContextHolder under
 * KEY_USER_LOCALE, falling back to the application locale, plus parsing of underscore-separated
 * locale strings.
 */
package com.nhncorp.lucy.common.util;

import com.nhncorp.lucy.common.config.model.ApplicationInfo;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class LocaleUtil {
	public static final String KEY_USER_LOCALE = "user_locale";
	
	public static Locale getApplicationLocale() {
		return ApplicationInfo.getLocale();
	}
	
	public static Locale getUserLocale() {
		Locale userLocale = (Locale) ContextHolder.getAttribute(KEY_USER_LOCALE);
		if (userLocale == null)
			return getApplicationLocale();
		
		return userLocale;
	}
	
	public static void setUserLocale(Locale userLoacle) {
		ContextHolder.setAttribute(KEY_USER_LOCALE, userLoacle);
	}

	public static Locale toLocale(String stringLocale) {
		if (StringUtils.isEmpty(stringLocale)) {
			throw new IllegalArgumentException("The value(" + stringLocale + ") of locale is not valid.");
		}
		
		// Splits on '_', so "ko_KR" gives language "ko", country "KR" and an empty variant; tokens
		// past the third are ignored.
		String[] tokens = stringLocale.split("_");
		int tokenSize = tokens.length;
		String lang = (tokenSize > 0 && tokens[0] != null) ? tokens[0] : "";
		String country = (tokenSize > 1 && tokens[1] != null) ? tokens[1] : "";
		String variant = (tokenSize > 2 && tokens[2] != null) ? tokens[2] : "";
		
		return new Locale(lang, country, variant);
	}
}
