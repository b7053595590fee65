package com.elnoza.webapp;

public class WebAppExpression {

	/**
	 * Creates the correct variable reference used in Webix
	 * 
	 * @param name
	 * @return
	 */
	public static String toWebAppVariableReference(final String name, boolean isTwoWay) {
		// Null or empty names yield null. user gives ${user}, or ${=user} when two-way.
		if (name == null || name.isEmpty()) {
			return null;
		}
		return "${" + (isTwoWay ? "=" : "") + name + "}";
	}

	public static String toWebAppComponentReference(final String componentId) {
		if (componentId == null || componentId.isEmpty()) {
			return null;
		}
		// Null or empty gives null; form gives #form.
		return "#" + componentId + "";
	}

	public static String toWebAppObjectReference(final String objectName) {
		if (objectName == null || objectName.isEmpty()) {
			return null;
		}
		// orders gives dp->orders.
		return "dp->" + objectName;
	}

	
	/**
	 * Creates the Webix template selector for the given data attribute
	 * 
	 * @param attribute
	 * @return
	 */
	public static String toWebixDataAttributeSelector(final String attribute) {
		if (attribute == null || attribute.isEmpty()) {
			return null;
		}
		// price gives #price#.
		return "#" + attribute + "#";
	}
}
