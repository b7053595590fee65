/*
 * A web app component subtype whose copy constructor shares another component's settings.
 */
package com.elnoza.objects.webapp;

public class ActionComponentObject extends WebAppComponentObject {

	public ActionComponentObject() {}

	public ActionComponentObject(WebAppComponentObject componentObject) {
		super();
		this.settings = componentObject.settings;
	}
}
