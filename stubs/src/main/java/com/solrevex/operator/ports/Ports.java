/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ordered ports of one side of an operator or subprocess.
 */
public abstract class Ports<T extends Port> implements Observable<Port> {

	private final PortOwner owner;
	private final List<T> ports = new ArrayList<>();
	private final List<Observer<Port>> observers = new CopyOnWriteArrayList<>();
	private final List<PortExtender> portExtenders = new ArrayList<>();

	protected Ports(PortOwner owner) {
		this.owner = owner;
	}

	/** Makes a new port of this collection, not yet added. */
	protected abstract T newPort(String name);

	public T createPort(String name) {
		return createPort(name, true);
	}

	public T createPort(String name, boolean add) {
		T port = newPort(name);
		if (add) {
			addPort(port);
		}
		return port;
	}

	/** Makes and adds a port for data of the class. */
	public T createPort(String name, Class<? extends com.solrevex.operator.IOObject> dataClass) {
		// The data class is ignored in this stub, so the port gets no expectation or meta data
		// rule for that class, while the host attaches one.
		return createPort(name);
	}

	public void addPort(T port) {
		if (getPortByName(port.getName()) != null) {
			throw new IllegalArgumentException("Port name already used: " + port.getName());
		}
		ports.add(port);
		fireUpdate(port);
	}

	public void removePort(T port) {
		ports.remove(port);
		fireUpdate(port);
	}

	public void renamePort(T port, String newName) {
		port.setName(newName);
	}

	public T getPortByName(String name) {
		for (T port : ports) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		return null;
	}

	public T getPortByIndex(int index) {
		return ports.get(index);
	}

	public List<T> getAllPorts() {
		return new ArrayList<>(ports);
	}

	public int getNumberOfPorts() {
		return ports.size();
	}

	public int getNumberOfConnectedPorts() {
		return (int) ports.stream().filter(Port::isConnected).count();
	}

	public boolean containsPort(T port) {
		return ports.contains(port);
	}

	public PortOwner getOwner() {
		return owner;
	}

	/** Forgets the data of all ports. */
	public void clear() {
		for (T port : ports) {
			port.clear();
		}
	}

	/** Creates and adds a port; the stand-in makes no difference to {@link #createPort(String)}. */
	public T createPassThroughPort(String name) {
		return createPort(name);
	}

	public void registerPortExtender(PortExtender extender) {
		portExtenders.add(extender);
	}

	/** Keeps the ports in the order of the comparator. */
	protected void sortPorts(Comparator<? super T> comparator) {
		ports.sort(comparator);
	}

	@Override
	public void addObserver(Observer<Port> observer, boolean onEDT) {
		// The onEDT flag is ignored in this stub, so every observer is called on the thread that
		// fires the update; the host calls observers added with true on the Swing event thread.
		observers.add(observer);
	}

	@Override
	public void removeObserver(Observer<Port> observer) {
		observers.remove(observer);
	}

	/** Tells the observers that the port was added, removed, connected or disconnected. */
	void fireUpdate(Port port) {
		for (Observer<Port> observer : observers) {
			observer.update(this, port);
		}
	}

	/** Forgets what the flags name of all ports (see {@link Port#clear(int)}). */
	public void clear(int clearFlags) {
		for (T port : getAllPorts()) {
			port.clear(clearFlags);
		}
	}
}
