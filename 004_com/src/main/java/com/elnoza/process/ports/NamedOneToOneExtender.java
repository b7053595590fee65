/*
 * Extends the named port pairs with a delivery step that hands one object to each pair's output
 * port, matching list order to pair order.
 */
package com.elnoza.process.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;

import java.util.Iterator;
import java.util.List;

/**
 * Named port pairs whose outputs take one result each, in the order of the pairs.
 */
public class NamedOneToOneExtender extends NamedPortPairExtender {

	public NamedOneToOneExtender(String inName, String outName, InputPorts inPorts, OutputPorts outPorts) {
		super(inName, outName, inPorts, outPorts);
	}

	/**
	 * Delivers the i-th object to the i-th pair's output. Extra objects are ignored, and pairs
	 * beyond the list's length receive nothing.
	 */
	public void deliver(List<? extends IOObject> ioObjectList) {
		// One iterator over the pairs serves the whole loop, so each object uses up one pair. For
		// example, with three objects and two pairs the third object is dropped.
		Iterator<NamedPortPair> pairs = getManagedPairs().iterator();
		for (IOObject object : ioObjectList) {
			if (pairs.hasNext()) {
				pairs.next().getOutputPort().deliver(object);
			}
		}
	}
}
