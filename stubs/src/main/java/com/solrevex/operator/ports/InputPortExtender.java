/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Numbered input ports ("name 1", "name 2", …); a new one is added when the last one gets
 * connected.
 */
public class InputPortExtender extends AbstractPortExtender {

	private final MetaData desiredMetaData;
	private final boolean firstIsMandatory;

	public InputPortExtender(String name, Ports<InputPort> ports) {
		this(name, ports, null, false);
	}

	public InputPortExtender(String name, Ports<InputPort> ports, MetaData desiredMetaData, boolean firstIsMandatory) {
		super(name, Collections.singletonList(ports));
		this.desiredMetaData = desiredMetaData;
		this.firstIsMandatory = firstIsMandatory;
	}

	/** Keeps at least the given number of ports. */
	public InputPortExtender(String name, Ports<InputPort> ports, MetaData desiredMetaData, int minNumber) {
		this(name, ports, desiredMetaData, minNumber > 0);
		ensureMinimumNumberOfPorts(minNumber);
	}

	@Override
	protected void portCreated(Port port) {
		Precondition precondition = makePrecondition((InputPort) port);
		if (precondition != null) {
			((InputPort) port).addPrecondition(precondition);
		}
	}

	/** @return the precondition of a new port: the desired meta data, if any */
	protected Precondition makePrecondition(InputPort port) {
		return desiredMetaData == null ? null
				: new SimplePrecondition(port, desiredMetaData, firstIsMandatory && getRows().isEmpty());
	}

	public List<InputPort> getManagedPorts() {
		List<InputPort> ports = new ArrayList<>();
		for (List<Port> row : getRows()) {
			ports.add((InputPort) row.get(0));
		}
		return ports;
	}

	/**
	 * @param unfold
	 *            whether the elements of collections arriving are taken instead of the collections
	 * @return the data at the ports, those without data left out
	 */
	@SuppressWarnings("unchecked")
	public <T extends IOObject> List<T> getData(Class<T> desiredClass, boolean unfold) throws UserError {
		List<T> result = new ArrayList<>();
		for (InputPort port : getManagedPorts()) {
			IOObject data = port.getAnyDataOrNull();
			if (unfold && data instanceof IOObjectCollection && !desiredClass.isInstance(data)) {
				for (IOObject element : ((IOObjectCollection<IOObject>) data).getObjectsRecursive()) {
					if (!desiredClass.isInstance(element)) {
						throw new UserError(port.getPorts().getOwner().getOperator(), 156, element.getClass().getSimpleName(),
								port.getSpec(), desiredClass.getSimpleName());
					}
					result.add(desiredClass.cast(element));
				}
			} else if (data != null) {
				result.add(port.getData(desiredClass));
			}
		}
		return result;
	}

	/**
	 * @param unfold
	 *            whether the element meta data of collections is taken instead
	 * @return the meta data at the ports, those without left out
	 */
	public List<MetaData> getMetaData(boolean unfold) {
		List<MetaData> result = new ArrayList<>();
		for (InputPort port : getManagedPorts()) {
			MetaData metaData = port.getMetaData();
			if (unfold && metaData instanceof CollectionMetaData) {
				metaData = ((CollectionMetaData) metaData).getElementMetaDataRecursive();
			}
			if (metaData != null) {
				result.add(metaData);
			}
		}
		return result;
	}
}
