/*
 * Turns the debug inputs of an operator that runs a stored process into stored specifications.
 * createConfigurationWizard checks that debug inputs and macros were recorded, that
 * "process_location" points at a process entry, and that the main window agrees to close. It then
 * builds a DebugProcess from the stored XML and lets ensureSpecificationsArePresent write the
 * inputs and macros into it and save it. Only after that does it open the process, so the window
 * shows the rewritten context.
 */
package com.elnoza.operator.process;

import com.elnoza.process.DebugProcess;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.wizards.AbstractConfigurationWizardCreator;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Stores the recorded debug inputs of an operator running a stored process as specification
 * objects beside the referenced process, points the process inputs at them, copies debug macro
 * values into its context and saves it.
 */
public class CreateProcessSpecificationsWizard extends AbstractConfigurationWizardCreator {

    private static final long serialVersionUID = 4774333804247004553L;

    @Override
    public String getI18NKey() {
        return "toolkit.create_process_specifications";
    }

    @Override
    public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
        try {
            // Valid for the operators running a stored process (ExecuteProcessOperator,
            // IncludeProcessOperator): both keep their debug state and a "process_location".
            DebuggableProcessExecutor executor = (DebuggableProcessExecutor) listener;
            // The same listener is also used as an Operator, both to read "process_location" and
            // as the owner of the stored objects.
            Operator operator = (Operator) listener;
            IOContainer debugInputs = executor.getDebugInputs();
            HashMap<String, String> debugMacros = executor.getDebugMacros();
            // Both pieces of recorded state are required; if either is missing, a message is shown
            // and nothing else happens.
            if (debugInputs == null || debugMacros == null) {
                SwingTools.showSimpleErrorMessage("no_execution_data",
                        "You can only create specifications if execution data is present. Therefore there needs to be set a breakpoint after or the data is still available.");
                return;
            }
            RepositoryLocation repositoryLocation = operator.getParameterAsRepositoryLocation("process_location");
            // A missing location, or one that is not a process, ends the method without any
            // message.
            if (repositoryLocation == null || !(repositoryLocation.locateEntry() instanceof ProcessEntry)) {
                return;
            }

            // close the main window; stop if the user cancels
            if (!SolreVexGUI.getMainFrame().close()) {
                return;
            }

            // check if location is a repository process location
            Entry entry;
            entry = repositoryLocation.locateEntry();

            // open process
            if (entry instanceof ProcessEntry) {
                RepositoryProcessLocation processLocation = new RepositoryProcessLocation(repositoryLocation);
                String rawXML = processLocation.getRawXML();
                try {

                    HashMap<String, String> macroMap = executor.getDebugMacros();
                    IOObject[] ioObjects = executor.getDebugInputs().getIOObjects();
                    com.solrevex.Process process = new DebugProcess(rawXML, macroMap, ioObjects);
                    process.setProcessLocation(processLocation);
                    // This runs before setOpenedProcess, so the opened process already carries the
                    // new input locations and macro values.
                    ensureSpecificationsArePresent(process, ioObjects, macroMap, operator);
                    SolreVexGUI.getMainFrame().setOpenedProcess(process);
                } catch (XMLException ex) {
                    try {
                        // Malformed XML is handed to the window's broken-XML handling with the raw
                        // text read again. If reading it fails, a loading error is shown instead.
                        SolreVexGUI.getMainFrame().handleBrokenProxessXML(processLocation, processLocation.getRawXML(), ex);
                    } catch (IOException e) {
                        SwingTools.showSimpleErrorMessage("while_loading", e, processLocation, e.getMessage());
                    }
                }

            }
        } catch (RepositoryException | UserError | IOException e) {
        }
    }

    private void ensureSpecificationsArePresent(com.solrevex.Process process, IOObject[] ioObjects, HashMap<String, String> macroMap, Operator operator) {
        try {
            // The cast holds because the caller set a RepositoryProcessLocation just before this
            // call.
            RepositoryProcessLocation processLocation = (RepositoryProcessLocation) process.getProcessLocation();
            // Specifications sit beside the process: a process "Main" in folder F gets the folder
            // F/specifications/Main.
            RepositoryLocation specificationFolder = new RepositoryLocation(processLocation.getRepositoryLocation().parent(),
                    "specifications/" + processLocation.getShortName());
            specificationFolder.createFoldersRecursively();
            for (int i = 0; i < ioObjects.length; i++) {
                // Empty input slots are skipped but keep their numbering, so input 3 stays "in 03"
                // even when input 2 is missing.
                if (ioObjects[i] != null) {
                    // Uses two-digit numbering. Index 0 gives "in 01 - " followed by the renderer
                    // name of the object's class; from index 9 the padding is dropped, giving "in
                    // 10".
                    String fragmentName = "in 0" + (i + 1) + " - " + RendererService.getName(ioObjects[i].getClass());
                    if (i >= 9) {
                        fragmentName = "in " + (i + 1) + " - " + RendererService.getName(ioObjects[i].getClass());
                    }
                    RepositoryLocation specificationFragmentLocation = new RepositoryLocation(specificationFolder, fragmentName);
                    RepositoryManager.getInstance(null).store(ioObjects[i], specificationFragmentLocation, operator);
                    // Every recorded input replaces any location the context already had. The new
                    // location is stored as a path relative to the process.
                    process.getContext().setInputRepositoryLocation(i, "specifications/" + processLocation.getShortName() + "/" + fragmentName);
                }
            }
            List<Pair<String, String>> contextMacros = process.getContext().getMacros();
            contextMacros.forEach(pair -> {
                // Only macros already defined in the context are updated; recorded macros without
                // a context entry are not added.
                String newValue = macroMap.get(pair.getFirst());
                if (newValue != null) {
                    pair.setSecond(newValue);
                }
            });
            process.getContext().setMacros(contextMacros);
            try {
                // A failed save is ignored, and the caller still opens the process.
                process.save();
            } catch (IOException e) {

            }
        } catch (RepositoryException | MalformedRepositoryLocationException e) {
            // Repository failures are printed, and the caller still opens the process, unsaved.
            e.printStackTrace();
        }
    }
}
