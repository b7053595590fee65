/*
 * Builds a debuggable copy of a stored process from an operator's recorded run.
 * createConfigurationWizard requires recorded debug inputs and macros, a "process_location" that
 * resolves to a process entry, and a main window that agrees to close. It then parses the stored
 * XML into a DebugProcess carrying those inputs and macros and hands it to the main window on the
 * Swing event thread. ensureSpecificationsArePresent stores inputs only for slots whose context
 * location is missing or empty, and saves only when it has added one.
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

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Opens the process referenced by a DebuggableProcessExecutor in the main window as a DebugProcess
 * preloaded with the recorded inputs and macros.
 */
public class DebugProcessWizard extends AbstractConfigurationWizardCreator {

    private static final long serialVersionUID = 4774333804247004553L;

    @Override
    public String getI18NKey() {
        return "toolkit.debug_process";
    }

    @Override
    public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
        try {
            // Valid for the operators running a stored process (ExecuteProcessOperator,
            // IncludeProcessOperator); any other listener fails this cast.
            DebuggableProcessExecutor operator = (DebuggableProcessExecutor) listener;
            IOContainer debugInputs = operator.getDebugInputs();
            HashMap<String, String> debugMacros = operator.getDebugMacros();
            // If either piece is missing, a message explains that execution data is needed and
            // nothing opens.
            if (debugInputs == null || debugMacros == null) {
                SwingTools.showSimpleErrorMessage("no_execution_data",
                        "You can only debug a process if it's execution caused an error, there has been set a breakpoint after or the data is still available.");
                return;
            }
            // A missing location, or one that is not a process, ends the method without any
            // message.
            RepositoryLocation repositoryLocation = operator.getParameterAsRepositoryLocation("process_location");
            if (repositoryLocation == null || !(repositoryLocation.locateEntry() instanceof ProcessEntry)) {
                return;
            }

            // check if main window can be closed
            if (!SolreVexGUI.getMainFrame().close()) {
                // if closing was cancelled: configuration dialog should not open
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

                    // The macros and objects are read again from the listener and given to the
                    // DebugProcess together with the XML.
                    HashMap<String, String> macroMap = operator.getDebugMacros();
                    IOObject[] ioObjects = operator.getDebugInputs().getIOObjects();
                    com.solrevex.Process process = new DebugProcess(rawXML, macroMap, ioObjects);
                    process.setProcessLocation(processLocation);
                    // The process is set on the main window later, on the Swing event thread,
                    // rather than inside this call.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            SolreVexGUI.getMainFrame().setOpenedProcess(process);
                        }
                    });
                } catch (XMLException ex) {
                    try {
                        // Malformed XML is handed to the window's broken-XML handling with the raw
                        // text read again. If that read fails, a loading error is shown.
                        SolreVexGUI.getMainFrame().handleBrokenProxessXML(processLocation, processLocation.getRawXML(), ex);
                    } catch (IOException e) {
                        SwingTools.showSimpleErrorMessage("while_loading", e, processLocation, e.getMessage());
                    }
                }

            }
        } catch (RepositoryException | UserError | IOException e) {
        }
    }

    private void ensureSpecificationsArePresent(com.solrevex.Process process, IOObject[] ioObjects, Operator operator) {
        try {
            RepositoryProcessLocation processLocation = (RepositoryProcessLocation) process.getProcessLocation();
            // The specification folder is F/specifications/<short name>, beside the process in its
            // folder F.
            RepositoryLocation specificationFolder = new RepositoryLocation(processLocation.getRepositoryLocation().parent(),
                    "specifications/" + processLocation.getShortName());
            specificationFolder.createFoldersRecursively();
            boolean changedSomething = false;
            // The context's current input locations decide which slots still need a specification.
            List<String> inputLocations = process.getContext().getInputRepositoryLocations();
            for (int i = 0; i < ioObjects.length; i++) {
                // A slot is filled only when it has an object and no location: the list is too
                // short, or the entry is null or empty. For example, with locations ["a", ""] and
                // three objects, indices 1 and 2 are filled.
                if (ioObjects[i] != null && (inputLocations.size() <= i || inputLocations.get(i) == null || inputLocations.get(i).isEmpty())) {
                    // Index 0 gives "in 01 - " followed by the renderer name, and from index 9 the
                    // zero is dropped, giving "in 10".
                    String fragmentName = "in 0" + (i + 1) + " - " + RendererService.getName(ioObjects[i].getClass());
                    if (i >= 9) {
                        fragmentName = "in " + (i + 1) + " - " + RendererService.getName(ioObjects[i].getClass());
                    }
                    RepositoryLocation specificationFragmentLocation = new RepositoryLocation(specificationFolder, fragmentName);
                    RepositoryManager.getInstance(null).store(ioObjects[i], specificationFragmentLocation, operator);
                    process.getContext().setInputRepositoryLocation(i, "specifications/" + processLocation.getShortName() + "/" + fragmentName);
                    changedSomething = true;
                }
            }
            // Saving only after an addition leaves a process that already has all its locations
            // untouched on disk.
            if (changedSomething) {
                try {
                    // A failed save is ignored.
                    process.save();
                } catch (IOException e) {

                }
            }
        } catch (RepositoryException | MalformedRepositoryLocationException e) {
            // Repository failures are printed and end the method.
            e.printStackTrace();
        }
    }
}
