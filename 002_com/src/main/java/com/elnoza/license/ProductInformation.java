/*
 * Pairs a product name with its RSA public key, read once at construction through
 * LicenseEncryption.readPublicKey. A failure is logged as a warning rather than thrown, so
 * construction always succeeds and callers must check getProductPublicKey for null.
 */
package com.elnoza.license;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The name of a licensed product and the public key its license keys are read with.
 */
public class ProductInformation {

	private static final Logger LOGGER = Logger.getLogger(ProductInformation.class.getName());

	private final String productName;

	private final PublicKey productPublicKey;

	/**
	 * Reads the public key once, here, and closes the stream. A missing stream ({@code null}) or
	 * one that holds no readable key leaves the product without a public key, so no license key
	 * can be read for it.
	 * 
	 * @param productName
	 *            the product's name
	 * @param publicKeyStream
	 *            the X.509 encoded RSA public key, or {@code null}
	 */
	public ProductInformation(final String productName, final InputStream publicKeyStream) {
		this.productName = productName;
		PublicKey publicKey = null;
		if (publicKeyStream != null) {
			// Try-with-resources closes the caller's stream on success and on failure alike, so
			// the constructor owns the stream once it is passed in.
			try (InputStream stream = publicKeyStream) {
				publicKey = LicenseEncryption.readPublicKey(stream);
			} catch (IOException | GeneralSecurityException e) {
				LOGGER.log(Level.WARNING, productName + ": Cannot read the public key", e);
			}
		}
		// The key is assigned once, after the try, because a final field cannot be definitely
		// assigned across both the try and its catch.
		this.productPublicKey = publicKey;
	}

	/**
	 * @return the product's name
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * @return the product's public key or {@code null} if none could be read
	 */
	public PublicKey getProductPublicKey() {
		return productPublicKey;
	}

}
