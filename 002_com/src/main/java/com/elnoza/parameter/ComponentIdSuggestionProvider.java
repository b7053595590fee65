package com.elnoza.parameter;

import com.elnoza.operator.webapp.component.ComponentOperator;
import com.solrevex.Process;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryEntryWrongTypeException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.XMLException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A suggestion provider for web components which takes the IDs of all components within one webapp
 * process and returns them as an options list. {@link #setMatchingClass(Class)} can be used to
 * determine which class the selected components must match.
 */

public class ComponentIdSuggestionProvider implements SuggestionProvider<String> {

    private Class<? extends ComponentOperator> matchingClass;
    private Process webAppProcess = null;

    /**
     * Loads the process right away, so a repository error is thrown from this constructor.
     */
    public ComponentIdSuggestionProvider(Class<? extends ComponentOperator> matchingClass, RepositoryLocation webappProcessLocation) throws RepositoryException {
        this(matchingClass);
        setWebappProcessLocation(webappProcessLocation);
    }

    public ComponentIdSuggestionProvider(Class<? extends ComponentOperator> matchingClass) {
        this.matchingClass = matchingClass;
    }

    public ComponentIdSuggestionProvider() {
    }

    @Override
    public List<String> getSuggestions(Operator op, ProgressListener pl) {

        List<String> list = new ArrayList<String>();
        Process webappProcess = getWebAppProcess();
        // With no process set, an empty list is returned rather than an error.
        if (webappProcess != null) {
            // Only components with a non-null ID are requested, and matchingClass narrows the
            // result to that component type.
            List<? extends ComponentOperator> components = ComponentOperator.findComponents(webappProcess, matchingClass, component -> component.getComponentIDOrNull() != null);
            for (ComponentOperator component : components) {
                String componentID = component.getComponentIDOrNull();
                if (componentID != null) {
                    list.add(componentID);
                }
            }

        }


        return list;
    }

    public void setWebappProcessLocation(RepositoryLocation webappProcessLocation) throws RepositoryException {
        // Skips reloading when the cached process already comes from the requested location. The
        // same location passed twice parses the XML only once.
        if (this.webAppProcess != null && Objects.equals(this.webAppProcess.getRepositoryLocation(), webappProcessLocation)) {
            return;
        }
        Entry entry = webappProcessLocation.locateEntry();
        if (entry == null) {
            throw new RepositoryException("Repository entry does not exist: " + webappProcessLocation);
        }
        if (entry instanceof ProcessEntry) {
            ProcessEntry processEntry = (ProcessEntry) entry;

            try {
                // Builds a new Process from the stored XML and replaces any earlier one.
                webAppProcess = new Process(processEntry.retrieveXML());
            } catch (XMLException e) {
                // if the process could not be loaded now, we do nothing => getSuggestion will
                // simply return an empty list.
            }
        } else {
            // Any entry that is not a process is rejected, and the message includes the entry's
            // actual type.
            throw new RepositoryEntryWrongTypeException(webappProcessLocation, "process", entry.getType());
        }
    }

    public void setMatchingClass(Class<? extends ComponentOperator> matchingClass) {
        this.matchingClass = matchingClass;
    }

    /**
     * Returns the last {@link Process} that has been set via {@link #setWebAppProcess(Process)} or
     * has been determined via {@link #setWebappProcessLocation(RepositoryLocation)}.
     * 
     * @return the process or {@code null} if no process was set yet
     */
    public Process getWebAppProcess() {
        return webAppProcess;
    }

    /**
     * Sets the {@link Process} to use for retrieving the suggestions.
     * 
     * @param webAppProcess
     *            the process associated with the suggestion provider
     */
    public void setWebAppProcess(Process webAppProcess) {
        // Sets the process directly. A later setWebappProcessLocation compares the location of
        // this process before loading.
        this.webAppProcess = webAppProcess;
    }

}
