package com.elnoza.objects.webapp;

public class ControlComponentObject extends WebAppComponentObject {

	public ControlComponentObject() {}

	/**
	 * This shares the source's settings instance, so changes show in both objects.
	 */
	public ControlComponentObject(WebAppComponentObject componentObject) {
		super();
		this.settings = componentObject.settings;
	}
}
