package com.solrevex.extension;

import com.elnoza.gui.connections.RestConnectionGUI;
import com.elnoza.io.http.HttpConnectionManager;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.metadata.JSONWriterDataContextMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.objects.JSONWriterDataContextObject;
import com.elnoza.rest.RestConnectionConfigurator;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SplashScreen;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.ports.metadata.MetaDataFactory;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Properties;

/**
 * This class is called by reflection from the {@link com.solrevex.tools.plugin.Plugin} class at
 * the specific stages of SolreVex Studio's startup. It is necessary that this class exists or
 * else the plugin cannot load. The {@link com.solrevex.tools.plugin.Plugin} class calls
 * the methods by reflection.
 *
 */
public class PluginInitWebAutomationExtension {

    /**
     * The same key names the license parameters and the product information below.
     */
    public static final String PRODUCT_NAME = "rmx_webautomation";
    public static final ProductInformation PRODUCT_INFORMATION;
    static {
        // Runs once when the class loads, reading the public key resource bundled with the
        // extension.
        PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
                PluginInitWebAutomationExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));
    }

    public static void initPlugin() {
        // Ports carrying these object types get the matching meta data classes.
        MetaDataFactory.registerIOObjectMetaData(JSONWriterDataContextObject.class, JSONWriterDataContextMetaData.class);
        MetaDataFactory.registerIOObjectMetaData(JSONParserSpecificationObject.class, JSONParserSpecificationMetaData.class);

        HttpConnectionManager.init();
        // After this, REST connections can be handled through the configurator's type.
        ConnectionAdapterHandler.registerHandler(RestConnectionConfigurator.INSTANCE);
        // The REST operators look the connections up by this type in the configuration manager.
        ConfigurationManager.getInstance().register(RestConnectionConfigurator.INSTANCE);

        LicenseManager.registerParameters(PRODUCT_NAME);
        VersionHistory history;
        // A ParseException leaves the block before manageProduct runs and is ignored, so
        // initPlugin still returns normally.
        try {
            // Anonymous subclass whose instance initializer fills the history, one put per
            // released version.
            history = new VersionHistory() {

                {
                    put(new VersionNumber(1, 0), "2015-08-10");
                    put(new VersionNumber(2, 3, 423), "2020-04-15");
                    // Web Automation 2.5.0
                    put(new VersionNumber(2, 5), "2020-10-19");
                    // Web Automation 2.5.1
                    put(new VersionNumber(2, 5, 1), "2020-11-02");
                    // Web Automation 2.5.2
                    put(new VersionNumber(2, 5, 2), "2020-11-06");
                    // Web Automation 2.5.4
                    put(new VersionNumber(2, 5, 4), "2020-11-23");
                    // Web Automation 2.5.5
                    put(new VersionNumber(2, 5, 5), "2021-03-04");
                }

            };
            // The current version comes from the history, so a new release needs its own put
            // above.
            VersionNumber currentVersion = history.getLatestVersion();

            LicenseManager.manageProduct(PRODUCT_INFORMATION, currentVersion, history);
        } catch (ParseException e) {}
    }

    /**
     * Initialize the GUI of this extension, e.g. register Renderers, Icons, etc.
     *
     */
    public static void initGui(MainFrame mainframe) {
        // Binds the REST connection GUI to the configurator's type; initPlugin registers the
        // configurator for the same connections.
        ConnectionGUIRegistry.INSTANCE.registerGUIProvider(RestConnectionGUI::new, RestConnectionConfigurator.INSTANCE.getType());
    }

    public static void initFinalChecks() {
        /* Nothing to do */
    }

    /**
     * This method is used to install update managers for extensions using the package manager.
     *
     */
    public static void initPluginManager() {
        /* Nothing to do; no package manager is used by Web Automation */
    }

    /**
     * This method is called to initialize additional splash screen texts
     *
     */
    public static void initSplashTexts(SplashScreen splashScreen) {
        /* Nothing to do */
    }

    /**
     * This method is called to initialize additional about box texts
     *
     */
    public static void initAboutTexts(Properties aboutBoxProperties) {
        /* Nothing to do */
    }

    /**
     * This method is called to determine whether an about box should be shown. If this plugin exists
     * the visualization of another plugin should be preferred.
     *
     */
    public static Boolean showAboutBox() {
        // The about box is always shown.
        return true;
    }

    /**
     * Returns no additional operator description stream.
     *
     */
    public static InputStream getOperatorStream(ClassLoader loader) {
        // null means no additional operator descriptions are supplied.
        return null;
    }

}
