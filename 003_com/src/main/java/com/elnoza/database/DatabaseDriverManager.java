package com.elnoza.database;

import com.elnoza.database.tools.container.DriverDescription;
import com.elnoza.tools.DelagatingJdbcDriver;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.Configurable;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.container.Pair;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import jxl.common.Logger;

/**
 * Lazy singleton. It holds driver descriptions keyed by database system name in registration
 * order, plus JDBC drivers loaded from user-supplied jars.
 */
public class DatabaseDriverManager {
	
	/** .xsl */
	private final String														PARAMETER_DRIVER_XSL									= ".xsl";
	
	/** .class */
	private final String														PARAMETER_DRIVER_CLASS									= ".class";
	
	/** .key_name */
	private final String														PARAMETER_DRIVER_KEY									= ".key_name";
	
	/** .name */
	private final String														PARAMETER_DRIVER_NAME									= ".name";
	
	/** .validation_query */
	private final String														PARAMETER_DRIVER_VALIDATION_QUERY						= ".validation_query";
	
	/** "database_driver.database_extension." */
	private final String														PARAMETER_DRIVER_KEY_PREFIX								= "database_driver.database_extension.";
	
	/** this is the parameter for additional database extension drivers */
	public static final String												PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVERS			= "rmx_in_database.additional_database_drivers";
	/** this is sub parameter for the driver name and driver class. */
	public static final String												PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVER_INFORMATION	= "driver_name_and_driver_class_name";
	/** this is sub parameter for the driver name. */
	public static final String												PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVER_NAME			= "additional_driver_name";
	/** this is sub parameter for the driver class name. */
	public static final String												PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVER_CLASS_NAME		= "additional_driver_class_name";
	/** this is sub parameter for the location of the driver. */
	public static final String												PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVER_JAR_LOCATION		= "additional_driver_jar";
	
	/** the available drivers */
	private Map<String, DriverDescription>									drivers													= new LinkedHashMap<>();
	
	ResourceBundle															driversBundle											= ResourceBundle.getBundle("com.solrevex.extension.resources.i18n.DriversDatabaseExtension");
	
	/** the only instance */
	private static DatabaseDriverManager									instance												= null;
	
	/**
	 * The class name and jar location of each additional driver that has been loaded, by driver name.
	 */
	private final HashMap<String, Pair<String, String>>						additionalAddedJars										= new HashMap<>();
	
	/** a reference to the actually registered drivers, to be able to deregister on update */
	private final HashMap<String, Driver>									registeredDrivers										= new HashMap<>();
	
	/** the logger */
	private static final Logger												logger													= Logger.getLogger(DatabaseDriverManager.class);

	/**
	 * Returns the current instance of the {@link DatabaseDriverManager}; if none has been created
	 * before, it is created now.
	 *
	 * @return the new or old {@link DatabaseDriverManager}-instance
	 */
	public synchronized static DatabaseDriverManager getInstance() {
		// The method is synchronized, so concurrent first calls share one instance.
		if (instance == null) {
			instance = new DatabaseDriverManager();
		}
		return instance;
	}
	
	/**
	 * registers a new driver.
	 *
	 * @param key
	 * @return true, if <code>key</code> is non null and resources for this driver could be
	 *         extracted
	 */
	public boolean registerDriver(String key) {
		// check for null-value
		if (key == null) {
			return false;
		}
		// generate key for the keyFile
		key = PARAMETER_DRIVER_KEY_PREFIX + key;
		
		// Lookups use the prefixed key, so "mysql" reads
		// "database_driver.database_extension.mysql.class". A missing entry yields null and does
		// not throw.
		String xslName = I18N.getMessageOrNull(driversBundle, key + PARAMETER_DRIVER_XSL);
		String className = I18N.getMessageOrNull(driversBundle, key + PARAMETER_DRIVER_CLASS);
		String driverName = I18N.getMessageOrNull(driversBundle, key + PARAMETER_DRIVER_NAME);

		// The validation query is optional and may stay null.
		String validationQuery = I18N.getMessageOrNull(driversBundle, key + PARAMETER_DRIVER_VALIDATION_QUERY);
		
		// check xsl, className and driverName for null
		if (xslName == null || className == null || driverName == null) {
			// The xsl, class and name are required. A driver missing any of them is not
			// registered.
			return false;
		}
		
		DriverDescription currentDriverDescription = new DriverDescription(driverName, className, xslName);
		currentDriverDescription.setValidationQuery(validationQuery);
		// The description is stored under its display name, not the key, so a later entry with the
		// same name replaces it.
		this.drivers.put(driverName, currentDriverDescription);
		return true;
	}
	
	public String getClassName(String key) {
		// An unregistered key makes this lookup return null, so the next line throws
		// NullPointerException.
		DriverDescription driverInformation = this.drivers.get(key);
		return (driverInformation.getDriverClassName());
	}

	public DriverDescription getDriverDescription(String configurableName, RepositoryAccessor accessor) throws UserError {
		Configurable config;
		try {
			config = ConfigurationManager.getInstance().lookup("sql_connection", configurableName, accessor);
		} catch (ConfigurationException e) {
			config = null;
		}
		if (config == null) {
			throw new UserError(null, "database_extension.configurable_not_found", configurableName);
		}
		// This is null when the configured database system has no registered description.
		return drivers.get(config.getParameter("database_system"));
	}

	/**
	 * 
	 * @return the drivers
	 */
	public Set<String> getDrivers() {
		// This is a live view of the keys in registration order, so later registrations show up in
		// it.
		return this.drivers.keySet();
	}
	
	/**
	 * Retrieves all Driver Keys and their name and initializes/updates the drivers
	 */
	public void updateAllDrivers() {
		// Only the key list comes from this fresh bundle; the values are read through
		// driversBundle.
		ResourceBundle resources = ResourceBundle.getBundle("com.solrevex.extension.resources.i18n.DriversDatabaseExtension");
		Enumeration<String> currentKeys = resources.getKeys();

		while (currentKeys.hasMoreElements()) {
			String currentKey = currentKeys.nextElement();
			// Other entries under the prefix, such as .class and .xsl, are read by registerDriver
			// itself.
			if (currentKey.startsWith(PARAMETER_DRIVER_KEY_PREFIX) && currentKey.endsWith(PARAMETER_DRIVER_KEY)) {
				// the value of a key_name entry is the driver key to register
				String registerKey = I18N.getMessageOrNull(driversBundle, currentKey);
				registerDriver(registerKey);
			}
		}

		// now also read the drivers from the additional-parameter
		String additionalDriversWithoutXsl = ParameterService
																							.getParameterValue(PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVERS);
		if (additionalDriversWithoutXsl != null && !additionalDriversWithoutXsl.isEmpty()) {
			HashMap<String, Pair<String, String>> updatedAdditionalJars = new HashMap<>();
			// Each row holds a tuple of driver name and class name, followed by the jar path. If a
			// name appears twice, its last row wins.
			List<String[]> additionalDriversWithoutXslList = ParameterTypeList.transformString2List(additionalDriversWithoutXsl);
			for (String[] additionalDriverWithoutXsl : additionalDriversWithoutXslList) {
				String nameAndClass = additionalDriverWithoutXsl[0];
				String jarDirectory = additionalDriverWithoutXsl[1];
				String[] nameAndClassArray = ParameterTypeTupel.transformString2Tupel(nameAndClass);
				updatedAdditionalJars.put(nameAndClassArray[0], new Pair<String, String>(nameAndClassArray[1], jarDirectory));
			}
			// now two possible things need updates: 1. there are new entries or 2. existing
			// entries were updated
			for (Map.Entry<String, Pair<String, String>> entry : updatedAdditionalJars.entrySet()) {
				String driverName = entry.getKey();
				Pair<String, String> classAndJarLocation = entry.getValue();
				// The comparison is against what was loaded last time. A name that never loaded
				// successfully has no entry, so it is always retried.
				Pair<String, String> currentAddedJarForName = this.additionalAddedJars.get(driverName);
				// skips drivers whose class name and jar location are the same as before
				if (currentAddedJarForName == null
						|| !currentAddedJarForName.getFirst().equals(classAndJarLocation.getFirst())
						|| !currentAddedJarForName.getSecond().equals(classAndJarLocation.getSecond())) {
					// driver specifics changed, update
					Driver currentDriverForName = this.registeredDrivers.get(driverName);
					if (currentDriverForName != null) {
						// deregister
						try {
							// The stored object is exactly what was registered earlier, so it can
							// be passed to deregisterDriver directly.
							DriverManager.deregisterDriver(currentDriverForName);
						} catch (Exception e) {
							DatabaseDriverManager.logger.error("Could not deregister earlier registered driver for " + driverName, e);
						}
					}
					try {
						URL url = new File(classAndJarLocation.getSecond()).toURI().toURL();
						// Each load gets its own class loader, so a changed jar path loads the
						// class afresh.
						ClassLoader ucl = new URLClassLoader(new URL[] { url });
						Driver driver = (Driver) Class.forName(classAndJarLocation.getFirst(), true, ucl).newInstance();
						// The wrapper, not the jar's driver, is what gets registered and
						// remembered for later deregistration. DriverManager only uses drivers
						// whose class the caller's loader can see, and the wrapper's class comes
						// from this extension's loader.
						driver = new DelagatingJdbcDriver(driver);
						DriverManager.registerDriver(driver);

						this.registeredDrivers.put(driverName, driver);
						// This is recorded only after registration succeeds, so a failed load is
						// retried on the next update.
						this.additionalAddedJars.put(driverName, classAndJarLocation);
						DriverDescription driverDescription = this.drivers.get(driverName);
						if (driverDescription == null) {
							// Drivers added this way have no xsl.
							driverDescription = new DriverDescription(driverName, classAndJarLocation.getFirst(), null);
						} else {
							// A built-in description with the same name keeps its xsl and
							// validation query; only the class name changes.
							driverDescription.setDriverClassName(classAndJarLocation.getFirst());
						}
						this.drivers.put(driverName, driverDescription);

					} catch (MalformedURLException e) {
						DatabaseDriverManager.logger.error("Failed loading Jar that should contain the Driver for " + driverName, e);
					} catch (InstantiationException e) {
						DatabaseDriverManager.logger.error("Failed initializing driver.", e);
					} catch (IllegalAccessException e) {
						DatabaseDriverManager.logger.error("Failed initializing driver.", e);
					} catch (ClassNotFoundException e) {
						DatabaseDriverManager.logger.error("Failed initializing driver.", e);
					} catch (SQLException e) {
						DatabaseDriverManager.logger.error("Failed registering new driver for " + driverName + ".", e);
					}
				}
			}
		}
	}
	
	/**
	 * @return the parameter type for the additional drivers parameter.
	 */
	public static ParameterType getConnectionExtensionParameterType() {
		// Each row is a tuple of name and class plus a jar file. This layout must match what
		// updateAllDrivers parses: element 0 is the tuple and element 1 is the path.
		return new ParameterTypeList(
				DatabaseDriverManager.PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVERS,
				"Option to add Drivers to the Database Extension.",
				new ParameterTypeTupel(
						PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVER_INFORMATION,
						"Information about a single additional Driver for the Database Extension.",
						new ParameterType[] {
								new ParameterTypeString(
										PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVER_NAME,
										"Database System name, such as mssql, mysql...", false),
								new ParameterTypeString(
										PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVER_CLASS_NAME,
										"Name of the class for the JDBC Driver (e.g. \"com.mysql.jdbc.Driver\")",
										false) }), new ParameterTypeFile(
						PARAMETER_ADDITIONAL_DATABASE_EXTENSION_DRIVER_JAR_LOCATION,
						"Path to the jar file containing the JDBC Driver.", "jar", false));
	}


	public String getValidationQuery(String key){
		return drivers.get(key).getValidationQuery();
	}
}
