package com.elnoza.objects.webapp.settings;

/**
 * Callback through which a component hands over its result. PlaceholderSettingValue registers one
 * to fill in its value.
 */
public interface ComponentSettingObserver {

    public void resolve(AbstractSettingValue result);
}
