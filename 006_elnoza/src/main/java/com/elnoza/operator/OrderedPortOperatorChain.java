/*
 * Supplies the port collections of a licensed operator chain: the outer input and output ports and
 * the inner sinks and sources of its subprocesses are all created as SortingInputPorts or
 * SortingOutputPorts bound to the given port owner. License checking and the final doWork that
 * passes the license flag on are inherited unchanged from LicensedOperatorChain, so subclasses
 * still implement doWork(boolean) and getProductInformation.
 */
package com.elnoza.operator;

import com.elnoza.process.ports.SortingInputPorts;
import com.elnoza.process.ports.SortingOutputPorts;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

/**
 * An {@link LicensedOperatorChain} that sorts named ports by name.
 *
 */
public abstract class OrderedPortOperatorChain extends LicensedOperatorChain {
    public OrderedPortOperatorChain(OperatorDescription description, String... subprocessNames) {

        super(description, subprocessNames);
    }

    @Override
    protected InputPorts createInnerSinks(PortOwner portOwner) {
        return new SortingInputPorts(portOwner);
    }

    @Override
    protected OutputPorts createInnerSources(PortOwner portOwner) {
        return new SortingOutputPorts(portOwner);
    }

    @Override
    protected InputPorts createInputPorts(PortOwner portOwner) {
        return new SortingInputPorts(portOwner);
    }

    @Override
    protected OutputPorts createOutputPorts(PortOwner portOwner) {
        return new SortingOutputPorts(portOwner);
    }
}
