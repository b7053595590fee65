/*
 * Gives an included process a context that shares its parent's observers, operator libraries and
 * row-wise location updates, while keeping its own repository location lists. The constructor
 * captures both contexts and copies every macro of the child context into the parent process's
 * macro handler. After that, getMacros reports an empty list, and each list-replacing, add, remove
 * or superimpose mutator throws RuntimeException. The only writes allowed are single-row location
 * updates, which go to the parent context.
 */
package com.elnoza.singularity.server;

import com.solrevex.ProcessContext;
import com.solrevex.operator.libraries.OperatorLibrary;
import com.solrevex.tools.Observer;
import com.solrevex.tools.container.Pair;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is built intentionally to only SHARE directory locations between processes.
 */
public class DelegatingProcessContext extends ProcessContext {

    private static final long serialVersionUID = 7968312865696315487L;

    /**
     * Context of the parent process, captured once at construction; observer, library and row-wise
     * location calls forward to it.
     */
    private ProcessContext    parentProcessContext;
    /**
     * The child's original context; only its input and output location lists are read from it.
     */
    private ProcessContext    thisProcessContext;

    public DelegatingProcessContext(com.solrevex.Process parentProcess, ProcessContext thisProcessContext) {
        this.parentProcessContext = parentProcess.getContext();
        this.thisProcessContext = thisProcessContext;

        // Copies each name/value pair in order, so a child macro whose name already exists in the
        // parent is also passed to the parent's addMacro; the result for a repeated name depends
        // on that method.
        thisProcessContext.getMacros().forEach(pair -> {
            // add any macro to replacements list of the parent process
            parentProcess.getMacroHandler().addMacro(pair.getFirst(), pair.getSecond());
        });

    }

    public ProcessContext getParentProcessContext() {
        return parentProcessContext;
    }

    /**
     * Observers are held by the parent context rather than by this wrapper.
     */
    @Override
    public void addObserverAsFirst(Observer<ProcessContext> observer, boolean fireUpdate) {
        parentProcessContext.addObserverAsFirst(observer, fireUpdate);
    }

    @Override
    public void addObserver(Observer<ProcessContext> observer, boolean fireUpdate) {
        parentProcessContext.addObserver(observer, fireUpdate);
    }

    @Override
    public void removeObserver(Observer<ProcessContext> observer) {
        parentProcessContext.removeObserver(observer);
    }

    @Override
    public List<String> getInputRepositoryLocations() {
        return thisProcessContext.getInputRepositoryLocations();
    }

    /**
     * Replacing a whole list is rejected; only single rows can be set, through
     * setInputRepositoryLocation.
     */
    @Override
    public void setInputRepositoryLocations(List<String> inputRepositoryLocations) {
        throw new RuntimeException("Method not supported.");
    }

    @Override
    public List<String> getOutputRepositoryLocations() {
        return thisProcessContext.getOutputRepositoryLocations();
    }

    public void setOutputRepositoryLocations(List<String> outputRepositoryLocations) {
        throw new RuntimeException("Method not supported.");
    }

    @Override
    public List<Pair<String, String>> getMacros() {
        // Returns a fresh empty list on each call because the macros were already copied into the
        // parent's handler in the constructor, so code that reads macros from this context sees
        // none.
        return new LinkedList<Pair<String, String>>();
    }

    public void updateMacroValue(int macroIndex, int col, String value) {
        throw new RuntimeException("Method not supported.");
    }

    public void addMacro(Pair<String, String> pair) {
        throw new RuntimeException("Method not supported.");
    }

    public void removeMacro(int row) {
        throw new RuntimeException("Method not supported.");
    }

    @Override
    public void setMacros(List<Pair<String, String>> macros) {
        throw new RuntimeException("Method not supported.");
    }

    /**
     * Row updates are applied to the parent context, while getOutputRepositoryLocations still
     * returns the child's list.
     */
    @Override
    public void setOutputRepositoryLocation(int row, String location) {
        parentProcessContext.setOutputRepositoryLocation(row, location);
    }

    @Override
    public void setInputRepositoryLocation(int row, String location) {
        parentProcessContext.setInputRepositoryLocation(row, location);
    }

    public void removeOutputLocation(int rowIndex) {
        throw new RuntimeException("Method not supported.");
    }

    public void removeInputLocation(int rowIndex) {
        throw new RuntimeException("Method not supported.");
    }

    public void addOutputLocation(String location) {
        throw new RuntimeException("Method not supported.");
    }

    public void addInputLocation(String location) {
        throw new RuntimeException("Method not supported.");
    }

    public void superimpose(ProcessContext processContext) {
        throw new RuntimeException("Method not supported.");
    }

    @Override
    public List<OperatorLibrary> getOperatorLibraries() {
        // Operator libraries come solely from the parent, and adding one through this wrapper
        // throws.
        return parentProcessContext.getOperatorLibraries();
    }

    public void addOperatorLibrary(OperatorLibrary operatorLibrary, String location) {
        throw new RuntimeException("Method not supported.");
    }

}
