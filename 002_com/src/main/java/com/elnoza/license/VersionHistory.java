/*
 * Maps version numbers to release dates in a TreeMap, so versions stay sorted by VersionNumber's
 * ordering and the latest is the last key. Subclasses fill it through the protected put. put
 * parses dates strictly and turns parse failures into a checked ParseException. The public getters
 * only read.
 */
package com.elnoza.license;

import com.solrevex.gui.tools.VersionNumber;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The release dates of a product's versions, ordered by version. Subclasses fill it, usually in
 * an instance initializer:
 * 
 * <pre>
 * new VersionHistory() {
 * 	{
 * 		put(new VersionNumber(1, 0, 0), "2020-04-15");
 * 	}
 * };
 * </pre>
 */
public class VersionHistory {

	/**
	 * Strict, so that an impossible date such as 2020-02-30 is rejected rather than adjusted.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd")
			.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * Keyed by the natural ordering of VersionNumber, so two versions that compare as equal share
	 * one entry.
	 */
	private final SortedMap<VersionNumber, LocalDate> publicationDates = new TreeMap<>();

	/**
	 * Records the release date of a version, replacing any date recorded for it before.
	 * 
	 * @param version
	 *            the version
	 * @param publicationDate
	 *            its release date in the format yyyy-MM-dd
	 * @throws ParseException
	 *             if the date is not a valid date in that format
	 */
	protected void put(final VersionNumber version, final String publicationDate) throws ParseException {
		try {
			publicationDates.put(version, LocalDate.parse(publicationDate, DATE_FORMAT));
		} catch (DateTimeParseException e) {
			// The error position from DateTimeParseException becomes the error offset. The
			// original exception is attached with initCause because ParseException has no
			// constructor that takes a cause.
			ParseException parseException = new ParseException(
					"Invalid release date '" + publicationDate + "' of version " + version, e.getErrorIndex());
			parseException.initCause(e);
			throw parseException;
		}
	}

	/**
	 * @return the highest version recorded or {@code null} if the history is empty
	 */
	public VersionNumber getLatestVersion() {
		return publicationDates.isEmpty() ? null : publicationDates.lastKey();
	}

	/**
	 * @param version
	 *            the version
	 * @return the release date of the version or {@code null} if it is not recorded
	 */
	public LocalDate getPublicationDate(final VersionNumber version) {
		return publicationDates.get(version);
	}

}
