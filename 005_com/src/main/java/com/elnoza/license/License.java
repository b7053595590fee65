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
 * Holds the five license fields as plain strings. They are stored encrypted, separated by '*', and
 * are only parsed as dates or compiled as patterns when a check runs.
 */
public class License implements Serializable {

    /** generated seriel version uid */
    private static final long serialVersionUID = 4710080402972199445L;

    /**
     * Every stored date string must follow this pattern. A string that does not parse makes
     * isValid and isMaintained return false instead of throwing.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Compared as a literal string, so only this exact text marks a perpetual license end date.
     */
    public static final String DATE_PERPETUAL_STRING = "0000-01-01";

    private String licenseDateStart;
    private String licenseDateEnd;
    private String maintenanceDateEnd;
    private String emailPatternString;
    private String productPatternString;

    /**
     * Package-private, so a License built from raw values can only be created in this package. The
     * strings are stored as given, with no parsing or checks.
     */
    License(String licenseDateStart, String licenseDateEnd, String maintenanceDateEnd, String emailPattern, String productPattern) {
        this.licenseDateStart = licenseDateStart;
        this.licenseDateEnd = licenseDateEnd;
        this.maintenanceDateEnd = maintenanceDateEnd;
        this.emailPatternString = emailPattern;
        this.productPatternString = productPattern;
    }

    /**
     * Loads the license from the given license key, using the public key read from the given
     * stream.
     * 
     * @param publicKeyInputStream
     *            the stream to read the public key from
     * @param licenseKey
     *            the license key
     * @throws IOException
     *             thrown if the license key cannot be read
     */
    public License(InputStream publicKeyInputStream, String licenseKey) throws IOException {
        this(publicKeyInputStream, new ByteArrayInputStream(licenseKey.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The stream must hold the symmetric key chunk followed by five '*'-separated data chunks.
     * Their order must match writeLicense exactly, or the fields end up swapped.
     */
    public License(InputStream publicKeyInputStream, InputStream stream) throws IOException {
        // The same '*' byte separates chunks in writeLicense.
        ChunkingInputStream chunkingStream = new ChunkingInputStream(stream, (byte) '*');
        try {
            LicenseEncryption encryption = new LicenseEncryption();

            encryption.loadPublicKey(publicKeyInputStream);
            // The symmetric key has to be read before any data chunk can be decoded.
            encryption.loadSymetricKey(chunkingStream);

            chunkingStream.next(); // move to next chunk
            this.licenseDateStart = encryption.loadData(chunkingStream);
            chunkingStream.next(); // move to next chunk
            this.licenseDateEnd = encryption.loadData(chunkingStream);
            chunkingStream.next(); // move to next chunk
            this.maintenanceDateEnd = encryption.loadData(chunkingStream);
            chunkingStream.next(); // move to next chunk
            this.emailPatternString = encryption.loadData(chunkingStream);
            chunkingStream.next(); // move to next chunk
            this.productPatternString = encryption.loadData(chunkingStream);

            // Reached only after all five fields are read.
            chunkingStream.closeFinal();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException(e);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public License(PublicKey publicKey, String licenseKey) throws IOException {
        this(publicKey, new ByteArrayInputStream(licenseKey.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Same chunk layout and field order as the stream-based constructor above, but takes an
     * already loaded public key.
     */
    public License(PublicKey publicKey, InputStream stream) throws IOException {
        ChunkingInputStream chunkingStream = new ChunkingInputStream(stream, (byte) '*');
        try {
            LicenseEncryption encryption = new LicenseEncryption();
            encryption.setPublicKey(publicKey);

            encryption.loadSymetricKey(chunkingStream);

            chunkingStream.next(); // move to next chunk
            this.licenseDateStart = encryption.loadData(chunkingStream);
            chunkingStream.next(); // move to next chunk
            this.licenseDateEnd = encryption.loadData(chunkingStream);
            chunkingStream.next(); // move to next chunk
            this.maintenanceDateEnd = encryption.loadData(chunkingStream);
            chunkingStream.next(); // move to next chunk
            this.emailPatternString = encryption.loadData(chunkingStream);
            chunkingStream.next(); // move to next chunk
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
     * writes the license object to a stream, using the private key read from the given stream
     * 
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public void writeLicense(InputStream privateKeyInputStream, OutputStream stream) throws IOException, GeneralSecurityException {
        // Writes the symmetric key, then the five fields separated by '*'. Changing the field
        // order here breaks reading in both decoding constructors.
        PersistentOutputStream persistentStream = new PersistentOutputStream(stream);
        LicenseEncryption encryption = new LicenseEncryption();
        encryption.loadPrivateKey(privateKeyInputStream);
        encryption.appendSymetricKey(persistentStream);

        // No separator is written after the last field. The reader relies on next() being called
        // exactly four times after the key chunk.
        persistentStream.write('*');

        encryption.appendData(licenseDateStart, persistentStream);
        persistentStream.write('*');
        encryption.appendData(licenseDateEnd, persistentStream);
        persistentStream.write('*');
        encryption.appendData(maintenanceDateEnd, persistentStream);
        persistentStream.write('*');
        encryption.appendData(emailPatternString, persistentStream);
        persistentStream.write('*');
        encryption.appendData(productPatternString, persistentStream);

        persistentStream.closeFinal();
    }

    /**
     * Returns the information of the license in a human readable form.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("License Date Start: " + licenseDateStart);
        buffer.append("\nLicense Date End: " + licenseDateEnd);
        buffer.append("\nMaintenance End: " + maintenanceDateEnd);
        buffer.append("\nEmail Pattern: " + emailPatternString);
        buffer.append("\nProduct Pattern: " + productPatternString);
        return buffer.toString();
    }

    /**
     * Checks whether the license is currently valid for the given product and email.
     */
    public boolean isValid(String productName, String email) {
        try {
            // The start date must be strictly before today, so a license starting today is not yet
            // valid.
            LocalDate startDate = DATE_FORMAT.parse(this.licenseDateStart).query(LocalDate::from);
            LocalDate endDate = DATE_FORMAT.parse(this.licenseDateEnd).query(LocalDate::from);
            LocalDate now = LocalDate.now();
            // A perpetual end still needs a parseable end date string, because endDate is parsed
            // above before this flag is consulted.
            boolean isPerpetualLicense = this.licenseDateEnd.equals(DATE_PERPETUAL_STRING);
            // check if we are within the valid period (start date < today < end date; today must
            // be after start date and either before the end date or the end date must be equal
            // to 0000-01-01 which indicates a perpetual license). Then check for matching
            // email and product patterns
            if (!(startDate.isBefore(now)) || !(endDate.isAfter(now) || isPerpetualLicense)) {
                return false;
            }
            // matches() requires the whole email to fit the pattern. A stored ".*" accepts any
            // address.
            Pattern mailPattern = Pattern.compile(this.emailPatternString);
            if (!mailPattern.matcher(email).matches()) {
                return false;
            }
            Pattern productPattern = Pattern.compile(this.productPatternString);
            if (!productPattern.matcher(productName).matches()) {
                return false;
            }
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Checks only the email and product patterns and ignores every date.
     */
    public boolean isMatching(String productKey, String email) {
        Pattern mailPattern = Pattern.compile(this.emailPatternString);
        if (mailPattern.matcher(email).matches()) {
            Pattern productPattern = Pattern.compile(this.productPatternString);
            if (productPattern.matcher(productKey).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param productVersion
     * @param versionHistory
     * @return <code>true</code> if the version was published before the maintenance end date or
     *         the version history has no publication date for this version. Returns false if the
     *         maintenance end date of the license could not be decoded correctly
     */
    public boolean isMaintained(VersionNumber productVersion, VersionHistory versionHistory) {
        try {
            // The perpetual string gets no special handling here. It is parsed like any other
            // maintenance end date.
            LocalDate endDate = DATE_FORMAT.parse(this.maintenanceDateEnd).query(LocalDate::from);
            LocalDate publicationDate = versionHistory.getPublicationDate(productVersion);
            // Strictly before, so a version published on the end date itself is not maintained. A
            // version with no known publication date always counts as maintained.
            return publicationDate == null || publicationDate.isBefore(endDate);
        } catch (DateTimeParseException e) {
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
     * @return the maintenanceEnd
     */
    public String getMaintenanceDateEnd() {
        return maintenanceDateEnd;
    }

    /**
     * @return the emailPattern
     */
    public String getEmailPatternString() {
        return emailPatternString;
    }

    /**
     * @return the productPattern
     */
    public String getProductPatternString() {
        return productPatternString;
    }
}
