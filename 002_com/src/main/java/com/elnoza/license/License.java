package com.elnoza.license;

import com.elnoza.license.io.ChunkingInputStream;
import com.elnoza.license.io.PersistentOutputStream;
import com.solrevex.gui.tools.VersionNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Pattern;

/**
 * License terms held as strings: start date, end date, maintenance end date, and regular
 * expressions for the permitted email and product. They are read with a public key and written
 * with a private key as five encrypted fields following a symmetric key.
 */
public class License implements Serializable {

	/** Version UID for serialization. */
	private static final long serialVersionUID = 4710080402972199445L;

	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	public static final String DATE_PERPETUAL_STRING = "0001-01-01";

	/**
	 * Parsed once when the class loads.
	 */
	public static final LocalDate DATE_PERPETUAL = DATE_FORMAT.parse(DATE_PERPETUAL_STRING, LocalDate::from);

	private String licenseDateStart;
	private String licenseDateEnd;
	private String maintenanceDateEnd;

	private String emailPatternString;
	private String productPatternString;

	/**
	 * Stores the values unchecked; malformed dates only surface later as a false result from
	 * isValid or isMaintained.
	 */
	License(String licenseDateStart, String licenseDateEnd, String maintenanceDateEnd, String emailPattern,
			String productPattern) {
		this.licenseDateStart = licenseDateStart;
		this.licenseDateEnd = licenseDateEnd;
		this.maintenanceDateEnd = maintenanceDateEnd;
		this.emailPatternString = emailPattern;
		this.productPatternString = productPattern;
	}

	/**
	 * Reads license data from a license key string using the given public key.
	 */
	public License(final InputStream publicKeyInputStream, final String licenseKey) throws IOException {
		this(publicKeyInputStream, new ByteArrayInputStream(licenseKey.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reads license data from an input stream using the given public key.
	 */
	public License(final InputStream publicKeyInputStream, final InputStream stream) throws IOException {
		// 0x2A is the separator byte writeLicense places between fields; reader and writer must
		// use the same value.
		ChunkingInputStream chunkingStream = new ChunkingInputStream(stream, (byte) 0x2A);

		try {
			LicenseEncryption encryption = new LicenseEncryption();

			encryption.loadPublicKey(publicKeyInputStream);
			// Order must match writeLicense exactly: symmetric key, then start, end, maintenance
			// end, email pattern and product pattern. Each field is preceded by next() to step
			// past a separator.
			encryption.loadSymetricKey(chunkingStream);
			chunkingStream.next();
			this.licenseDateStart = encryption.loadData(chunkingStream);
			chunkingStream.next();
			this.licenseDateEnd = encryption.loadData(chunkingStream);
			chunkingStream.next();
			this.maintenanceDateEnd = encryption.loadData(chunkingStream);
			chunkingStream.next();
			this.emailPatternString = encryption.loadData(chunkingStream);
			chunkingStream.next();
			this.productPatternString = encryption.loadData(chunkingStream);
			chunkingStream.closeFinal();
		} catch (NoSuchAlgorithmException e) {
			// Security failures are rethrown as IOException, so callers handle a single checked
			// type.
			throw new IOException(e);
		} catch (InvalidKeySpecException e) {
			throw new IOException(e);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads license data from a license key string using the given public key.
	 */
	public License(final PublicKey publicKey, final String licenseKey) throws IOException {
		this(publicKey, new ByteArrayInputStream(licenseKey.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reads license data from an input stream using the given public key.
	 */
	public License(final PublicKey publicKey, final InputStream stream) throws IOException {
		// Same field layout as the stream constructor above; only the way the public key is
		// supplied differs.
		ChunkingInputStream chunkingStream = new ChunkingInputStream(stream, (byte) 0x2A);

		try {
			LicenseEncryption encryption = new LicenseEncryption();

			encryption.setPublicKey(publicKey);
			encryption.loadSymetricKey(chunkingStream);
			chunkingStream.next();
			this.licenseDateStart = encryption.loadData(chunkingStream);
			chunkingStream.next();
			this.licenseDateEnd = encryption.loadData(chunkingStream);
			chunkingStream.next();
			this.maintenanceDateEnd = encryption.loadData(chunkingStream);
			chunkingStream.next();
			this.emailPatternString = encryption.loadData(chunkingStream);
			chunkingStream.next();
			this.productPatternString = encryption.loadData(chunkingStream);
			chunkingStream.closeFinal();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		} catch (InvalidKeySpecException e) {
			throw new IOException(e);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}

	}

	/**
	 * Writes the layout both reading constructors expect; changing the field order or the
	 * separator here breaks reading.
	 */
	public void writeLicense(final InputStream privateKeyInputStream, final OutputStream stream)
			throws IOException, GeneralSecurityException {
		PersistentOutputStream persistentStream = new PersistentOutputStream(stream);
		LicenseEncryption encryption = new LicenseEncryption();

		encryption.loadPrivateKey(privateKeyInputStream);
		encryption.appendSymetricKey(persistentStream);
		persistentStream.write(0x2A);
		encryption.appendData(this.licenseDateStart, persistentStream);
		persistentStream.write(0x2A);
		encryption.appendData(this.licenseDateEnd, persistentStream);
		persistentStream.write(0x2A);
		encryption.appendData(this.maintenanceDateEnd, persistentStream);
		persistentStream.write(0x2A);
		encryption.appendData(this.emailPatternString, persistentStream);
		persistentStream.write(0x2A);
		encryption.appendData(this.productPatternString, persistentStream);
		persistentStream.closeFinal();

	}

	@Override
	public String toString() {
		// A perpetual license prints "none" as its end date.
		return String.format(
				"License Date Start: %s\nLicense Date End: %s\nMaintenance End: %s\nEmail Pattern: %s\nProduct Pattern: %s",
				this.licenseDateStart, this.isPerpetual() ? "none" : this.licenseDateEnd, this.maintenanceDateEnd,
				this.emailPatternString, this.productPatternString);
	}

	/**
	 * Checks whether the license is currently in the licensing interval and matches
	 * the provided product and email.
	 * 
	 * This does <i>not</i> perform any authenticity checks.
	 */
	public boolean isValid(final String productName, final String email) {
		try {
			boolean isPerpetualLicense = this.isPerpetual();
			// Only yyyy-MM-dd is accepted; anything else throws DateTimeParseException and makes
			// the license invalid.
			LocalDate startDate = DATE_FORMAT.parse(this.licenseDateStart).query(LocalDate::from);
			// For a perpetual license the end date is never parsed, so a placeholder value there
			// cannot fail parsing.
			LocalDate endDate = isPerpetualLicense ? startDate
					: DATE_FORMAT.parse(this.licenseDateEnd).query(LocalDate::from);
			// Valid from the start date inclusive up to the end date exclusive: a license starting
			// today is valid, and one ending today is already invalid. Perpetual licenses skip the
			// end check.
			LocalDate now = LocalDate.now();

			// Check for validity based on license length
			if (!this.isAfterInclusive(startDate, now) || !isPerpetualLicense && !endDate.isAfter(now)) {
				return false;
			}

			// Check for match of E-mail address and product
			Pattern mailPattern = Pattern.compile(emailPatternString);
			// matches() requires the whole email to fit the pattern, not just a substring. An
			// invalid pattern throws PatternSyntaxException out of this method.
			if (!mailPattern.matcher(email).matches()) {
				return false;
			}
			Pattern productPattern = Pattern.compile(productPatternString);
			if (!productPattern.matcher(productName).matches()) {
				return false;
			}

			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	/**
	 * Checks whether the target is after or equals the start instance
	 */
	private boolean isAfterInclusive(final LocalDate start, final LocalDate target) {
		return target.isAfter(start) || target.isEqual(start);
	}

	/**
	 * Checks whether this is a perpetual license, i.e. without an end date.
	 * Currently, this is simply defined by a placeholder end date value.
	 */
	protected boolean isPerpetual() {
		// Either placeholder end date counts as perpetual; the comparison is on the exact string.
		boolean result = licenseDateEnd.equals(DATE_PERPETUAL_STRING);

		if (!result) {
			return licenseDateEnd.equals("0000-01-01");
		}

		return true;
	}

	/**
	 * Checks that the product and email inputs match the patterns.
	 * 
	 * This does <i>not</i> perform any authenticity checks.
	 */
	public boolean isMatching(final String productKey, final String email) {
		// Same whole-string pattern checks as isValid, without any date check.
		Pattern mailPattern = Pattern.compile(emailPatternString);
		if (mailPattern.matcher(email).matches()) {
			Pattern productPattern = Pattern.compile(productPatternString);
			if (productPattern.matcher(productKey).matches()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks if the {@link License} is still in the maintenance period, i.e. the
	 * version was published before the end date.
	 */
	public boolean isMaintained(final VersionNumber productVersion, VersionHistory versionHistory) {
		try {
			LocalDate endDate = DATE_FORMAT.parse(maintenanceDateEnd).query(LocalDate::from);
			LocalDate publicationDate = versionHistory.getPublicationDate(productVersion);

			// The comparison is strict: a version published on the maintenance end date itself is
			// not maintained. An unknown publication date (null) counts as maintained.
			return publicationDate == null || publicationDate.isBefore(endDate);
		} catch (DateTimeParseException e) {
			// An unparseable maintenance end date means not maintained.
			return false;
		}
	}

	/**
	 * @return the licenseDateStart
	 */
	public String getLicenseDateStart() {
		return licenseDateStart;
	}

	/**
	 * @return the licenseDateEnd
	 */
	public String getLicenseDateEnd() {
		return licenseDateEnd;
	}

	/**
	 * @return the maintenanceDateEnd
	 */
	public String getMaintenanceDateEnd() {
		return maintenanceDateEnd;
	}

	/**
	 * @return the emailPatternString
	 */
	public String getEmailPatternString() {
		return emailPatternString;
	}

	/**
	 * @return the productPatternString
	 */
	public String getProductPatternString() {
		return productPatternString;
	}

}
