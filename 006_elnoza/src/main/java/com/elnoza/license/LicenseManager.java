package com.elnoza.license;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.ParameterService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The central handler for OWC licenses
 *
 */
public class LicenseManager {

	public static final String PARAMETER_SUFFIX_EMAIL = ".email";
	public static final String  PARAMETER_SUFFIX_LICENSE_KEY = ".license_key";

	/**
	 * A helper method for extensions to register the relevant parameters for license handling
	 * 
	 * @param productName
	 */
	public static void registerParameters(String productName) {
		// Both parameters appear under the "Licenses" preferences tab, keyed by product name plus
		// suffix.
		ParameterService.registerParameter(new ParameterTypeString(productName + PARAMETER_SUFFIX_LICENSE_KEY,
				"This is the license key you received after purchasing this extension."), "Licenses");
		ParameterService.registerParameter(new ParameterTypeString(productName + PARAMETER_SUFFIX_EMAIL,
				"This is the email address you registered this extension for. Please not that only the correct combination of license key and email will work."),
				"Licenses");
	}
	/** The managed products */
	private static final Set<String> MANAGED_PRODUCTS = new HashSet<>();
	/** The licenses for the managed products */
	private static final HashMap<String, License> PRODUCT_LICENSES = new HashMap<>();
	/** The version histories for SolreVex for the managed products */
	private static final HashMap<String, VersionHistory> PRODUCT_HISTORIES = new HashMap<>();
	/** The current versions of the managed products */
	private static final HashMap<String, VersionNumber> PRODUCT_VERSIONS = new HashMap<>();
	/** The product information for the managed products */
	private static final HashMap<String, ProductInformation> PRODUCT_INFORMATIONS = new HashMap<>();
	/** A set containing the currently valid and maintained products' names */
	private static final Set<String> VALID_AND_MAINTAINED_PRODUCTS = new HashSet<>();
	/** A set containing the currently valid products' names */
	private static final Set<String> VALID_PRODUCTS = new HashSet<>();

	/**
	 * Adds the given product to the list of managed products for licensing and updates their
	 * authorization
	 * 
	 * @param productInformation
	 * @param productVersion
	 * @param versionHistory
	 */
	public static void manageProduct(ProductInformation productInformation, VersionNumber productVersion, VersionHistory versionHistory) {
		// The product's information must be registered before update, because update looks up the
		// product's public key by name.
		String productName = productInformation.getProductName();
		MANAGED_PRODUCTS.add(productName);
		PRODUCT_HISTORIES.put(productName, versionHistory);
		PRODUCT_VERSIONS.put(productName, productVersion);
		PRODUCT_INFORMATIONS.put(productName, productInformation);

		update(productName);
	}

	/**
	 * Updates the given product's license
	 * 
	 * @param productName
	 */
	public static void update(String productName) {

		// check license validity
		try {
			// The key is never null here, since getLicenseKey returns a built string. The email
			// may be null.
			String licenseKey = getLicenseKey(productName);
			String emailAddress = getEmailAddress(productName);

			// With no key, nothing is added to the valid sets.
			if (!licenseKey.isEmpty()) {
				License license = new License(PRODUCT_INFORMATIONS.get(productName).getProductPublicKey(), licenseKey);
				PRODUCT_LICENSES.put(productName, license);
				if (license.isValid(productName, emailAddress)) {
					System.out.println(productName + ": License Valid");
					VALID_PRODUCTS.add(productName);
					// A product is marked maintained only if it is valid, so the maintained set is
					// a subset of the valid set.
					if (license.isMaintained(PRODUCT_VERSIONS.get(productName), PRODUCT_HISTORIES.get(productName))) {
						VALID_AND_MAINTAINED_PRODUCTS.add(productName);
					}
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Retrieves the email address of the license
	 * 
	 * @param productName
	 *            the product name
	 * @return the email address, or an empty String or {@code null} if none has been found in the
	 *         users settings or the server extension settings
	 */
	public static String getEmailAddress(String productName) {
		String emailAddress = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_EMAIL);
		// A missing or empty user setting falls back to the server setting under the "solrevex."
		// prefix.
		if (emailAddress == null || emailAddress.isEmpty()) {
			emailAddress = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_EMAIL);
			System.out.println(productName + ": Using Server-FallBack for Licensee...");
		}
		if (emailAddress != null && !emailAddress.isEmpty()) {
			System.out.println(productName + ": Found Licensee Email '" + emailAddress + "'");
		} else {
			System.out.println(productName + ": No Licensee Email found!");
		}
		return emailAddress;
	}

	/**
	 * Returns the full license key
	 * 
	 * @param productName
	 *            the product name
	 * @return the license key
	 */
	public static String getLicenseKey(String productName) {
		// The key may be split across parameters named key, key_1, key_2 and so on. Each one is
		// trimmed and appended in index order, with the server value used when the user value is
		// missing or empty. For example, key "AB", key_1 " CD " and no key_2 give "ABCD".
		StringBuilder builder = new StringBuilder();

		String licenseKeyFragment = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_LICENSE_KEY);
		if (licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
			licenseKeyFragment = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_LICENSE_KEY);
			System.out.println(productName + ": Using Server-FallBack for License Key...");
		}

		int i = 1;
		// The i == 1 term makes key_1 be tried even when the base key is null. The loop stops at
		// the first index whose lookup yields null.
		while (licenseKeyFragment != null || i == 1) {
			if (licenseKeyFragment != null) {
				builder.append(licenseKeyFragment.trim());
			}

			licenseKeyFragment = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
			if (licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
				licenseKeyFragment = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
				if (licenseKeyFragment != null && !licenseKeyFragment.isEmpty()) {
					System.out.println(productName + ": Using Server-Fallback for License Key Fragments...");
				}
			}
			if (licenseKeyFragment != null && !licenseKeyFragment.isEmpty()) {
				System.out.println(productName + ": Found " + i + ". License Key Fragment");
			}
			i++;
		}
		String licenseKey = builder.toString();
		if (licenseKey != null && !licenseKey.isEmpty()) {
			// Only the first five characters are logged.
			System.out.println(productName + ": Found License Key '" + licenseKey.substring(0, Math.min(5, licenseKey.length())) + "...'");
		} else {
			System.out.println(productName + ": No License Key found!");
		}
		return licenseKey;
	}

	/**
	 * Tests whether the given product's license is available and valid
	 * 
	 * @param productName
	 *            the product name to check
	 * @return true if the product has a license and it is valid
	 */
	public static boolean isLicenseValid(String productName) {
		// This reflects the state of the last update, not a fresh check.
		return VALID_PRODUCTS.contains(productName);
	}

	/**
	 * Gets the license instance for a given product
	 * 
	 * @param productName
	 *            the product name to look up
	 * @return the license generated for this product, {@code null} if none exists
	 */
	public static License getLicense(String productName) {
		return PRODUCT_LICENSES.get(productName);
	}

	/**
	 * Tests whether the given product's license is available, valid, and the current SolreVex
	 * version is part of the maintained time frame
	 * 
	 * @param productName
	 *            the product name to check
	 * @return true if a product has a license, this license is valid, and the current SolreVex
	 *         version is within the maintained time frame
	 */
	public static boolean isLicenseValidAndMaintained(String productName) {
		return VALID_AND_MAINTAINED_PRODUCTS.contains(productName);
	}


}
