package com.solrevex.extension;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.mail.MailConnectionConfigurator;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SplashScreen;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Properties;

/**
 * Static class handled on startup by the SolreVex Studio plugin loader mechanism.
 *
 */
public class PluginInitAdvancedReportingExtension {

	public static final String PRODUCT_NAME = "rmx_adv_reporting";

	/**
	 * The public key is read from the classpath once, when this class is loaded.
	 */
	public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
			PluginInitAdvancedReportingExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

	/**
	 * Registers the mail connection handler, the license parameters and the managed product
	 * versions.
	 */
	public static void initPlugin() {
		// The same mail configurator is also registered with the configuration manager below.
		ConnectionAdapterHandler.registerHandler(MailConnectionConfigurator.INSTANCE);

		LicenseManager.registerParameters(PRODUCT_NAME);

		{

			try {
				// A release needs an entry in this history, because the managed version is taken
				// from it rather than set separately.
				VersionHistory history = new VersionHistory() {

					{
						put(new VersionNumber(0, 0, 1), "2017-02-09");
						put(new VersionNumber(1, 0, 0), "2017-02-10");
						put(new VersionNumber(1, 1, 1), "2017-04-03");
						put(new VersionNumber(2, 3, 434), "2020-04-15");
						put(new VersionNumber(2, 5, 0), "2020-11-10");
					}
				};
				VersionNumber currentVersion = history.getLatestVersion();
				LicenseManager.manageProduct(PRODUCT_INFORMATION, currentVersion, history);
			} catch (ParseException e) {
			}
			// This step runs even when the version history fails to parse. Registration is skipped
			// if no configuration manager instance exists.
			ConfigurationManager configManager = ConfigurationManager.getInstance();
			if (configManager != null) {
				configManager.register(MailConnectionConfigurator.INSTANCE);
			}
		}
	}

	public static void initGui(final MainFrame mainframe) {}

	public static void initFinalChecks() {
		// do nothing here at the moment
	}

	public static void initPluginManager() {
		// do nothing here at the moment
	}

	/**
	 * Method for adding additional splash screen texts as early as possible.
	 *
	 * @param splashScreen
	 *            {@link SplashScreen} to add text to
	 */
	public static void initSplashTexts(SplashScreen splashScreen) {}

	/**
	 * Method for adding additional about texts.
	 *
	 * @param aboutBoxProperties
	 *            {@link Properties} to add text to
	 */
	public static void initAboutTexts(Properties aboutBoxProperties) {

	}

	/**
	 * Do you like to show an about icon in the about box?
	 *
	 * @return true show / false do not show
	 */
	public static Boolean showAboutBox() {
		return true;
	}

	/**
	 * Operator stream of this plugin.
	 *
	 * @return always null
	 */
	public static InputStream getOperatorStream(ClassLoader classLoader) {
		return null;
	}

	public static String getParameterValue(String parameterName) {
		// The plain key is checked first, then the "solrevex."-prefixed one. For example, "x"
		// falls back to "solrevex.x". The result is null if neither key is set.
		String parameterValue = ParameterService.getParameterValue(parameterName);
		if (parameterValue == null) {
			parameterValue = ParameterService.getParameterValue("solrevex." + parameterName);
		}
		return parameterValue;
	}
}
