/*
 * Opens the process linked by an ExecuteProcessOperator in the main window as a DebugProcess,
 * built from that process's raw XML with the macros and port inputs the operator has right now.
 * The macro map is built the same way the operator builds it for a run: inherited macros of the
 * calling process first, then the explicit macro list on top. Showing the process is queued onto
 * the Swing event dispatch thread. Repository, user and I/O errors only print a stack trace, and
 * the wizard then does nothing more.
 */
package com.elnoza.operator.process;

import com.elnoza.process.DebugProcess;
import com.solrevex.MacroHandler;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.wizards.AbstractConfigurationWizardCreator;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Special wizard that opens the linked process with the current macros and inputs.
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
            // try to create the executed process
            ExecuteProcessOperator operator = (ExecuteProcessOperator) listener;
            RepositoryLocation repositoryLocation = operator.getParameterAsRepositoryLocation(ExecuteProcessOperator.PARAMETER_PROCESS_ENTRY);
            // An unset location, or one that does not point at a process entry, ends the wizard
            // silently, before the main frame is touched.
            if (repositoryLocation == null) {
                return;
            }

            if (!(repositoryLocation.locateEntry() instanceof ProcessEntry)) {
                return;
            }
            // close main frame
            SolreVexGUI.getMainFrame().close();

            Entry entry = repositoryLocation.locateEntry();
            if (entry instanceof ProcessEntry) {
                // Final so that the Runnable below can capture it for the location string it
                // passes to the main frame.
                final RepositoryProcessLocation processLocation = new RepositoryProcessLocation(repositoryLocation);
                // load the process XML
                String rawXML = processLocation.getRawXML();
                try {
                    // apply macros
                    HashMap<String, String> macroMap = new HashMap<String, String>();
                    // Inherited macros go in first so that a pair from the macro list with the
                    // same name replaces them. For example, inherited x=1 plus listed x=2 opens
                    // the process with x=2.
                    if (operator.getParameterAsBoolean(ExecuteProcessOperator.PARAMETER_INHERIT_MACROS)) {
                        MacroHandler macroHandler = operator.getProcess().getMacroHandler();
                        Iterator<String> macroIterator = macroHandler.getDefinedMacroNames();
                        while (macroIterator.hasNext()) {
                            String macroName = macroIterator.next();
                            macroMap.put(macroName, macroHandler.getMacro(macroName));
                        }
                    }
                    List<String[]> macroList = operator.getParameterList(ExecuteProcessOperator.PARAMETER_MACROS);
                    for (String[] pair : macroList) {
                        macroMap.put(pair[0], pair[1]);
                    }

                    // Inputs are read from the extender ports at the moment the button is used, in
                    // port order; a port without data contributes a null element.
                    IOObject[] ioObjects = operator.getObjectsFromInputPorts().toArray(new IOObject[0]);
                    final com.solrevex.Process process = new DebugProcess(rawXML, macroMap, ioObjects);
                    process.setProcessLocation(processLocation);

                    // Setting the opened process is deferred to the Swing event dispatch thread
                    // instead of running on the calling thread.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            SolreVexGUI.getMainFrame().setOpenedProcess(process, false, processLocation.toString());
                        }
                    });
                    return;
                } catch (XMLException e) {
                    // Broken XML is passed to the main frame together with the raw XML read again
                    // from the location. If that second read throws IOException, a simple error
                    // dialog is shown instead.
                    try {
                        SolreVexGUI.getMainFrame().handleBrokenProxessXML(processLocation, processLocation.getRawXML(), e);
                    } catch (IOException ioExc) {
                        SwingTools.showSimpleErrorMessage("while_loading", ioExc, processLocation, ioExc.getMessage());
                    }
                    return;

                }
            }
        } catch (RepositoryException e) {
            // None of these failures shows a dialog; the stack trace is printed and the wizard
            // returns.
            e.printStackTrace();
        } catch (UserError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
