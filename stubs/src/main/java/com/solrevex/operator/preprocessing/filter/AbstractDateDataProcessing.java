/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.preprocessing.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The locales offered by date parameters: all available locales sorted by their names.
 */
public abstract class AbstractDateDataProcessing {

	public static final List<Locale> availableLocales = new ArrayList<>();

	public static final String[] availableLocaleNames;

	/** The index of the JVM's default locale, else of English (United States). */
	public static int defaultLocale;

	static {
		List<Locale> locales = new ArrayList<>(Arrays.asList(Locale.getAvailableLocales()));
		locales.removeIf(locale -> locale.getDisplayName(Locale.ENGLISH).isEmpty());
		locales.sort(Comparator.comparing((Locale locale) -> locale.getDisplayName(Locale.ENGLISH)));
		availableLocales.addAll(locales);
		availableLocaleNames = new String[locales.size()];
		for (int i = 0; i < locales.size(); i++) {
			availableLocaleNames[i] = locales.get(i).getDisplayName(Locale.ENGLISH);
		}
		defaultLocale = locales.contains(Locale.getDefault()) ? locales.indexOf(Locale.getDefault()) : locales.indexOf(Locale.US);
	}
}
