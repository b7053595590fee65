/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/** A text parameter whose editor offers the values of a {@link SuggestionProvider}. */
public class ParameterTypeSuggestion extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient SuggestionProvider<?> provider;

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider) {
		this(key, description, provider, true);
	}

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider, boolean optional) {
		super(key, description, optional);
		this.provider = provider;
	}

	public SuggestionProvider<?> getSuggestionProvider() {
		return provider;
	}

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider, String defaultValue,
			boolean optional) {
		this(key, description, provider, optional);
		setDefaultValue(defaultValue);
	}
}
