/*
 * Holds a JDBC driver's name, class name and XSL location in one mutable triple, plus a separate
 * optional validation query; the getters and setters map name, class name and location onto the
 * triple's first, second and third slots.
 */
package com.elnoza.database.tools.container;

import com.solrevex.tools.container.Triple;

/**
 * Container class that encapsulates information of a jdbc driver (e.g., driver, driver class name,
 * xsl location).
 */
public class DriverDescription {

	/**
	 * Created with three nulls so each setter can fill its own slot independently.
	 */
	Triple<String, String, String> driverInfo = new Triple<>(null, null, null);
	/**
	 * The constructor does not set this, so it stays null until setValidationQuery is called.
	 */
	String validationQuery = null;

	public DriverDescription(String driverName, String className, String xslLocation) {
		setDriverName(driverName);
		setDriverClassName(className);
		setXSLLocation(xslLocation);
	}

	public String getDriverName() {
		return driverInfo.getFirst();
	}

	public String getDriverClassName() {
		return driverInfo.getSecond();
	}
	
	public String getXSLLocation(){
		return driverInfo.getThird();
	}

	public void setDriverName(String driverName) {
		driverInfo.setFirst(driverName);
	}

	public void setDriverClassName(String className) {
		driverInfo.setSecond(className);
	}
	
	public void setXSLLocation(String xslLocation){
		driverInfo.setThird(xslLocation);
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public String getValidationQuery() {
		return this.validationQuery;
	}

}
