/*
 * Startup hooks for the plugin loader. When the class is loaded, the product information is built
 * once from the product name and a public key resource. initPlugin then registers the license
 * parameters and hands the product and its version history to the license manager. The other hooks
 * have nothing to do.
 */
package com.solrevex.extension;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.VersionNumber;

import java.text.ParseException;

/**
 * Static class handled on startup by the SolreVex Studio plugin loader mechanism.
 *
 */
public final class PluginInitStatisticsExtension {

	/**
	 * The same name is used both for registering the parameters and for building the product
	 * information.
	 */
	public static final String PRODUCT_NAME = "rmx_statistics";

	/**
	 * The public key is read from the classpath once, when this class is loaded.
	 */
	public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
			PluginInitStatisticsExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

	private PluginInitStatisticsExtension() {

	}

	/**
	 * Registers the license parameters and the managed product version.
	 */
	public static void initPlugin() {
		// Parameters are registered before the product is managed.
		LicenseManager.registerParameters(PRODUCT_NAME);

		try {
			// An instance initializer adds the single known version, so the latest version is that
			// entry.
			VersionHistory history = new VersionHistory() {

				{
					put(new VersionNumber(1, 0, 0), "2020-04-15");
				}
			};
			LicenseManager.manageProduct(PRODUCT_INFORMATION, history.getLatestVersion(), history);
		} catch (ParseException e) {
			// should not happen as we put dates manually and do not use user input to parse
		}
	}

	/**
	 * No work is done at the GUI, final-check or plugin-manager stages.
	 */
	public static void initGui(MainFrame mainframe) {}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}
}
