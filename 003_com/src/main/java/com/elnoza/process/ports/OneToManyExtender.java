package com.elnoza.process.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortExtender;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Function;

/**
 * This class is used for creating and managing one to many port connections
 *
 */
public class OneToManyExtender implements PortExtender {

	/** One input port together with its corresponding output ports. */
	public class PortRow {

		protected InputPort oneInputPort;

		protected ArrayList<OutputPort> manyOutputPorts;

		/**
		 * Keeps the given list itself, and getOutputPorts hands that same list out.
		 */
		public PortRow(InputPort singlePort, ArrayList<OutputPort> multiPorts) {
			super();
			this.oneInputPort = singlePort;
			this.manyOutputPorts = multiPorts;
		}

		/**
		 * Returns true if this row is a clean group. That is, true is returned if neither the one
		 * input nor any of the many output ports are connected or locked.
		 * 
		 * @return {@code true} is returned if no port in the group is connected or locked;
		 *         {@code false} otherwise
		 */
		public boolean isDisconnected() {
			if (oneInputPort.isConnected() || oneInputPort.isLocked()) {
				return false;
			}
			for (Port port : manyOutputPorts) {
				if (port.isConnected() || port.isLocked()) {
					return false;
				}
			}
			return true;
		}

		public InputPort getInputPort() {
			return this.oneInputPort;
		}

		public List<OutputPort> getOutputPorts() {
			return this.manyOutputPorts;
		}
	}

	private final String name;
	private final Ports<InputPort> oneInputPorts;
	private final ArrayList<Ports<OutputPort>> manyOutputPorts;
	private final MetaData preconditionMetaData;

	private int minNumberOfPorts = 0;

	private int requiredNumberOfConnectedPorts = 0;

	/** Used to store all rows added through this class */
	protected final List<PortRow> managedRows = new LinkedList<>();

	/**
	 * Indicates that this PortExtender is currently refreshing the ports. This disables rebuilding
	 * ports as a reaction to new ports being added / released and prevents accidentally generate an
	 * exponentially expanding number of ports.
	 */
	private boolean isChanging = false;
	/**
	 * Every add or remove in an observed port collection triggers a rebuild. updatePorts adds and
	 * removes ports itself, so it relies on isChanging to stop its own notifications from
	 * recursing.
	 */
	private final Observer<Port> observer = new Observer<Port>() {

		@Override
		public void update(Observable<Port> observable, Port arg) {
			updatePorts();

		}
	};

	/**
	 * Creates a OneToManyExtender
	 * 
	 * @param name
	 * @param inputPort
	 * @param outputPort
	 */
	public OneToManyExtender(String name, InputPorts inputPort, OutputPorts[] outputPort) {
		this(name, inputPort, outputPort, null);
	}

	/**
	 * Creates a OneToManyExtender
	 * 
	 * @param name
	 * @param inputPort
	 * @param outputPort
	 * @param preconditionMetaData
	 */
	public OneToManyExtender(String name, InputPorts inputPort, OutputPorts[] outputPort, MetaData preconditionMetaData) {
		this(name, inputPort, outputPort, preconditionMetaData, 0);
	}

	/**
	 * Creates a OneToManyExtender
	 * 
	 * @param name
	 * @param inputPort
	 * @param outputPort
	 * @param preconditionMetaData
	 * @param requiredNumberOfConnectedPorts
	 */
	public OneToManyExtender(String name, InputPorts inputPort, OutputPorts[] outputPort, MetaData preconditionMetaData,
			int requiredNumberOfConnectedPorts) {
		super();
		this.name = name;
		this.oneInputPorts = inputPort;
		this.preconditionMetaData = preconditionMetaData;
		this.requiredNumberOfConnectedPorts = requiredNumberOfConnectedPorts;
		// Copies the array into a list, so later changes to the caller's array do not affect this
		// extender.
		this.manyOutputPorts = new ArrayList<>(Arrays.asList(outputPort));

		inputPort.registerPortExtender(this);
		for (Ports<OutputPort> ports : outputPort) {
			ports.registerPortExtender(this);
		}
	}

	/**
	 * Returns a list of input objects of the given class. Ports without input are skipped.
	 * 
	 * @param desiredClass
	 *            the type of the delivered objects; not {@code null}
	 * @return the list of the non-{@code null} values of the ports in this extender
	 */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
		List<T> results = new LinkedList<>();
		for (PortRow row : managedRows) {
			T data = row.getInputPort().getDataOrNull(desiredClass);
			if (data != null)
				results.add(data);
		}
		return results;
	}

	/**
	 * This method works like getData() with the single difference that it keeps {@code null}
	 * entries for ports that do not contain input.
	 * 
	 * 
	 * @param desiredClass
	 *            the type of the delivered objects; not {@code null}
	 * @return the (possibly {@code null}) value of all of the ports
	 */
	public <T extends IOObject> List<T> getDataOrNull(Class<T> desiredClass) throws UserError {
		List<T> results = new LinkedList<>();
		for (PortRow row : managedRows) {
			T data = row.getInputPort().getDataOrNull(desiredClass);
			results.add(data);
		}
		return results;
	}

	/**
	 * Returns the meta data of all input ports, with {@code null} entries for ports that do not
	 * contain any meta data.
	 *
	 * @return the (possibly {@code null}) meta data of all ports
	 */
	public List<MetaData> getMetaDataOrNull() throws UserError {
		List<MetaData> results = new LinkedList<>();
		for (PortRow row : managedRows) {
			results.add(row.getInputPort().getMetaData());
		}
		return results;
	}

	/**
	 * Returns the meta data of the desired class of all input ports, with {@code null} entries for
	 * ports that do not contain any meta data. If you want to get the meta data irrespective of
	 * their class use {@link #getMetaDataOrNull()} instead.
	 * 
	 * 
	 * @param forObjectClass
	 *            the type of the delivered meta data; not {@code null}
	 * @return the (possibly {@code null}) meta data of all ports
	 * @throws IncompatibleMDClassException
	 *             if the are received meta data object that are not of the desired class
	 */
	public <T extends MetaData> List<MetaData> getMetaDataOrNull(Class<T> forObjectClass) throws IncompatibleMDClassException {
		List<MetaData> results = new LinkedList<>();
		for (PortRow row : managedRows) {
			results.add(row.getInputPort().getMetaData(forObjectClass));
		}
		return results;
	}

	/**
	 * Starts (activates) this OneToManyExtender so it can start generating ports.
	 */
	public void start() {
		// Row 1 is created before the observers are attached, so creating it does not trigger
		// updatePorts.
		managedRows.add(createPortRow(1));
		oneInputPorts.addObserver(this.observer, false);
		for (Ports<OutputPort> ports : manyOutputPorts) {
			ports.addObserver(this.observer, false);
		}
	}

	/**
	 * Starts (activates) this OneToManyExtender so it can start generating ports.
	 * 
	 * @return fluent API
	 */
	public OneToManyExtender startAndReturn() {
		start();
		return this;
	}

	/**
	 * Delivers each object to all output ports of the corresponding row. {@code null} values clear
	 * the data of these outputs.
	 * 
	 * @param objects
	 */
	public void deliver(List<? extends IOObject> objects) {
		// The object at position i goes to row i. Objects beyond the last row are ignored. Rows
		// beyond the last object keep their current data.
		int i = 0;
		for (IOObject object : objects) {
			if (managedRows.size() > i) {
				if (object != null) {
					for (OutputPort port : managedRows.get(i).manyOutputPorts) {
						port.deliver(object);
					}
				} else {
					for (OutputPort port : managedRows.get(i).manyOutputPorts) {
						port.clear(Port.CLEAR_DATA);
					}
				}
			}
			i++;
		}
	}

	@Override
	public String getNamePrefix() {
		return this.name + " ";
	}

	@Override
	public void ensureMinimumNumberOfPorts(int minNumber) {
		this.minNumberOfPorts = minNumber;
		updatePorts();
	}

	/**
	 * Adjusts the number of rows so that one unused row follows the last used one.
	 */
	private synchronized void updatePorts() {
		if (!isChanging) {
			// ensure ports which are needed
			// min number -1 to compensate for the already has +1 added
			int minNumber = Math.max(0, minNumberOfPorts - 1);
			// Row numbers are 1-based, which matches the names "name 1", "name 2" and so on.
			int i = 1;
			for (PortRow managedRow : managedRows) {
				// dismiss already connected input ports
				boolean isUsed = managedRow.getInputPort().isConnected() || managedRow.getInputPort().isLocked();
				for (OutputPort port : managedRow.getOutputPorts()) {
					// dismiss already connected output ports
					isUsed |= port.isConnected() || port.isLocked();
				}
				// A row counts as used when any of its ports is connected or locked. minNumber
				// ends as the number of the last used row, if that is above the minimum.
				if (isUsed && i > minNumber) {
					minNumber = i;
				}
				i++;
			}
			minNumber++;

			// now change number of ports
			isChanging = true;
			if (managedRows.size() > minNumber) {
				// Rows from index minNumber on are surplus. Each one is removed from its port
				// collections first and then from the list through the iterator, which avoids a
				// ConcurrentModificationException.
				ListIterator<PortRow> iterator = managedRows.listIterator(minNumber);
				while (iterator.hasNext()) {
					PortRow row = iterator.next();
					deletePortRow(row);
					iterator.remove();
				}
			} else {
				for (int j = managedRows.size(); j < minNumber; j++) {
					// j is a 0-based index, so the new row gets the 1-based number j + 1.
					managedRows.add(createPortRow(j + 1));
				}
			}
			isChanging = false;
		}
	}

	/**
	 * Creates a managed PortRow. Will be added to managedRows once created
	 * 
	 * @param number
	 *            of the row
	 */
	private PortRow createPortRow(int number) {
		// The input port and every output port of a row share the same name, each within its own
		// port collection.
		InputPort newOneInputPort = oneInputPorts.createPassThroughPort(this.name + " " + number);
		if (this.preconditionMetaData != null) {
			// Only the first requiredNumberOfConnectedPorts rows get a mandatory precondition. For
			// example, with 2 required, rows 1 and 2 must be connected and later rows are
			// optional.
			newOneInputPort.addPrecondition(new SimplePrecondition(newOneInputPort, preconditionMetaData, number <= requiredNumberOfConnectedPorts));
		}
		ArrayList<OutputPort> newManyOutputPorts = new ArrayList<>(manyOutputPorts.size());
		for (Ports<OutputPort> ports : manyOutputPorts) {
			OutputPort newManyOutputPort = ports.createPassThroughPort(this.name + " " + number);
			newManyOutputPorts.add(newManyOutputPort);
		}
		return new PortRow(newOneInputPort, newManyOutputPorts);
	}

	/**
	 * Deletes a PortRow
	 * 
	 * @param row
	 *            to delete
	 * 
	 */
	private void deletePortRow(PortRow row) {
		oneInputPorts.removePort(row.oneInputPort);
		for (OutputPort outputPort : row.manyOutputPorts) {
			// A connected output is disconnected before it is removed from its collection.
			if (outputPort.isConnected()) {
				outputPort.disconnect();
			}
			outputPort.getPorts().removePort(outputPort);
		}
	}

	/**
	 * Returns true if any managed output port belonging to the given ports is connected.
	 * 
	 * @param ports
	 *            the ports collection to search in
	 * @return {@code true} if one of the many output ports of the given collection is connected
	 */
	public boolean isConnected(OutputPorts ports) {
		for (PortRow pair : this.managedRows) {
			for (OutputPort port : pair.manyOutputPorts) {
				// This is an identity comparison: only ports created from this exact collection
				// are counted.
				if (port.getPorts() == ports && port.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if any of the output ports is connected.
	 * 
	 * @return {@code true} if one of the many output ports that are managed by this extender is
	 *         connected; {@code false} otherwise
	 */
	public boolean isConnected() {
		for (PortRow pair : this.managedRows) {
			for (OutputPort port : pair.manyOutputPorts) {
				if (port.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates a rule that passes a clone of each input's meta data to its output ports.
	 */
	public MDTransformationRule makePassThroughRule() {
		return new MDTransformationRule() {

			@Override
			public void transformMD() {
				for (PortRow row : managedRows) {
					MetaData metaData = row.oneInputPort.getMetaData();
					for (OutputPort outputPort : row.manyOutputPorts) {
						MetaData clonedMetaData = null;
						if (metaData != null) {
							// Each output port gets its own clone, so the history entry added for
							// one port does not appear on the others.
							clonedMetaData = metaData.clone();
							clonedMetaData.addToHistory(outputPort);
						}
						outputPort.deliverMD(clonedMetaData);
					}
				}
			}
		};
	}

	/**
	 * Creates a rule that applies the given function to each input's meta data and delivers the
	 * result to its output ports.
	 */
	public MDTransformationRule makeTransformationRule(Function<MetaData, MetaData> transformFunction) {
		return new MDTransformationRule() {

			@Override
			public void transformMD() {
				for (PortRow row : managedRows) {
					MetaData metaData = row.oneInputPort.getMetaData();
					for (OutputPort outputPort : row.manyOutputPorts) {
						MetaData resultMetaData = null;
						if (metaData != null) {
							// The function is applied once per output port, not once per row.
							resultMetaData = transformFunction.apply(metaData);
							resultMetaData.addToHistory(outputPort);
						}
						outputPort.deliverMD(resultMetaData);
					}
				}
			}
		};
	}

	/**
	 * Returns a list containing this Extender's managed rows
	 */
	public List<PortRow> getPortRows() {
		// Returns the live list, not a copy.
		return this.managedRows;
	}

	/**
	 * <p>
	 * Passes data through from each input port to its corresponding output ports
	 * <p>
	 */
	public void passDataThrough() {
		for (PortRow row : managedRows) {
			IOObject data = row.oneInputPort.getAnyDataOrNull();
			for (OutputPort out : row.manyOutputPorts) {
				// A null input is delivered as is.
				out.deliver(data);
			}
		}
	}
}
