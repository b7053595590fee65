/*
 * Static entry points that hook a database extension into the host application. initPlugin
 * registers the product's license parameters and version history, and a SQL configurator (only
 * when a ConfigurationManager instance exists). It then registers a connection handler, refreshes
 * the database drivers, adds a tooltip renderer for QueryMetaData, and registers pool-related
 * parameters under the "database" namespace. initGui registers the SQL connection editor for the
 * configurator's type id and three renderers for QueryObject. The two remaining hooks are empty.
 */
package com.solrevex.extension;

import com.elnoza.database.DatabaseDriverManager;
import com.elnoza.database.configuration.SQLConfigurator;
import com.elnoza.database.connection.SQLConnectionHandler;
import com.elnoza.gui.connections.SQLConnectionGUIProvider;
import com.elnoza.gui.renderer.QueryObjectTableRenderer;
import com.elnoza.gui.renderer.QueryObjectXMLRenderer;
import com.elnoza.gui.renderer.SQLQueryRenderer;
import com.elnoza.gui.renderer.metadata.DatabaseTableMetaDataTableModel;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.metadata.MetaDataRendererFactory;
import com.solrevex.gui.metadata.MetaDataRendererFactoryRegistry;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationManager;

import java.awt.Component;
import java.text.ParseException;

public final class PluginInitDatabaseExtension {

	public static final String PRODUCT_NAME = "rmx_in_database";
	public static final String PRODUCT_NAMESPACE = "database";
	/**
	 * Built once when the class loads from a public key on the classpath; if that resource is
	 * absent, getResourceAsStream yields null and that null is what ProductInformation receives.
	 */
	public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME, PluginInitDatabaseExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

	/**
	 * Private constructor blocks instances, since every member is static.
	 */
	private PluginInitDatabaseExtension() {

	}

	public static void initPlugin() {

		LicenseManager.registerParameters(PRODUCT_NAME);

		// register product
		try {
			// Anonymous subclass whose instance initializer fills the history with version numbers
			// and date strings. Something in this block declares ParseException, which the catch
			// below swallows. When it arises before manageProduct, the product is left
			// unregistered, yet the rest of initPlugin still runs.
			VersionHistory history = new VersionHistory() {

				{
					put(new VersionNumber(2, 0, 0), "2018-08-29");
					put(new VersionNumber(2, 3, 423), "2020-04-15");

				}
			};
			VersionNumber currentVersion = history.getLatestVersion();
			LicenseManager.manageProduct(PRODUCT_INFORMATION, currentVersion, history);
		} catch (ParseException e) {
			// should not happen as we put dates manually and do not use user input to parse
		}

		ConfigurationManager configManager = ConfigurationManager.getInstance();
		// getInstance may return null here, in which case the SQL configurator is simply not
		// registered and the method continues.
		if (configManager != null) {
			configManager.register(new SQLConfigurator());
		}
		ConnectionAdapterHandler.registerHandler(new SQLConnectionHandler());

		// Runs after the SQL connection handler is registered and before any pool parameters
		// exist.
		DatabaseDriverManager.getInstance().updateAllDrivers();

		// create and register a tool tip renderer for the "QueryMetaData" class
		MetaDataRendererFactoryRegistry.getInstance().register(new MetaDataRendererFactory() {
			@Override
			public Class<? extends MetaData> getSupportedClass() {
				// The registry uses this class to pick this factory for QueryMetaData.
				return QueryMetaData.class;
			}

			@Override
			public Component createRenderer(MetaData metaData) {
				// The cast assumes the registry only hands this factory QueryMetaData instances;
				// any other MetaData would throw ClassCastException.
				return DatabaseTableMetaDataTableModel.makeTableForToolTip((QueryMetaData) metaData);
			}

		});
		// Key is "rmx_in_database.max_number_pools", default 50. The bounds are the full int
		// range, so the type itself accepts zero and negative values.
		ParameterService.registerParameter(new ParameterTypeInt(PRODUCT_NAME + ".max_number_pools",
				"This SolreVex Extension creates a pool of connection for each unique jdbc url. This parameter limits the number of said pools.", Integer.MIN_VALUE, Integer.MAX_VALUE, 50),
				PRODUCT_NAMESPACE);
		// Key "rmx_in_database.max_pool_size", default 20, again with the full int range as
		// bounds.
		ParameterService.registerParameter(
				new ParameterTypeInt(PRODUCT_NAME + ".max_pool_size",
						"This SolrevexExtension creates a pool of connections for each unique jdbc url. Each pool contains a defined number of connection. That limit can be defined here.",
						Integer.MIN_VALUE, Integer.MAX_VALUE, 20),
				PRODUCT_NAMESPACE);
		// A long parameter defaulting to -1, which the description defines as an unlimited wait in
		// milliseconds.
		ParameterService.registerParameter(new ParameterTypeLong(PRODUCT_NAME + ".max_wait_time",
				"Defines the max time in milliseconds (-1 for unlimited) this Extension waits after a Pool reaches its max number of Connections and an Operator waits for a used Connection to be released."
						+ " If no Connection is released in that time period and no new Connection can be made since the max number inside that pool is already reached,"
						+ " then the requesting operation will be denied a Connection.",
				Long.MIN_VALUE, Long.MAX_VALUE, -1L),
				PRODUCT_NAMESPACE);

		// parameter for the connection extension provided by the driver manager
		ParameterService.registerParameter(DatabaseDriverManager.getConnectionExtensionParameterType(), PRODUCT_NAMESPACE);
	}

	/**
	 * Registers the editor of SQL connections and the views of query objects.
	 */
	public static void initGui(MainFrame mainframe) {
		// Uses the same SQLConfigurator.TYPE_ID as the configurator registered in initPlugin,
		// linking the editor to that connection type.
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new SQLConnectionGUIProvider(), SQLConfigurator.TYPE_ID);
		// Three renderers are registered for the same QueryObject class, one after another: table,
		// XML, then SQL query.
		RendererService.registerRenderer(QueryObject.class, new QueryObjectTableRenderer());
		RendererService.registerRenderer(QueryObject.class, new QueryObjectXMLRenderer());
		RendererService.registerRenderer(QueryObject.class, new SQLQueryRenderer());
	}


	/**
	 * Empty hook, as is initPluginManager below.
	 */
	public static void initFinalChecks() {
		// currently not needed
	}

	public static void initPluginManager() {
		// currently not needed
	}
}
