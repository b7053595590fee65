/*
 * Writes and reads the parts of a license key in a fixed order. appendSymetricKey must come before
 * any appendData, and loadSymetricKey before any loadData, because each data call uses the
 * symmetric key that the earlier call left in the field. Writing needs the key from
 * loadPrivateKey; reading needs the one from loadPublicKey or setPublicKey. Each load reads one
 * chunk to its end, so the caller moves between parts with next(); each append writes one Base64
 * part and leaves the separators to the caller.
 */
package com.elnoza.license;

import com.elnoza.license.io.ChunkingInputStream;
import com.elnoza.license.io.PersistentOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of license keys. A license key starts with a fresh symmetric (AES) key, which is
 * encrypted with the issuer's private RSA key and so can only be decrypted with the matching
 * public key. The license's fields follow, each encrypted with that symmetric key.
 * 
 * Every part is written Base64 encoded. Base64 never contains the separator '*' that the license
 * places between the parts.
 */
public class LicenseEncryption {

	private static final String KEY_ALGORITHM = "RSA";
	private static final String KEY_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private static final String SYMMETRIC_ALGORITHM = "AES";
	private static final String SYMMETRIC_TRANSFORMATION = "AES/ECB/PKCS5Padding";
	/**
	 * 128 bits is 16 bytes, one of the three lengths loadSymetricKey accepts.
	 */
	private static final int SYMMETRIC_KEY_SIZE = 128;

	private PublicKey publicKey;
	private PrivateKey privateKey;
	/**
	 * Set by appendSymetricKey when writing or by loadSymetricKey when reading. Every later
	 * appendData or loadData uses it until it is replaced.
	 */
	private SecretKey symmetricKey;

	/**
	 * Reads the public key used to read license keys.
	 * 
	 * @param stream
	 *            the X.509 encoded RSA public key; it is read to its end and left open
	 */
	public void loadPublicKey(final InputStream stream)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		if (stream == null) {
			throw new IOException("No public key given.");
		}
		this.publicKey = readPublicKey(stream);
	}

	/**
	 * Sets the public key used to read license keys.
	 */
	public void setPublicKey(final PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Reads the private key used to write license keys.
	 * 
	 * @param stream
	 *            the PKCS#8 encoded RSA private key; it is read to its end and left open
	 */
	public void loadPrivateKey(final InputStream stream)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		if (stream == null) {
			throw new IOException("No private key given.");
		}
		// The whole rest of the stream is taken as the key, so the stream must hold nothing after
		// it.
		byte[] encoded = stream.readAllBytes();
		this.privateKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}

	/**
	 * Reads the current chunk as the symmetric key and decrypts it with the public key.
	 */
	public void loadSymetricKey(final ChunkingInputStream stream) throws IOException, GeneralSecurityException {
		if (publicKey == null) {
			throw new InvalidKeyException("No public key set.");
		}
		Cipher cipher = Cipher.getInstance(KEY_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] encoded = cipher.doFinal(readChunk(stream));
		// SecretKeySpec rejects an empty key with an unchecked exception, so the length is checked
		// here.
		if (encoded.length != 16 && encoded.length != 24 && encoded.length != 32) {
			throw new InvalidKeyException("Invalid symmetric key length: " + encoded.length);
		}
		this.symmetricKey = new SecretKeySpec(encoded, SYMMETRIC_ALGORITHM);
	}

	/**
	 * Reads the current chunk as a field and decrypts it with the symmetric key.
	 * 
	 * @return the field's text
	 */
	public String loadData(final ChunkingInputStream stream) throws IOException, GeneralSecurityException {
		if (symmetricKey == null) {
			throw new InvalidKeyException("No symmetric key loaded.");
		}
		Cipher cipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, symmetricKey);
		// Fields are UTF-8 in both directions, matching appendData, so non-ASCII text round-trips.
		return new String(cipher.doFinal(readChunk(stream)), StandardCharsets.UTF_8);
	}

	/**
	 * Creates a fresh symmetric key and writes it encrypted with the private key.
	 */
	public void appendSymetricKey(final PersistentOutputStream stream) throws IOException, GeneralSecurityException {
		if (privateKey == null) {
			throw new InvalidKeyException("No private key loaded.");
		}
		KeyGenerator generator = KeyGenerator.getInstance(SYMMETRIC_ALGORITHM);
		generator.init(SYMMETRIC_KEY_SIZE);
		// Each call makes a new key and overwrites the field, so the fields appended afterwards
		// can only be read with this key.
		this.symmetricKey = generator.generateKey();

		Cipher cipher = Cipher.getInstance(KEY_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		// PKCS#1 RSA on the 16-byte key gives one block the size of the modulus. For example, a
		// 2048-bit key gives 256 bytes, which Base64 turns into 344 characters.
		stream.write(Base64.getEncoder().encode(cipher.doFinal(symmetricKey.getEncoded())));
	}

	/**
	 * Writes a field encrypted with the symmetric key written before.
	 */
	public void appendData(final String data, final PersistentOutputStream stream)
			throws IOException, GeneralSecurityException {
		if (symmetricKey == null) {
			throw new InvalidKeyException("No symmetric key appended.");
		}
		Cipher cipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, symmetricKey);
		// ECB takes no IV, so the Base64 ciphertext and the key are all a reader needs. PKCS5
		// padding rounds up to whole 16-byte blocks: 5 bytes of text become 16 bytes and 24 Base64
		// characters.
		stream.write(Base64.getEncoder().encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Reads an X.509 encoded RSA public key to the end of the stream, leaving it open.
	 */
	static PublicKey readPublicKey(final InputStream stream)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] encoded = stream.readAllBytes();
		// Package-private, so ProductInformation can read a key without creating a
		// LicenseEncryption.
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
	}

	/**
	 * Reads the rest of the current chunk and decodes it from Base64.
	 */
	private static byte[] readChunk(final ChunkingInputStream stream) throws IOException {
		// On a ChunkingInputStream, readAllBytes stops at the separator, so only the current part
		// is decoded.
		byte[] chunk = stream.readAllBytes();
		try {
			return Base64.getDecoder().decode(chunk);
		} catch (IllegalArgumentException e) {
			// Keys typed in by users may hold anything; a malformed one is reported as a checked
			// exception like any other unreadable key.
			throw new IOException("License key part is not Base64 encoded.", e);
		}
	}

}
