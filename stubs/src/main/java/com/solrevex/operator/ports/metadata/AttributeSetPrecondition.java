/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects example set meta data holding the attributes that parameters name. The stand-in checks
 * no meta data.
 */
public class AttributeSetPrecondition implements Precondition {

	/** Names the attributes that must be present. */
	public interface AttributeNameProvider {

		String[] getRequiredAttributeNames();
	}

	private final InputPort inputPort;
	private final AttributeNameProvider provider;

	public AttributeSetPrecondition(InputPort inputPort, AttributeNameProvider provider, String... requiredAttributes) {
		this.inputPort = inputPort;
		this.provider = provider;
	}

	public InputPort getInputPort() {
		return inputPort;
	}

	public AttributeNameProvider getProvider() {
		return provider;
	}

	/**
	 * Empty in this stub, and the names given to the constructor are never read, so a missing
	 * attribute raises no setup error; the host reports each required name the meta data lacks.
	 */
	@Override
	public void check(MetaData metaData) {}

	/** @return the names held by the parameters that are set */
	public static AttributeNameProvider getAttributesByParameter(ParameterHandler handler, String... parameterKeys) {
		return () -> {
			List<String> names = new ArrayList<>();
			for (String key : parameterKeys) {
				try {
					String name = handler.getParameter(key);
					if (name != null && !name.isEmpty()) {
						names.add(name);
					}
				} catch (UndefinedParameterError e) {
					// not set: nothing required
				}
			}
			return names.toArray(new String[0]);
		};
	}

	/** @return the names in one column of a list parameter */
	public static AttributeNameProvider getAttributesByParameterListEntry(ParameterHandler handler, String parameterListKey, int entry) {
		return () -> {
			List<String> names = new ArrayList<>();
			try {
				String value = handler.getParameter(parameterListKey);
				if (value != null) {
					for (String[] pair : com.solrevex.parameter.ParameterTypeList.transformString2List(value)) {
						names.add(pair[entry]);
					}
				}
			} catch (UndefinedParameterError e) {
				// not set: nothing required
			}
			return names.toArray(new String[0]);
		};
	}
}
