/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.gui.wizards.ConfigurationWizardCreator;

import java.util.HashMap;
import java.util.Map;

/**
 * A button that opens a configuration wizard. The creator class is instantiated with the
 * constructor arguments given, or with none.
 */
public class ParameterTypeConfiguration extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_DEFAULT_CONFIGURATION_NAME = "configure_operator";

	private final Class<? extends ConfigurationWizardCreator> wizardCreatorClass;
	private final Map<String, String> wizardParameters;
	private final transient ConfigurationListener wizardListener;
	private final Object[] wizardConstructorArguments;

	public ParameterTypeConfiguration(Class<? extends ConfigurationWizardCreator> wizardCreatorClass,
			ConfigurationListener wizardListener) {
		this(wizardCreatorClass, new HashMap<>(), wizardListener, null);
	}

	public ParameterTypeConfiguration(Class<? extends ConfigurationWizardCreator> wizardCreatorClass,
			Map<String, String> parameters, ConfigurationListener wizardListener) {
		this(wizardCreatorClass, parameters, wizardListener, null);
	}

	public ParameterTypeConfiguration(Class<? extends ConfigurationWizardCreator> wizardCreatorClass,
			Map<String, String> parameters, ConfigurationListener wizardListener, Object[] constructorArguments) {
		super(PARAMETER_DEFAULT_CONFIGURATION_NAME, "Configure this operator by means of a wizard.");
		this.wizardCreatorClass = wizardCreatorClass;
		this.wizardParameters = parameters;
		this.wizardListener = wizardListener;
		this.wizardConstructorArguments = constructorArguments;
	}

	/** Makes the wizard creator, with the constructor arguments where given. */
	public ConfigurationWizardCreator getWizardCreator() {
		try {
			ConfigurationWizardCreator creator;
			if (wizardConstructorArguments == null) {
				creator = wizardCreatorClass.getDeclaredConstructor().newInstance();
			} else {
				creator = (ConfigurationWizardCreator) findConstructor().newInstance(wizardConstructorArguments);
			}
			creator.setParameters(wizardParameters);
			return creator;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create wizard " + wizardCreatorClass.getName(), e);
		}
	}

	private java.lang.reflect.Constructor<?> findConstructor() throws NoSuchMethodException {
		for (java.lang.reflect.Constructor<?> constructor : wizardCreatorClass.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			if (types.length == wizardConstructorArguments.length) {
				boolean matches = true;
				for (int i = 0; i < types.length; i++) {
					matches &= wizardConstructorArguments[i] == null || types[i].isInstance(wizardConstructorArguments[i]);
				}
				if (matches) {
					return constructor;
				}
			}
		}
		throw new NoSuchMethodException(wizardCreatorClass.getName());
	}

	public ConfigurationListener getWizardListener() {
		return wizardListener;
	}
}
