/*
 * Static start-up hooks for the WebApps plugin. initPlugin registers three WebApps settings,
 * license data with a version history, and a read-only repository of static web content found on
 * the class path. It also registers two property cell editors and a bcrypt expression function.
 * The version worked out in the license step is reused to name the repository, so that step has to
 * run first. initGui adds two dockable panels only when the execution mode has a main frame, and
 * getParameterValue looks a setting up by its plain name and then by a prefixed name.
 */
package com.solrevex.extension;

import com.elnoza.gui.ButtonValueCellEditor;
import com.elnoza.gui.panels.DevelopmentSessionPanel;
import com.elnoza.gui.panels.WebAppConfigurationPanel;
import com.elnoza.gui.parameter.ParameterTypeButton;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.parameter.ParameterTypeWebAppVariables;
import com.elnoza.parameter.WebAppVariablesValueCellEditor;
import com.elnoza.repository.FileSystemRepository;
import com.elnoza.tools.expressions.BcryptPasswordHashFunction;
import com.solrevex.SolreVex;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;
import com.solrevex.tools.expression.Constant;
import com.solrevex.tools.expression.ExpressionParserModule;
import com.solrevex.tools.expression.ExpressionRegistry;
import com.solrevex.tools.expression.Function;

import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This class initializes all static members for this plugin.
 */
public final class PluginInitWebAppBuilderExtension {

    /**
     * PRODUCT_NAME also prefixes every setting key below, giving for example
     * "rmx_webapp_builder.data_directory".
     */
    public static final String PRODUCT_NAME = "rmx_webapp_builder";

    /**
     * The public key is read from the class path when this class is initialized.
     */
    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
            PluginInitWebAppBuilderExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

    public static final String WEBAPP_REPOSITORY_LOCATION = "com/solrevex/resources/repository";
    /**
     * The key suffixes begin with a dot so that appending them to PRODUCT_NAME yields a dotted
     * key.
     */
    public static final String PARAMETER_DATA_DIRECTORY = ".data_directory";
    public static final String PARAMETER_WEBAPP_API_URL = ".webapp_api_url";
    public static final String PARAMETER_POLYNOMINAL_THRESHOLD = ".polynominal_threshold";
    /**
     * Default for the polynominal threshold setting, which is bounded to the range 0 to
     * Integer.MAX_VALUE.
     */
    public static final int POLYNOMINAL_THRESHOLD = 1000;

    public static void initPlugin() {
        // All three settings are filed under the "WebApps" group.
        ParameterService.registerParameter(new ParameterTypeDirectory(PRODUCT_NAME + PARAMETER_DATA_DIRECTORY,
                "The directory where the app objects will be stored if exceeding memory. Best use a SSD and ensure enough capacity.", true), "WebApps");
        ParameterService.registerParameter(new ParameterTypeString(PRODUCT_NAME + PARAMETER_WEBAPP_API_URL,
                "The URL of the API, which is responsible for executing webapps. Normally it's the RM Server URL with the \"app\" webservice url appended. " +
                "For example: http://webapp-server.example:8080/api/rest/process/app",
                true), "WebApps");
        ParameterService.registerParameter(new ParameterTypeInt(PRODUCT_NAME + PARAMETER_POLYNOMINAL_THRESHOLD,
                "A threshold for limiting how many possible values of a polynominal attribute, before disabling the Drop-down list feature for editors. " +
                        "eg. editable Datatables.", 0, Integer.MAX_VALUE, POLYNOMINAL_THRESHOLD), "WebApps");
        LicenseManager.registerParameters(PRODUCT_NAME);
        // Starting at 0.0.0 gives the repository name below a version even when building the
        // history fails.
        VersionNumber currentVersion = new VersionNumber(0, 0, 0);
        try {
            VersionHistory history = new VersionHistory() {

                {
                    this.put(new VersionNumber(0, 0, 1), "2017-04-01");
                    this.put(new VersionNumber(0, 1, 0), "2019-12-01");
                    this.put(new VersionNumber(0, 1, 1), "2020-06-01");
                    this.put(new VersionNumber(0, 2, 0), "2020-07-03");
                    this.put(new VersionNumber(0, 3, 0), "2020-07-29");
                    this.put(new VersionNumber(1, 2, 0), "2020-10-26");
                    this.put(new VersionNumber(1, 3, 0), "2020-12-02");
                }
            };
            // currentVersion is kept outside the try block because the repository naming further
            // down reads it.
            currentVersion = history.getLatestVersion();
            // If anything in this block throws ParseException, license management is skipped and
            // currentVersion stays 0.0.0.
            LicenseManager.manageProduct(PRODUCT_INFORMATION, currentVersion, history);
        } catch (final ParseException e) {
            // do nothing
        }

        ClassLoader classLoader = PluginInitWebAppBuilderExtension.class.getClassLoader();
        // Adds the plugin's class loader as a resource source so that its bundled resources can be
        // found.
        Tools.addResourceSource(new ResourceSource(classLoader));
        try {
            String repoName = "Web Apps Static Content";
            // Only the exact text "true" enables this; the null check keeps equals from being
            // called on a missing value.
            boolean isRunningUnderSINS = ParameterService.getParameterValue("sins.enabled") != null
                    && ParameterService.getParameterValue("sins.enabled").equals("true");
            if (isRunningUnderSINS) {
                // The version text is appended after a hyphen, so under SINS each plugin version
                // gets a distinct repository name.
                repoName = repoName + "-" + currentVersion.toString();
            }
            FileSystem fileSystem;
            // Staying null marks the jar case, which decides the root path passed to the
            // repository.
            Path fileSystemFolder = null;
            try {
                // For an unpacked directory this yields a path on the default file system; for a
                // jar URI that has no open zip file system, Paths.get throws
                // FileSystemNotFoundException.
                fileSystemFolder = Paths.get(classLoader.getResource(WEBAPP_REPOSITORY_LOCATION).toURI());
                fileSystem = fileSystemFolder.getFileSystem();
            } catch (FileSystemNotFoundException ignored) {
                // resources lie inside a jar, so open a file system for it
                fileSystem = FileSystems.newFileSystem(PluginInitWebAppBuilderExtension.class.getClassLoader().getResource(WEBAPP_REPOSITORY_LOCATION)
                        .toURI(), new HashMap<String, String>(), PluginInitWebAppBuilderExtension.class.getClassLoader());
            }
            // Inside a jar the root is the relative resource location; otherwise it is the
            // folder's full path on its own file system.
            FileSystemRepository repository = new FileSystemRepository(fileSystem, fileSystem
                    .getPath(fileSystemFolder == null ? WEBAPP_REPOSITORY_LOCATION : fileSystemFolder.toString()), repoName, true);
            repository.setDescription("This is a special readonly repository needed to serve the WebApps built using WebAppBuilder Extension.");
            RepositoryManager.getInstance(null).addRepository(repository);
        } catch (Exception e) {
            // Any failure while building or adding the repository is only printed, so the rest of
            // initPlugin still runs without it.
            e.printStackTrace();
        }
        // Maps each custom parameter type to the editor class the property panel uses for its
        // cells.
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeButton.class, ButtonValueCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeWebAppVariables.class, WebAppVariablesValueCellEditor.class);

        // Add custom expression functions and constants
        ExpressionRegistry.INSTANCE.register(new ExpressionParserModule() {

            @Override
            public String getKey() {
                // Key under which this module's functions and constants are registered.
                return "core.function_constants";
            }

            @Override
            public List<Function> getFunctions() {
                // The module contributes exactly one function, the bcrypt password hash.
                List<Function> list = new LinkedList<>();
                list.add(new BcryptPasswordHashFunction());
                return list;
            }

            @Override
            public List<Constant> getConstants() {
                // No constants are added; a new empty list is returned on each call.
                return new LinkedList<>();
            }
        });
    }

    /**
     * This method initializes the GUI related components of this plugin. This registers the
     * development session and configuration panels if a main frame is present.
     */
    public static void initGui(MainFrame mainframe) {
        // Depends on the execution mode rather than on the argument, so in modes without a main
        // frame nothing is registered.
        if (SolreVex.getExecutionMode().hasMainFrame()) {
            SolreVexGUI.getMainFrame().registerDockable(new DevelopmentSessionPanel());
            SolreVexGUI.getMainFrame().registerDockable(new WebAppConfigurationPanel());
        }
    }

    /**
     * Used for final checks for initialization.
     */
    public static void initFinalChecks() {}

    /**
     * Empty hook; nothing is set up for the plugin manager.
     */
    public static void initPluginManager() {}

    /**
     * Tries the plain name first, then the "solrevex."-prefixed one, e.g. "x" then
     * "solrevex.x". Returns null when neither is set.
     */
    public static String getParameterValue(String parameterName) {
        String parameterValue = ParameterService.getParameterValue(parameterName);
        if (parameterValue == null) {
            // Reached only when the plain name has no value, so a plain setting always takes
            // precedence over the prefixed one.
            parameterValue = ParameterService.getParameterValue("solrevex." + parameterName);
        }
        return parameterValue;
    }
}
