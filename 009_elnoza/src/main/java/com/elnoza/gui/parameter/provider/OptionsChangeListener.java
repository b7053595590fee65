/*
 * Callback receiving an OptionsProvider's new option list whenever it changes.
 */
package com.elnoza.gui.parameter.provider;

import java.util.List;

/**
 * Is told the new options of an {@link OptionsProvider}.
 */
public interface OptionsChangeListener {

	void informOptionsChanged(List<String> options);
}
