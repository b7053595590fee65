/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.tools.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps rows of numbered ports ("name 1", "name 2", …), one port of a row in each of its port
 * collections. Once started, it adds a row whenever a port of the last row gets connected, so one
 * free row always follows the last used one, and drops free rows beyond that; it keeps at least
 * the minimum number of rows.
 */
public abstract class AbstractPortExtender implements PortExtender {

	private final String name;
	private final List<Ports<? extends Port>> portsOfRow = new ArrayList<>();
	private final List<List<Port>> rows = new ArrayList<>();
	private int minNumber = 0;
	private boolean started = false;
	private boolean changing = false;
	private final Observer<Port> observer = (observable, port) -> updatePorts();

	protected AbstractPortExtender(String name, List<? extends Ports<? extends Port>> portsOfRow) {
		this.name = name;
		for (Ports<? extends Port> ports : portsOfRow) {
			addPortsOfRow(ports);
		}
	}

	private void addPortsOfRow(Ports<? extends Port> ports) {
		portsOfRow.add(ports);
		ports.registerPortExtender(this);
		if (started) {
			ports.addObserver(observer, false);
		}
	}

	/** Creates the first row(s) and from now on follows the connections. */
	public void start() {
		started = true;
		for (Ports<? extends Port> ports : portsOfRow) {
			ports.addObserver(observer, false);
		}
		updatePorts();
	}

	@Override
	public String getNamePrefix() {
		return name + " ";
	}

	@Override
	public void ensureMinimumNumberOfPorts(int minNumber) {
		this.minNumber = minNumber;
		updatePorts();
	}

	/** @return the rows of ports, in order; each row holds one port per collection */
	protected List<List<Port>> getRows() {
		return rows;
	}

	/** @return the name of the port of that number in the collection: the name prefix and the number */
	protected String getPortName(Ports<? extends Port> ports, int number) {
		return getNamePrefix() + number;
	}

	/** Called for each port made for a row, before it is added to its collection. */
	protected void portCreated(Port port) {}

	private void updatePorts() {
		if (!started || changing) {
			return;
		}
		int needed = Math.max(0, minNumber - 1);
		for (int i = 0; i < rows.size(); i++) {
			for (Port port : rows.get(i)) {
				if (port.isConnected() || port.isLocked()) {
					needed = Math.max(needed, i + 1);
				}
			}
		}
		needed++;
		changing = true;
		try {
			while (rows.size() > needed) {
				for (Port port : rows.remove(rows.size() - 1)) {
					removePort(port);
				}
			}
			while (rows.size() < needed) {
				List<Port> row = new ArrayList<>();
				for (Ports<? extends Port> ports : portsOfRow) {
					row.add(createPort(ports, rows.size() + 1));
				}
				rows.add(row);
			}
		} finally {
			changing = false;
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends Port> T createPort(Ports<T> ports, int number) {
		T port = ports.createPort(getPortName(ports, number), false);
		portCreated(port);
		ports.addPort(port);
		return port;
	}

	@SuppressWarnings("unchecked")
	private void removePort(Port port) {
		if (port instanceof OutputPort) {
			((OutputPort) port).disconnect();
		} else if (((InputPort) port).getSource() != null) {
			((InputPort) port).getSource().disconnect();
		}
		((Ports<Port>) port.getPorts()).removePort(port);
	}

	/** Adds a collection to every row, at the position, with a port for each existing row. */
	protected void addPortsOfRow(Ports<? extends Port> ports, int position) {
		changing = true;
		try {
			portsOfRow.add(position, ports);
			ports.registerPortExtender(this);
			for (int i = 0; i < rows.size(); i++) {
				rows.get(i).add(position, createPort(ports, i + 1));
			}
		} finally {
			changing = false;
		}
		if (started) {
			ports.addObserver(observer, false);
		}
	}

	/** Removes the collection at the position from every row, with its ports. */
	protected void removePortsOfRow(int position) {
		Ports<? extends Port> ports = portsOfRow.remove(position);
		ports.removeObserver(observer);
		changing = true;
		try {
			for (List<Port> row : rows) {
				removePort(row.remove(position));
			}
		} finally {
			changing = false;
		}
		updatePorts();
	}
}
