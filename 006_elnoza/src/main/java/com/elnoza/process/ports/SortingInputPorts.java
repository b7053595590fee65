/*
 * Input ports that re-sort themselves after every add or rename. The comparator sorts by the name
 * minus any trailing digits, then by those digits as a number, then by the full name. The output
 * side reuses the same comparator.
 */
package com.elnoza.process.ports;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortOwner;

import java.util.Comparator;

/**
 * Input ports kept sorted by name; a number ending a name is compared as a number, so "input 2"
 * comes before "input 10".
 */
public class SortingInputPorts extends InputPorts {

	/** Compares port names, a trailing number by its value. */
	static final Comparator<Port> BY_NAME = Comparator.comparing((Port port) -> stem(port.getName()))
			.thenComparingLong(port -> number(port.getName())).thenComparing(Port::getName);

	public SortingInputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	public void addPort(InputPort port) {
		// The order is restored after each change, so ports stay sorted whatever order they are
		// created in.
		super.addPort(port);
		sortPorts(BY_NAME);
	}

	@Override
	public void renamePort(InputPort port, String newName) {
		super.renamePort(port, newName);
		sortPorts(BY_NAME);
	}

	private static String stem(String name) {
		// Strips only the final run of digits, so "input 10" gives "input ".
		return name.replaceFirst("\\d+$", "");
	}

	private static long number(String name) {
		String digits = name.substring(stem(name).length());
		// A name without digits gives -1 and so sorts before numbered names with the same stem.
		// Runs of more than 18 digits also give -1 because they could overflow a long; the
		// full-name comparison then settles their order.
		return digits.isEmpty() || digits.length() > 18 ? -1 : Long.parseLong(digits);
	}
}
