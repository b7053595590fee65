package com.elnoza.license;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.ParameterService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The LicenseManager managed all licenses of all plugins. It provides functions to valid all
 * products. And offers details one the different products.
 *
 */
public class LicenseManager {

	/** The suffix behind the product-key. Used for extending key search */
	public static final String PARAMETER_SUFFIX_EMAIL = ".email";

	/** The suffix behind the product-key. Used for extending key search */
	public static final String PARAMETER_SUFFIX_LICENSE_KEY = ".license_key";

	/** All products managed by this License Manager */
	private static final Set<String> MANAGED_PRODUCTS = new HashSet<>();

	/** All managed licenses stored by product key */
	private static final HashMap<String, License> PRODUCT_LICENSES = new HashMap<>();

	/** All managed version histories stored by product key */
	private static final HashMap<String, VersionHistory> PRODUCT_HISTORIES = new HashMap<>();

	/** All managed product versions stored by product key */
	private static final HashMap<String, VersionNumber> PRODUCT_VERSIONS = new HashMap<>();

	/** All managed product information stored by product key */
	private static final HashMap<String, ProductInformation> PRODUCT_INFORMATIONS = new HashMap<>();

	/** All valid and maintained, managed, plugin product keys */
	private static final Set<String> VALID_AND_MAINTAINED_PRODUCTS = new HashSet<>();

	/** All valid, managed, plugin product keys */
	private static final Set<String> VALID_PRODUCTS = new HashSet<>();

	/** Logger for this class */
	private static Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());

	/**
	 * Register to parameters for licensing a product. License Key can have multiple fragments if
	 * their consecutive numbers are appended. Example license_key, license_key_1, license_key_2,
	 * etc
	 * 
	 * @param productName
	 */
	public static void registerParameters(String productName) {
		// Both keys are the product name plus a suffix, so "foo" registers "foo.license_key" and
		// "foo.email". The getters read these same keys first and then the "solrevex."-prefixed
		// ones.
		ParameterType typeLicenseKey = new ParameterTypeString(productName + PARAMETER_SUFFIX_LICENSE_KEY, "This is the license key you received after purchasing this extension.");
		ParameterType typeEmail = new ParameterTypeString(productName + PARAMETER_SUFFIX_EMAIL, "This is the email address you registered this extension for. Please not that only the correct combination of license key and email will work.");
		ParameterService.registerParameter(typeLicenseKey, "Licenses");
		ParameterService.registerParameter(typeEmail, "Licenses");
	}

	/**
	 * Register a product at the License Manager. After the product is registered, it will be
	 * updated and validated.
	 * 
	 * @param productInformation
	 * @param productVersion
	 * @param versionHistory
	 */
	public static void manageProduct(ProductInformation productInformation, VersionNumber productVersion, VersionHistory versionHistory) {
		// The product name is the key in every map. Managing the same name again overwrites its
		// information, version and history and runs update again.
		String productName = productInformation.getProductName();
		MANAGED_PRODUCTS.add(productName);
		PRODUCT_HISTORIES.put(productName, versionHistory);
		PRODUCT_VERSIONS.put(productName, productVersion);
		PRODUCT_INFORMATIONS.put(productName, productInformation);
		// update reads PRODUCT_INFORMATIONS, so the puts above must come first.
		update(productName);
	}

	/**
	 * Update license infos of the given product key. Requires a registered product key.
	 * 
	 * @param productName
	 */
	public static void update(String productName) {
		// Never null; it is empty when no key or fragment was found. The email address may be null
		// or empty.
		String licenseKey = getLicenseKey(productName);
		String emailAddress = getEmailAddress(productName);
		// With an empty key nothing is stored and neither set changes. Products are only ever
		// added to the valid sets here, never removed.
		if (!licenseKey.isEmpty()) {
			try {
				// Requires the product to have been passed to manageProduct; otherwise
				// PRODUCT_INFORMATIONS has no entry and getProductPublicKey is called on null.
				License license = new License(PRODUCT_INFORMATIONS.get(productName).getProductPublicKey(), licenseKey);
				// The license is stored before it is checked, so getLicense can return a license
				// that failed validation.
				PRODUCT_LICENSES.put(productName, license);
				if (license.isValid(productName, emailAddress)) {
					System.out.println(productName + ": License Valid");
					LOGGER.log(Level.INFO, productName + ": License Valid");
					VALID_PRODUCTS.add(productName);
					// Maintenance is only checked for valid licenses, so
					// VALID_AND_MAINTAINED_PRODUCTS is always a subset of VALID_PRODUCTS.
					if (license.isMaintained(PRODUCT_VERSIONS.get(productName), PRODUCT_HISTORIES.get(productName))) {
						VALID_AND_MAINTAINED_PRODUCTS.add(productName);
					}
				}
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Checks server parameters for given product / plugin key and returns stored email for this
	 * license
	 * 
	 * @param productName
	 */
	public static String getEmailAddress(String productName) {
		String emailAddress = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_EMAIL);
		// A null or empty value both trigger the "solrevex."-prefixed lookup. The result can
		// still be null or empty.
		if (emailAddress == null || emailAddress.isEmpty()) {
			emailAddress = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_EMAIL);
			System.out.println(productName + ": Using Server-FallBack for Licensee...");
			LOGGER.log(Level.INFO, productName + ": Using Server-FallBack for Licensee...");
		}
		if (emailAddress != null && !emailAddress.isEmpty()) {
			System.out.println(productName + ": Found Licensee Email '" + emailAddress + "'");
			LOGGER.log(Level.INFO, productName + ": Found Licensee Email '" + emailAddress + "'");
		} else {
			System.out.println(productName + ": No Licensee Email found!");
			LOGGER.log(Level.WARNING, productName + ": No Licensee Email found!");
		}
		return emailAddress;
	}

	/**
	 * Checks server parameters for given product / plugin key and returns stored license key
	 * 
	 * @param productName
	 */
	public static String getLicenseKey(String productName) {
		StringBuilder builder = new StringBuilder();
		String licenseKeyFragment = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_LICENSE_KEY);
		if (licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
			licenseKeyFragment = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_LICENSE_KEY);
			// Logged whenever the direct key is null or empty, whether or not the fallback finds
			// anything.
			System.out.println(productName + ": Using Server-FallBack for License Key...");
			LOGGER.log(Level.INFO, productName + ": Using Server-FallBack for License Key...");
		}
		// Fragments are trimmed and appended in index order. For example, base "AB", "_1" = "CD",
		// "_2" = "EF" and no "_3" give "ABCDEF". The "i == 1" test makes the first pass run even
		// when the base key is null, so "_1", "_2", … are still read. The loop stops at the first
		// index whose fallback lookup returns null; an empty, non-null fragment adds nothing and
		// the search goes on.
		int i = 1;
		while (licenseKeyFragment != null || i == 1) {
			if (licenseKeyFragment != null) {
				builder.append(licenseKeyFragment.trim());
			}
			licenseKeyFragment = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
			if (licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
				licenseKeyFragment = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
				if (licenseKeyFragment != null && !licenseKeyFragment.isEmpty()) {
					System.out.println(productName + ": Using Server-Fallback for License Key Fragments...");
					LOGGER.log(Level.INFO, productName + ": Using Server-Fallback for License Key Fragments...");
				}
			}
			if (licenseKeyFragment != null && !licenseKeyFragment.isEmpty()) {
				System.out.println(productName + ": Found " + i + ". License Key Fragment");
				LOGGER.log(Level.INFO, productName + ": Found " + i + ". License Key Fragment");
			}
			i++;
		}
		String licenseKey = builder.toString();
		if (licenseKey != null && !licenseKey.isEmpty()) {
			// Only the first five characters are logged; a shorter key is logged whole.
			String prefix = licenseKey.substring(0, Math.min(5, licenseKey.length()));
			System.out.println(productName + ": Found License Key '" + prefix + "...'");
			LOGGER.log(Level.INFO, productName + ": Found License Key '" + prefix + "...'");
		} else {
			System.out.println(productName + ": No License Key found!");
			LOGGER.log(Level.WARNING, productName + ": No License Key found!");
		}
		return licenseKey;
	}

	/**
	 * Returns true if given product key has a valid license key associated
	 * 
	 * @param productName
	 */
	public static boolean isLicenseValid(String productName) {
		// Reflects only what update has recorded; false for a product that was never updated.
		return VALID_PRODUCTS.contains(productName);
	}
	
	/**
	 * Returns the license stored for the given product key, or null if there is none
	 * 
	 * @param productName
	 */
	public static License getLicense(String productName) {
		return PRODUCT_LICENSES.get(productName);
	}

	/**
	 * Returns true if given product key has a valid license key associated,
	 * which is not outdated
	 * 
	 * @param productName
	 */
	public static boolean isLicenseValidAndMaintained(String productName) {
		// False whenever isLicenseValid is false, because only valid products are checked for
		// maintenance.
		return VALID_AND_MAINTAINED_PRODUCTS.contains(productName);
	}
}
