/*
 * Connects the extension to the platform at startup. initPlugin registers the cache settings, the
 * license parameters, a connection configurator and the managed product version, and initGui
 * registers the renderers for indexed objects and an action in the process view.
 * PRODUCT_INFORMATION is built once, when the class loads, and operators such as
 * GroupIntoIndexOperator return it as their product information. getParameterValue reads settings
 * such as those registered here, falling back to a prefixed key.
 */
package com.solrevex.extension;

import com.elnoza.gui.event.ShiftOperatorsAction;
import com.elnoza.gui.renderer.IndexedIOObjectsCollectionRenderer;
import com.elnoza.gui.renderer.IndexedModelRenderer;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.objects.indexed.IndexedModel;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationManager;

import java.text.ParseException;

/**
 * Static class handled on startup by the SolreVex Studio plugin loader mechanism.
 *
 */
public final class PluginInitJackhammerExtension {

	/**
	 * Prefixes the setting keys below and names the product for the license manager.
	 */
	public static final String PRODUCT_NAME = "rmx_toolkit";

	/**
	 * The public key is read from the classpath once, when this class is loaded.
	 */
	public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
			PluginInitJackhammerExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

	private PluginInitJackhammerExtension() {

	}

	/**
	 * Registers the cache settings, the license parameters and the managed product version.
	 */
	public static void initPlugin() {
		// The third argument marks the directory setting as optional; all three settings are filed
		// under the "Toolkit" group.
		ParameterService.registerParameter(new ParameterTypeDirectory(PRODUCT_NAME + ".data_directory",
				"The directory where the cache file is stored. If not set, the temporary directory is used.", true),
				"Toolkit");
		ParameterService.registerParameter(new ParameterTypeBoolean(PRODUCT_NAME + ".use_memory_mapped_files",
				"Use memory mapped files for the cache, if the system supports them.", false), "Toolkit");
		// Limited to between 1 and Integer.MAX_VALUE megabytes, with 1024 as the default.
		ParameterService.registerParameter(new ParameterTypeInt(PRODUCT_NAME + ".maximal_cache_size",
				"The maximal size of the cache in megabyte.", 1, Integer.MAX_VALUE, 1024), "Toolkit");

		LicenseManager.registerParameters(PRODUCT_NAME);
		ConfigurationManager.getInstance().register(new RemoteFileConnectionConfigurator());

		try {
			// An anonymous subclass whose instance initializer adds the one known version along
			// with its release date string.
			VersionHistory history = new VersionHistory() {

				{
					put(new VersionNumber(1, 0, 0), "2020-04-15");
				}
			};
			// The latest version in the history is passed as the version being managed, so adding
			// a newer entry above is enough to change it.
			LicenseManager.manageProduct(PRODUCT_INFORMATION, history.getLatestVersion(), history);
		} catch (ParseException e) {
			// should not happen as we put dates manually and do not use user input to parse
		}
	}

	/**
	 * Registers the views of indexed objects and models, and the action making room right of the
	 * selected operators.
	 */
	public static void initGui(MainFrame mainframe) {
		RendererService.registerRenderer(IndexedIOObjectsCollection.class, new IndexedIOObjectsCollectionRenderer());
		RendererService.registerRenderer(IndexedModel.class, new IndexedModelRenderer());
		// The action is added to the main frame's process view, so this must run after that view
		// exists.
		mainframe.getProcessView().addAction(new ShiftOperatorsAction());
	}

	/**
	 * Empty; nothing needs checking at this stage, and initPluginManager is empty as well.
	 */
	public static void initFinalChecks() {}

	public static void initPluginManager() {}

	/**
	 * @return the value of the setting, else of the setting prefixed with "solrevex.", else null
	 */
	public static String getParameterValue(String parameterName) {
		// For example, if "rmx_toolkit.maximal_cache_size" is not set, the value of
		// "solrevex.rmx_toolkit.maximal_cache_size" is tried; null comes back only when neither
		// key is set.
		String parameterValue = ParameterService.getParameterValue(parameterName);
		if (parameterValue == null) {
			parameterValue = ParameterService.getParameterValue("solrevex." + parameterName);
		}
		return parameterValue;
	}
}
