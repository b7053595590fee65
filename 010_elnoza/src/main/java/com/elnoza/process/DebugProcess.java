/*
 * Runs a process from XML with two kinds of override. An array of objects replaces repository
 * inputs port by port, and a map of macros is added on top of the context macros. loadInitialData
 * walks the input repository locations from firstPort. A port whose index is below the override
 * array's length gets a copy of its override object, or null. Every other port is loaded from its
 * repository location, with errors raised as PortUserError. applyContextMacros applies the macro
 * map after the normal context macros.
 */
package com.elnoza.process;

import com.solrevex.ProcessContext;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.RepositoryBlobObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DebugProcess extends com.solrevex.Process {

    /**
     * Starts empty, so applyContextMacros adds nothing when no overrides were given.
     */
    private HashMap<String, String> macroOverrides = new HashMap<String, String>();

    /**
     * Index i refers to inner source port i of the root operator's first subprocess; an empty
     * array means no port is overridden.
     */
    private IOObject[] portOverrides = new IOObject[0];

    public DebugProcess(final String xml, final HashMap<String, String> macroOverrrides, final IOObject[] portOverrides) throws IOException, XMLException {
        super(xml);
        // A null argument keeps the empty default, so the later loops never see null.
        if (macroOverrrides != null) {
            this.macroOverrides = macroOverrrides;
        }
        if (portOverrides != null) {
            this.portOverrides = portOverrides;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void loadInitialData(int firstPort, final ProgressListener progressListener) throws UserError {
        ProcessContext context = getContext();
        // With no input locations nothing is delivered, override objects included, because
        // overrides are only looked at inside the loop over locations.
        if (context.getInputRepositoryLocations().isEmpty()) {
            return;
        }
        // Ports are logged 1-based: firstPort 2 is reported as "starting at port 3".
        getLogger().info("Loading initial data" + (firstPort > 0 ? " (starting at port " + (firstPort + 1) + ")" : "") + ".");
        if (progressListener != null) {
            // The total counts all locations even when starting later. With 5 locations and
            // firstPort 2, progress goes 3, 4, 5 of 5.
            progressListener.setTotal(context.getInputRepositoryLocations().size());
            progressListener.setCompleted(0);
        }
        for (int i = firstPort; i < context.getInputRepositoryLocations().size(); i++) {
            // The override check comes before the location check. An overridden port is therefore
            // filled even when its location is empty and without checking whether the port is
            // connected.
            if (i < portOverrides.length) {
                // overridden ports receive a copy of the given object instead of the repository data
                OutputPort port = getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(i);
                if (portOverrides[i] != null) {
                    // Delivers copy() of the override rather than the object itself.
                    port.deliver(portOverrides[i].copy());
                } else {
                    // A null slot in the override array delivers null to that port instead of
                    // loading its repository location.
                    port.deliver(null);
                }
            } else {
                String location = context.getInputRepositoryLocations().get(i);
                // A missing or empty location is only logged at fine level; the port is left as it
                // is.
                if (location == null || location.length() == 0) {
                    getLogger().fine("Input #" + (i + 1) + " not specified.");
                } else if (i >= getRootOperator().getSubprocess(0).getInnerSources().getNumberOfPorts()) {
                    getLogger().warning("No input port available for process input #" + (i + 1) + ": " + location);
                } else {
                    OutputPort port = getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(i);
                    RepositoryLocation loc;
                    try {
                        // Both failure kinds when resolving the location are turned into the same
                        // PortUserError, keeping the original message.
                        loc = resolveRepositoryLocation(location);
                    } catch (MalformedRepositoryLocationException e1) {
                        throw new PortUserError(port, 325, e1.getMessage());
                    } catch (UserError e2) {
                        throw new PortUserError(port, 325, e2.getMessage());
                    }
                    try {
                        // A location that resolves but points to nothing fails with "Entry does
                        // not exist."
                        Entry entry = loc.locateEntry();
                        if (entry == null) {
                            throw new PortUserError(port, 312, loc, "Entry does not exist.");
                        }
                        if (entry instanceof IOObjectEntry) {
                            getLogger().info("Assigning " + loc + " to input port " + port.getSpec() + ".");
                            // For an unconnected port the entry is still located and its type
                            // checked, but no data is retrieved.
                            if (port.isConnected()) {
                                // Data is retrieved with no progress listener.
                                port.deliver(((IOObjectEntry) entry).retrieveData(null));
                            }
                        } else if (entry instanceof BlobEntry) {
                            getLogger().info("Assigning " + loc + " to input port " + port.getSpec() + ".");
                            if (port.isConnected()) {
                                // Blob entries are not read here; the port gets an object wrapping
                                // the location.
                                port.deliver(new RepositoryBlobObject(loc));
                            }
                        } else {
                            getLogger().info(
                                    "Cannot assigning " + loc + " to input port " + port.getSpec() + ": Repository location does not reference an IOObject entry.");
                            // Any entry that is neither an IOObjectEntry nor a BlobEntry stops the
                            // loading with an error.
                            throw new PortUserError(port, 312, loc, "Not an IOObject entry.");
                        }
                    } catch (RepositoryException e3) {
                        // Repository failures while locating or reading the entry are raised as a
                        // PortUserError tied to this port and location.
                        throw new PortUserError(port, 312, loc, e3.getMessage());
                    }
                }
            }
            if (progressListener != null) {
                // Reports i + 1 after each index, whether or not that port was filled.
                progressListener.setCompleted(i + 1);
            }
        }
    }

    @Override
    public void applyContextMacros() {
        // The overrides are added after the context macros, so they are applied last.
        super.applyContextMacros();
        for (Map.Entry<String, String> entry : macroOverrides.entrySet()) {
            getMacroHandler().addMacro(entry.getKey(), entry.getValue());
        }
    }

}
