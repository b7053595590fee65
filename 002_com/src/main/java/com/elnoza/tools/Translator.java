package com.elnoza.tools;

public interface Translator {

	public String getFallbackLocale();

	public void setLocale(String locale);

	public String getLocale();

	/**
	 * Translate the token using the current locale
	 * 
	 * @param token
	 * @return
	 */
	public String translate(String token);

	/**
	 * Translate a string, using the given locale and remembering the previous locale
	 * 
	 * @param token
	 * @param locale
	 * @return
	 */
	public default String translate(String token, String locale) {
		// Restores the previous locale after translating; if translate throws, the restore is
		// skipped and the given locale stays set.
		String before = getLocale();
		setLocale(locale);
		String translation = translate(token);
		setLocale(before);
		return translation;
	}
}
