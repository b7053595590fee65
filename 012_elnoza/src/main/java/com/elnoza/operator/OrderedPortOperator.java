/*
 * Makes every operator derived from it keep its ports in SortingInputPorts and SortingOutputPorts,
 * because all ports are created through these two overridden factory methods.
 */
package com.elnoza.operator;

import com.elnoza.process.ports.SortingInputPorts;
import com.elnoza.process.ports.SortingOutputPorts;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

/**
 * A {@link LicensedOperator} that sorts named ports by name, as {@link OrderedPortOperatorChain}
 * does for chains.
 */
public abstract class OrderedPortOperator extends LicensedOperator {

	public OrderedPortOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected InputPorts createInputPorts(PortOwner portOwner) {
		// The port owner is passed on unchanged; the sorting itself is done by the returned
		// container.
		return new SortingInputPorts(portOwner);
	}

	@Override
	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new SortingOutputPorts(portOwner);
	}
}
