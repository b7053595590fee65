/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import com.solrevex.operator.libraries.OperatorLibrary;
import com.solrevex.tools.Observer;
import com.solrevex.tools.container.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The context of a process: its macros, the repository locations of its inputs and outputs and
 * the operator libraries it uses. Observers are told of each change.
 */
public class ProcessContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Pair<String, String>> macros = new LinkedList<>();
	private List<String> inputRepositoryLocations = new ArrayList<>();
	private List<String> outputRepositoryLocations = new ArrayList<>();
	private final List<OperatorLibrary> operatorLibraries = new ArrayList<>();
	private transient List<Observer<ProcessContext>> observers = new LinkedList<>();

	public ProcessContext() {}

	private List<Observer<ProcessContext>> observers() {
		if (observers == null) {
			observers = new LinkedList<>();
		}
		return observers;
	}

	private void fireUpdate() {
		for (Observer<ProcessContext> observer : new ArrayList<>(observers())) {
			observer.update(null, this);
		}
	}

	public void addObserver(Observer<ProcessContext> observer, boolean onEDT) {
		observers().add(observer);
	}

	public void addObserverAsFirst(Observer<ProcessContext> observer, boolean onEDT) {
		observers().add(0, observer);
	}

	public void removeObserver(Observer<ProcessContext> observer) {
		observers().remove(observer);
	}

	public List<Pair<String, String>> getMacros() {
		return macros;
	}

	public void setMacros(List<Pair<String, String>> macros) {
		this.macros = macros;
		fireUpdate();
	}

	public void addMacro(Pair<String, String> pair) {
		macros.add(pair);
		fireUpdate();
	}

	public void removeMacro(int row) {
		macros.remove(row);
		fireUpdate();
	}

	/** Sets the name (col 0) or the value (col 1) of a macro. */
	public void updateMacroValue(int macroIndex, int col, String value) {
		if (col == 0) {
			macros.get(macroIndex).setFirst(value);
		} else {
			macros.get(macroIndex).setSecond(value);
		}
		fireUpdate();
	}

	public List<String> getInputRepositoryLocations() {
		return inputRepositoryLocations;
	}

	public void setInputRepositoryLocations(List<String> inputRepositoryLocations) {
		this.inputRepositoryLocations = inputRepositoryLocations;
		fireUpdate();
	}

	public List<String> getOutputRepositoryLocations() {
		return outputRepositoryLocations;
	}

	public void setOutputRepositoryLocations(List<String> outputRepositoryLocations) {
		this.outputRepositoryLocations = outputRepositoryLocations;
		fireUpdate();
	}

	public void setInputRepositoryLocation(int row, String location) {
		setLocation(inputRepositoryLocations, row, location);
	}

	public void setOutputRepositoryLocation(int row, String location) {
		setLocation(outputRepositoryLocations, row, location);
	}

	private void setLocation(List<String> locations, int row, String location) {
		while (locations.size() <= row) {
			locations.add(null);
		}
		locations.set(row, location);
		fireUpdate();
	}

	public void addInputLocation(String location) {
		inputRepositoryLocations.add(location);
		fireUpdate();
	}

	public void addOutputLocation(String location) {
		outputRepositoryLocations.add(location);
		fireUpdate();
	}

	public void removeInputLocation(int rowIndex) {
		inputRepositoryLocations.remove(rowIndex);
		fireUpdate();
	}

	public void removeOutputLocation(int rowIndex) {
		outputRepositoryLocations.remove(rowIndex);
		fireUpdate();
	}

	/** Takes the other context's locations and macros where it sets them. */
	public void superimpose(ProcessContext processContext) {
		if (!processContext.getInputRepositoryLocations().isEmpty()) {
			inputRepositoryLocations = new ArrayList<>(processContext.getInputRepositoryLocations());
		}
		if (!processContext.getOutputRepositoryLocations().isEmpty()) {
			outputRepositoryLocations = new ArrayList<>(processContext.getOutputRepositoryLocations());
		}
		macros.addAll(processContext.getMacros());
		fireUpdate();
	}

	public List<OperatorLibrary> getOperatorLibraries() {
		return operatorLibraries;
	}

	public void addOperatorLibrary(OperatorLibrary operatorLibrary, String location) {
		operatorLibraries.add(operatorLibrary);
		fireUpdate();
	}
}
