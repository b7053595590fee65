package com.elnoza.objects.webapp;

public class EditorComponentObject extends WebAppComponentObject {

	public EditorComponentObject() {}

	/**
	 * This shares the source's settings instance, so changes show in both objects.
	 */
	public EditorComponentObject(WebAppComponentObject componentObject) {
		super();
		this.settings = componentObject.settings;
	}
}
