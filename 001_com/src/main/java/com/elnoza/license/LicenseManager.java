package com.elnoza.license;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.ParameterService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the class which manages licenses. This class manages the products' licenses, the
 * product versions and their matching version histories.
 */
public class LicenseManager {

	public static final String PARAMETER_SUFFIX_EMAIL = ".email";

	public static final String PARAMETER_SUFFIX_LICENSE_KEY = ".license_key";

    private static final Set<String> MANAGED_PRODUCTS = new HashSet<>();

    private static final HashMap<String, License> PRODUCT_LICENSES = new HashMap<>();

    private static final HashMap<String, VersionHistory> PRODUCT_HISTORIES = new HashMap<>();

    private static final HashMap<String, VersionNumber> PRODUCT_VERSIONS = new HashMap<>();

    private static final HashMap<String, ProductInformation> PRODUCT_INFORMATIONS = new HashMap<>();

	/**
	 * Products are only added to these sets, never removed, so a positive result holds for the
	 * rest of the run.
	 */
	private static final Set<String> VALID_AND_MAINTAINED_PRODUCTS = new HashSet<>();
    private static final Set<String> VALID_PRODUCTS = new HashSet<>();

	private static Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());

	/**
	 * The three counters are shared by all products. logState keeps the last message level so
	 * repeated updates do not repeat a message. The other two reach 1 after the first lookup, so
	 * later lookups print nothing for any product.
	 */
	private static int logState = 0;
	private static int logEmailState = 0;
	private static int logKeyState = 0;

	/**
	 * Registers "<product>.license_key" and "<product>.email" under the "Licenses" group.
	 */
	public static void registerParameters(final String productName) {
		ParameterService.registerParameter(new ParameterTypeString(productName + PARAMETER_SUFFIX_LICENSE_KEY,
				"This is the license key you received after purchasing this extension."), "Licenses");
		ParameterService.registerParameter(new ParameterTypeString(productName + PARAMETER_SUFFIX_EMAIL,
				"This is the email address you registered this extension for. Please not that only the correct combination of license key and email will work."),
				"Licenses");
	}

	/**
	 * Use this method to manage the product described by the given product information and version
	 * number. The product version is used to check the maintenance contract / period during the
	 * license check.
	 *
	 * @param productInformation
	 *            the product's name and public key
	 * @param productVersion
	 *            the product's version number
	 * @param versionHistory
	 *            the product's version history
	 */
	public static void manageProduct(final ProductInformation productInformation, final VersionNumber productVersion, VersionHistory versionHistory) {
		// The maps are filled before update runs because update reads the product information,
		// version and history from them.
		final String productName = productInformation.getProductName();
        MANAGED_PRODUCTS.add(productName);
        PRODUCT_HISTORIES.put(productName, versionHistory);
        PRODUCT_VERSIONS.put(productName, productVersion);
        PRODUCT_INFORMATIONS.put(productName, productInformation);
        update(productName);

	}

	/**
	 * @param productName
	 *            the product's name
	 * @return the registered version of the product or {@code null} if it is not managed
	 */
	public static VersionNumber getCurrentVersion(final String productName) {
        return PRODUCT_VERSIONS.get(productName);
	}

	/**
	 * Updates the license for the specified product name.
	 *
	 * @param productName
	 *            the product name
	 */
	public static void update(final String productName) {
		final String licenseKey = getLicenseKey(productName);
		final String emailAddress = getEmailAddress(productName);
		// getLicenseKey returns empty rather than null. With no key, no license is stored and the
		// product enters neither set.
		if (!licenseKey.isEmpty()) {
			try {
				final License license = new License(PRODUCT_INFORMATIONS.get(productName).getProductPublicKey(), licenseKey);
                PRODUCT_LICENSES.put(productName, license);
				if (license.isValid(productName, emailAddress)) {
					if (logState < 1) {
						System.out.println(productName + ": License valid from " + license.getLicenseDateStart() + " until "
								+ license.getLicenseDateEnd());
						LOGGER.log(Level.INFO, productName + ": License valid from " + license.getLicenseDateStart() + " until "
								+ license.getLicenseDateEnd());
						logState = 1;
					}
                    VALID_PRODUCTS.add(productName);
					if (license.isMaintained(PRODUCT_VERSIONS.get(productName), PRODUCT_HISTORIES.get(productName))) {
						if (logState < 2) {
							System.out.println(productName + ": Supported until " + license.getMaintenanceDateEnd());
							LOGGER.log(Level.INFO, productName + ": Supported until " + license.getMaintenanceDateEnd());
							logState = 2;
						}
						VALID_AND_MAINTAINED_PRODUCTS.add(productName);
					}
				} else if (!license.isMatching(productName, emailAddress)) {
					if (logState >= 0) {
						System.err.println(productName + ": License not for product " + productName + " and user " + emailAddress);
						LOGGER.log(Level.WARNING,
								productName + ": License not for product " + productName + " and user " + emailAddress);
						logState = -1;
					}
				} else {
					if (logState > -2) {
						System.err.println(productName + ": License expired! Was valid only until " + license.getLicenseDateEnd());
						LOGGER.log(Level.WARNING,
								productName + ": License expired! Was valid only until " + license.getLicenseDateEnd());
						logState = -2;
					}
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the licensee's email address from the settings, falling back to the server setting.
	 *
	 * @param productName
	 *            the product's name
	 * @return the email address or {@code null} if none is set
	 */
	public static String getEmailAddress(final String productName) {
		// The local setting is used first. An unset or empty value falls back to the same name
		// prefixed with "solrevex.".
		String emailAddress = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_EMAIL);
		if (emailAddress == null || emailAddress.isEmpty()) {
			emailAddress = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_EMAIL);
			if (logEmailState == 0) {
				System.out.println(productName + ": Using Server-FallBack for Licensee...");
				LOGGER.log(Level.INFO, productName + ": Using Server-FallBack for Licensee...");
			}
		}
		if (logEmailState == 0) {
			if (emailAddress != null && !emailAddress.isEmpty()) {
				System.out.println(productName + ": Found Licensee Email '" + emailAddress + "'");
				LOGGER.log(Level.INFO, productName + ": Found Licensee Email '" + emailAddress + "'");
			} else {
				System.out.println(productName + ": No Licensee Email found!");
				LOGGER.log(Level.WARNING, productName + ": No Licensee Email found!");
			}
		}
		logEmailState = 1;
		return emailAddress;
	}

	/**
	 * Reads the license key from the settings and joins it with its numbered fragments.
	 *
	 * @param productName
	 *            the product's name
	 * @return the license key, empty if none is set
	 */
	public static String getLicenseKey(final String productName) {
		final StringBuilder builder = new StringBuilder();
		String licenseKeyFragment = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_LICENSE_KEY);
		if (licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
			licenseKeyFragment = ParameterService
					.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_LICENSE_KEY);
			if (logKeyState == 0) {
				System.out.println(productName + ": Using Server-FallBack for License Key...");
				LOGGER.log(Level.INFO, productName + ": Using Server-FallBack for License Key...");
			}
		}

		// The first pass always runs, even with no base key, so numbered fragments alone also
		// work. The base key and then "_1", "_2", … are trimmed and appended until a fragment is
		// null after the fallback. For example, key "AB", "_1" "CD" and "_2" unset give "ABCD".
		for (int i = 1; licenseKeyFragment != null || i == 1; i++) {
			if (licenseKeyFragment != null) {
				builder.append(licenseKeyFragment.trim());
			}
			licenseKeyFragment = ParameterService
					.getParameterValue(productName + PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
			if (licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
				// Server-FallBack
				licenseKeyFragment = ParameterService
						.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
				if (logKeyState == 0 && (licenseKeyFragment != null && !licenseKeyFragment.isEmpty())) {
					System.out.println(productName + ": Using Server-Fallback for License Key Fragments...");
					LOGGER.log(Level.INFO, productName + ": Using Server-Fallback for License Key Fragments...");
				}
			}

			if (logKeyState == 0 && (licenseKeyFragment != null && !licenseKeyFragment.isEmpty())) {
				System.out.println(productName + ": Found " + i + ". License Key Fragment");
				LOGGER.log(Level.INFO, productName + ": Found " + i + ". License Key Fragment");
			}
		}

		final String licenseKey = builder.toString();
		if (logKeyState == 0) {
			if (licenseKey != null && !licenseKey.isEmpty()) {
				// Only keys longer than six characters are shortened to their first five
				// characters. A key of exactly six characters is printed whole.
				if (licenseKey.length() > 6) {
					System.out.println(productName + ": Found License Key '" + licenseKey.substring(0, 5) + "...'");
					LOGGER.log(Level.INFO,
							productName + ": Found License Key '" + licenseKey.substring(0, 5) + "...'");
				} else {
					System.out.println(productName + ": Found License Key '" + licenseKey + "'");
					LOGGER.log(Level.INFO,
							productName + ": Found License Key '" + licenseKey + "'");
				}
			} else {
				System.out.println(productName + ": No License Key found!");
				LOGGER.log(Level.WARNING, productName + ": No License Key found!");
			}
		}
		logKeyState = 1;
		return licenseKey;
	}

	/**
	 * Indicates whether the license for the given product name is valid.
	 *
	 * @param productName
	 *            the product name
	 * @return {@code true} if the license is valid; {@code false} otherwise
	 */
	public static boolean isLicenseValid(final String productName) {
        // A cached positive answer skips the settings. A negative answer runs update again, which
        // rereads the settings and decrypts the key each time.
        if (VALID_PRODUCTS.contains(productName)) {
			return true;
		}

		update(productName);
        return VALID_PRODUCTS.contains(productName);
	}

	/**
	 * Retrieves the product's license.
	 *
	 * @param productName
	 *            the product's name
	 * @return the product's license or {@code null} if no license has been loaded for it
	 */
	public static License getLicense(final String productName) {
        return PRODUCT_LICENSES.get(productName);
	}

	/**
	 * Indicates whether the license for the given product name is valid and the product is currently
	 * maintained.
	 *
	 * @param productName
	 *            the product name
	 * @return {@code true} if the license is valid and the product is in its maintenance period;
	 *         {@code false} otherwise
	 */
	public static boolean isLicenseValidAndMaintained(final String productName) {
        // This has the same caching as isLicenseValid. A product that is valid but not maintained
        // reruns update on every call.
        if (VALID_AND_MAINTAINED_PRODUCTS.contains(productName)) {
			return true;
		}

		update(productName);
        return VALID_AND_MAINTAINED_PRODUCTS.contains(productName);
	}

	/**
	 * Retrieves the version history for this product.
	 *
	 * @param productName
	 *            the product's name
	 * @return the local version history or {@code null} if the product is not managed
	 */
	public static VersionHistory getVersionHistory(final String productName) {
        return PRODUCT_HISTORIES.get(productName);
	}
}
