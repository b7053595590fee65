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
 * Writes and validates licenses.
 */
public class License implements Serializable {

	/**
	 * All license dates are kept as strings in this year-month-day form, and every parse and
	 * format in the license code uses this formatter.
	 */
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/**
	 * An end date equal to this value marks a perpetual license. The generator writes it when "-"
	 * is entered.
	 */
	public static final String DATE_PERPETUAL_STRING = "0001-01-01";
	public static final LocalDate DATE_PERPETUAL = DATE_FORMAT.parse(DATE_PERPETUAL_STRING, LocalDate::from);

	private static final long serialVersionUID = 4710080402972199445L;

	private String licenseDateStart;
	private String licenseDateEnd;
	private String maintenanceDateEnd;
	private String emailPatternString;
	private String productPatternString;

	License(final String licenseDateStart, final String licenseDateEnd, final String maintenanceDateEnd, final String emailPattern,
			final String productPattern) {
		this.licenseDateStart = licenseDateStart;
		this.licenseDateEnd = licenseDateEnd;
		this.maintenanceDateEnd = maintenanceDateEnd;
		this.emailPatternString = emailPattern;
		this.productPatternString = productPattern;
	}

	/**
	 * Loads a license from the given public key input stream and license key.
	 *
	 * @param publicKeyInputStream
	 *            the public key to decrypt the license key
	 * @param licenseKey
	 *            the license key that can be decrypted by the given public key
	 * @throws IOException
	 *             when an I/O error occurs
	 */
	public License(final InputStream publicKeyInputStream, final String licenseKey) throws IOException {
		this(publicKeyInputStream, new ByteArrayInputStream(licenseKey.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Loads a license from the specifies public key and input stream.
	 *
	 * @param publicKeyInputStream
	 *            the public key to decrypt the license data
	 * @param stream
	 *            the stream of encrypted license data
	 * @throws IOException
	 *             when an I/O error occurs
	 */
	public License(final InputStream publicKeyInputStream, final InputStream stream) throws IOException {
		// Fields are separated by byte 42, the same byte writeLicense puts between them, so reader
		// and writer must keep this value in step.
		ChunkingInputStream chunkingStream = new ChunkingInputStream(stream, (byte) 42);
		try {
			LicenseEncryption encryption = new LicenseEncryption();

			encryption.loadPublicKey(publicKeyInputStream);
			// The symmetric key leads the stream and must be read before any field can be
			// decrypted.
			encryption.loadSymetricKey(chunkingStream);

			// Each next() steps over one separator. The five fields are read in the exact order
			// writeLicense appends them, so reordering either side assigns the values to the wrong
			// fields.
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
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a license from the specified public key and license key.
	 *
	 * @param publicKey
	 *            the public key to decrypt the license key with
	 * @param licenseKey
	 *            the encrypted license key
	 * @throws IOException
	 *             when an I/O error occurs
	 */
	public License(final PublicKey publicKey, final String licenseKey) throws IOException {
		this(publicKey, new ByteArrayInputStream(licenseKey.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Loads a license from the specified public key and input stream.
	 *
	 * @param publicKey
	 *            the public key to decrypt the license data with
	 * @param stream
	 *            the stream of encrypted license data
	 * @throws IOException
	 *             when an I/O error occurs
	 */
	public License(final PublicKey publicKey, final InputStream stream) throws IOException {
		// The stream layout and field order are the same as in the constructor above. Only the
		// source of the public key differs.
		ChunkingInputStream chunkingStream = new ChunkingInputStream(stream, (byte) 42);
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
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the license to the specified stream using the given private key stream.
	 *
	 * @param privateKeyInputStream
	 *            the private key used to encrypt the license data
	 * @param stream
	 *            the target stream
	 * @throws IOException
	 *             when an I/O error occurs
	 * @throws GeneralSecurityException
	 *             when the key cannot be loaded or the encryption fails
	 */
	public void writeLicense(final InputStream privateKeyInputStream, final OutputStream stream) throws IOException, GeneralSecurityException {
		PersistentOutputStream persistentStream = new PersistentOutputStream(stream);

		LicenseEncryption encryption = new LicenseEncryption();
		encryption.loadPrivateKey(privateKeyInputStream);

		// The symmetric key is written first, mirroring loadSymetricKey on the reading side.
		encryption.appendSymetricKey(persistentStream);

		// Byte 42 follows the key and each field except the last, giving the reader five
		// separators to step over.
		persistentStream.write(42);

		encryption.appendData(licenseDateStart, persistentStream);
		persistentStream.write(42);
		encryption.appendData(licenseDateEnd, persistentStream);
		persistentStream.write(42);
		encryption.appendData(maintenanceDateEnd, persistentStream);
		persistentStream.write(42);
		encryption.appendData(emailPatternString, persistentStream);
		persistentStream.write(42);
		encryption.appendData(productPatternString, persistentStream);

		persistentStream.closeFinal();
	}

	@Override
	public String toString() {
		// A perpetual license shows "none" instead of its marker date.
		return String.format(
				"License Date Start: %s\nLicense Date End: %s\nMaintenance End: %s\nEmail Pattern: %s\nProduct Pattern: %s",
				licenseDateStart, isPerpetual() ? "none" : licenseDateEnd, maintenanceDateEnd, emailPatternString, productPatternString);
	}

	/**
	 * Indicates whether the license is valid for the given product and email.
	 *
	 * @param productName
	 *            the product's name to test validity for
	 * @param email
	 *            the email to test validity for
	 * @return {@code true} if the license thus is valid; {@code false} if it is invalid
	 */
	public boolean isValid(final String productName, final String email) {
		try {
			final boolean isPerpetualLicense = isPerpetual();
			final LocalDate startDate = DATE_FORMAT.parse(licenseDateStart).query(LocalDate::from);
			// A perpetual license reuses the start date here, so its end date is never parsed.
			final LocalDate endDate = isPerpetualLicense ? startDate :DATE_FORMAT.parse(licenseDateEnd).query(LocalDate::from);
			final LocalDate now = LocalDate.now();

			// Both bounds are exclusive. A license whose start date is today becomes valid only
			// tomorrow, and its last valid day is the day before the end date.
			if (!((startDate.isBefore(now)) && (isPerpetualLicense || endDate.isAfter(now)))) {
				return false;
			}

			// matches() requires the pattern to cover the whole email or product name, not just a
			// part of it.
			Pattern mailPattern = Pattern.compile(emailPatternString);
			if (!mailPattern.matcher(email).matches()) {
				return false;
			} else {
				Pattern productPattern = Pattern.compile(productPatternString);
				if (!productPattern.matcher(productName).matches()) {
					return false;
				}
			}
		} catch (DateTimeParseException e) {
			return false;
		}
		return true;
	}

	/**
	 * Indicates whether this license is perpetual and will not expire.
	 *
	 * @return {@code true} if the license is perpetual; {@code false} otherwise
	 */
	protected boolean isPerpetual() {
		// Both marker strings count as perpetual. licenseDateEnd must be non-null.
		final boolean result = licenseDateEnd.equals(DATE_PERPETUAL_STRING);
		if (!result) {
			return licenseDateEnd.equals("0000-01-01");
		}
		return true;
	}

	/**
	 * These are the same full-match tests as in isValid but without the date check. update uses
	 * this to tell a wrong product or user apart from an expired date.
	 */
	public boolean isMatching(final String productKey, final String email) {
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
	 * A version with no known publication date counts as maintained. Otherwise it must be
	 * published strictly before the maintenance end, and an unparseable end date means not
	 * maintained.
	 */
	public boolean isMaintained(final VersionNumber productVersion, final VersionHistory versionHistory) {
		try {
			final LocalDate endDate = DATE_FORMAT.parse(maintenanceDateEnd).query(LocalDate::from);
			final LocalDate publicationDate = versionHistory.getPublicationDate(productVersion);
			return null == publicationDate || publicationDate.isBefore(endDate);
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	/**
	 * @return the licenseDateStart
	 */
	public String getLicenseDateStart() {
		return this.licenseDateStart;
	}

	/**
	 * @return the licenseDateEnd
	 */
	public String getLicenseDateEnd() {
		return this.licenseDateEnd;
	}

	/**
	 * @return the maintenanceDateEnd
	 */
	public String getMaintenanceDateEnd() {
		return this.maintenanceDateEnd;
	}

	/**
	 * @return the emailPatternString
	 */
	public String getEmailPatternString() {
		return this.emailPatternString;
	}

	/**
	 * @return the productPatternString
	 */
	public String getProductPatternString() {
		return this.productPatternString;
	}
}
