/*
 * Output ports kept in the same name order as the sorting input ports, re-sorted after every add
 * or rename.
 */
package com.elnoza.process.ports;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

/**
 * Output ports kept sorted by name, as {@link SortingInputPorts} sorts input ports.
 */
public class SortingOutputPorts extends OutputPorts {

	public SortingOutputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	public void addPort(OutputPort port) {
		super.addPort(port);
		// Both sides share one comparator, so paired input and output ports line up in the same
		// order.
		sortPorts(SortingInputPorts.BY_NAME);
	}

	@Override
	public void renamePort(OutputPort port, String newName) {
		super.renamePort(port, newName);
		sortPorts(SortingInputPorts.BY_NAME);
	}
}
