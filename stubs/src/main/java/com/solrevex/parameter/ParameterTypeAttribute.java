/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.Ontology;

/**
 * The name of an attribute of the example set at an input port.
 */
public class ParameterTypeAttribute extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient InputPort inputPort;

	public ParameterTypeAttribute(String key, String description, InputPort inputPort) {
		this(key, description, inputPort, false);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional) {
		this(key, description, inputPort, optional, Ontology.ATTRIBUTE_VALUE);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, int... valueTypes) {
		this(key, description, inputPort, false, valueTypes);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional, boolean expert) {
		this(key, description, inputPort, optional);
		setExpert(expert);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional, int... valueTypes) {
		super(key, description, optional);
		this.inputPort = inputPort;
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional, boolean expert,
			int... valueTypes) {
		this(key, description, inputPort, optional, valueTypes);
		setExpert(expert);
	}

	public InputPort getInputPort() {
		return inputPort;
	}

	private transient MetaDataProvider metaDataProvider;

	public ParameterTypeAttribute(String key, String description, MetaDataProvider metaDataProvider, boolean optional,
			int... valueTypes) {
		this(key, description, (InputPort) null, optional, valueTypes);
		this.metaDataProvider = metaDataProvider;
	}

	/** @return the provider of the meta data the attribute is chosen from, or null */
	public MetaDataProvider getMetaDataProvider() {
		return metaDataProvider;
	}

	/** @return the meta data the attribute is chosen from: the provider's, else the input port's */
	public MetaData getMetaData() {
		if (getMetaDataProvider() != null) {
			return getMetaDataProvider().getMetaData();
		}
		return inputPort == null ? null : inputPort.getMetaData();
	}
}
