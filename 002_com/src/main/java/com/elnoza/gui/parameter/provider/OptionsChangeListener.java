package com.elnoza.gui.parameter.provider;

import java.util.List;

/**
 * Told when the options of an {@link OptionsProvider} change.
 */
public interface OptionsChangeListener {

    void informOptionsChanged(List<String> options);
}
