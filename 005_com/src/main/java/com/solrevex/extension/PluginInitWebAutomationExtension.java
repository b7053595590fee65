package com.solrevex.extension;

import com.elnoza.io.http.HttpConnectionManager;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.metadata.JSONWriterDataContextMetaData;
import com.elnoza.objects.JSONWriterDataContextObject;
import com.elnoza.rest.RestConnectionConfigurator;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SplashScreen;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.ports.metadata.MetaDataFactory;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Properties;

public class PluginInitWebAutomationExtension {

    public static final String         PRODUCT_NAME        = "rmx_webautomation";
    /**
     * The key is read from the classpath when the class loads. getResourceAsStream yields null if
     * the resource is absent.
     */
    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
            PluginInitWebAutomationExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

    /**
     * Registers the meta data, the HTTP connection manager, the REST connection type and the
     * license handling of this extension.
     */
    public static void initPlugin() {
        MetaDataFactory.registerIOObjectMetaData(JSONWriterDataContextObject.class, JSONWriterDataContextMetaData.class);
        HttpConnectionManager.init();
        // register rest connection type
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        // With no configuration manager, the REST connection type is simply not registered.
        if (configManager != null) {
            configManager.register(new RestConnectionConfigurator());
        }
        // License parameters for PRODUCT_NAME are registered before the product is handed to the
        // license manager.
        LicenseManager.registerParameters(PRODUCT_NAME);
        try {
            // The anonymous subclass fills the history in its instance initializer. A date that
            // fails to parse raises ParseException, which the empty catch swallows, so
            // manageProduct is then skipped without notice.
            VersionHistory history = new VersionHistory() {

                {
                    put(new VersionNumber(1, 0), "2015-08-10");
                    put(new VersionNumber(2, 3, 423), "2020-04-15");
                }
            };
            // The current version comes from this history. Adding a newer entry changes what the
            // license manager receives.
            VersionNumber currentVersion = history.getLatestVersion();
            LicenseManager.manageProduct(PRODUCT_INFORMATION, currentVersion, history);
        } catch (ParseException e) {
            // unreachable.
        }
    }

    /**
     * This method is called in the GUI Thread! Do not perform long running operations here!
     *
     * @param mainframe
     */
    public static void initGui(MainFrame mainframe) {

    }

    /**
     * Hook for further checks after all operators have been registered.
     */
    public static void initFinalChecks() {
        // do nothing
    }

    /**
     * Hook to initialize the plugin manager. NOTE: No GUI support, because the plugin manager
     * initialization happens before the main window is created.
     */
    public static void initPluginManager() {
        // does nothing
    }

    /**
     * Hook to change the texts of the {@link SplashScreen}.
     */
    public static void initSplashTexts(SplashScreen splashScreen) {
        // do nothing
    }

    /**
     * Hook to change the about box properties.
     * 
     * @param aboutBoxProperties
     */
    public static void initAboutTexts(Properties aboutBoxProperties) {
        // do nothing
    }

    public static Boolean showAboutBox() {
        return true;
    }

    /**
     * Provides no separate operator stream.
     */
    public static InputStream getOperatorStream(ClassLoader classloader) {
        return null;
    }

}
