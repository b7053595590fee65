/*
 * A web app component subtype whose copy constructor shares another component's settings.
 */
package com.elnoza.objects.webapp;

public class ChartPlotObject extends WebAppComponentObject {

	public ChartPlotObject() {}

	public ChartPlotObject(WebAppComponentObject componentObject) {
		super();
		this.settings = componentObject.settings;
	}
}
