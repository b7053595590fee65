/*
 * Suggests names of published app objects for an operator's parameter. getSuggestions prefers the
 * development session's object list when a session is available. Otherwise it finds the web app
 * creator for the operator and fills a static cache keyed by the web app's absolute repository
 * location through refresh. When no creator is found, it uses the global IO object cache keys
 * instead. refresh scans the creator's init process and every process under the repository's
 * "processes" entry, collecting publish names through extractObjectNamesFromProcessEntry, and the
 * action from getAction reruns refresh on a background progress thread.
 */
package com.elnoza.parameter;

import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.operator.webapp.session.PublishAppObjectOperator;
import com.elnoza.tools.RepositoryIterator;
import com.elnoza.webapp.DevelopmentSession;
import com.solrevex.SolreVex;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.IOObjectMap;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.XMLException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WebAppObjectsSuggestionProvider implements SuggestionProvider<String> {

    /**
     * Set lazily from the first operator that resolves a creator and then kept, so later calls
     * with other operators reuse the same web app.
     */
    private CreateWebAppOperator webAppCreator;
    /**
     * Cache of the suggested object names, shared over all web apps and keyed by the absolute
     * repository location of the web app.
     */
    private static HashMap<String, List<String>> suggestionCache = new HashMap<>();

    /**
     * Lets refresh find the web app creator when it runs before getSuggestions has resolved one,
     * as it can from the refresh action.
     */
    private Operator owner;

    /**
     * Creates a {@link WebAppObjectsSuggestionProvider} which provides the objects as suggestions
     * which are published in either the global IO object cache or in the process specified in the
     * process setup parameter of the {@link CreateWebAppOperator} of the given web app.
     * 
     * @param owner
     *            The owner of the suggestion provider.
     * @param webAppCreator
     *            The web app creator of the provided web application.
     */
    public WebAppObjectsSuggestionProvider(Operator owner, CreateWebAppOperator webAppCreator) {
        this.owner = owner;
        this.webAppCreator = webAppCreator;
    }

    /**
     * Creates a {@link WebAppObjectsSuggestionProvider} which provides the objects as suggestions
     * which are published in either the global IO object cache or in the process specified in the
     * process setup parameter of the {@link CreateWebAppOperator} of the web app in which the given
     * owner is located.
     * <p>
     * The create web app operator is searched for the given owner when it is needed.
     * </p>
     * 
     * @param owner
     *            The owner of the suggestion provider.
     */
    public WebAppObjectsSuggestionProvider(Operator owner) {
        this(owner, null);
    }

    @Override
    public List<String> getSuggestions(Operator op, ProgressListener pl) {
        // An operator without a process has no web app to look up, so the result is empty.
        if (op == null || op.getProcess() == null) {
            return Collections.emptyList();
        }

        // The linked set drops names found in both the global cache and the web app cache;
        // insertion order does not matter because the result is sorted at the end.
        Set<String> suggestions = new LinkedHashSet<String>();

        if (DevelopmentSession.isSessionAvailable()) {
            try {
                DevelopmentSession session = DevelopmentSession.getSession();
                // Session objects are returned as they are, without the web app cache, the global
                // cache or sorting.
                return new ArrayList<>(session.getAppObjects());
            } catch (OperatorException e) {
                // session not available, fall back to the other sources
            }
        }

        if (webAppCreator == null) {
            webAppCreator = ComponentOperator.getWebAppCreator(op);
            if (webAppCreator == null) {
                // The global IO object cache keys are used only when no creator can be found for
                // the operator.
                IOObjectMap globalIOObjectCache = SolreVex.getGlobalIOObjectCache();
                suggestions.addAll(globalIOObjectCache.getAllKeys());
            }
        }
        if (webAppCreator != null) {
            String webAppName = webAppCreator.getProcess().getRepositoryLocation().getAbsoluteLocation();
            // The empty list goes in before refresh, so a web app whose load fails keeps an empty
            // entry and later calls do not retry until the refresh action runs.
            if (suggestionCache.get(webAppName) == null) {
                suggestionCache.put(webAppName, new ArrayList<>());
                try {
                    refresh(pl);
                } catch (OperatorException e) {
                    e.printStackTrace();
                }
            }
            suggestions.addAll(suggestionCache.get(webAppName));
        }
        ArrayList<String> result = new ArrayList<>(suggestions);
        Collections.sort(result);
        return result;
    }

    /**
     * Rebuilds the cached names for the web app; the only OperatorException comes from asking for
     * the session when neither a stored creator nor the owner's creator exists.
     */
    final void refresh(ProgressListener pl) throws OperatorException {
        // Without a known creator it tries the owner; if that also fails, an empty entry is keyed
        // by the session web app's location and nothing is loaded.
        if (webAppCreator == null) {
            webAppCreator = ComponentOperator.getWebAppCreator(owner);
            String webAppName;
            if (webAppCreator != null) {
                webAppName = webAppCreator.getProcess().getRepositoryLocation().getAbsoluteLocation();
            } else {
                webAppName = DevelopmentSession.getSession().getWebApp().getAppLocation();
            }
            suggestionCache.putIfAbsent(webAppName, new ArrayList<>());
        }

        if (webAppCreator != null) {
            String webAppName = webAppCreator.getProcess().getRepositoryLocation().getAbsoluteLocation();
            // The entry is emptied first and the collected names are stored only at the end, so a
            // failure part way leaves it empty.
            suggestionCache.put(webAppName, new ArrayList<>());
            Set<String> objectNames = new LinkedHashSet<String>();
            try {
                // The init process is read first, so its names lead the linked set; that order is
                // lost later when getSuggestions sorts.
                if (webAppCreator.isParameterSet("init_process")) {
                    if (pl != null) {
                        pl.setMessage("Loading..");
                    }
                    RepositoryLocation initProcessLocation = webAppCreator.getParameterAsRepositoryLocation("init_process");
                    objectNames.addAll(extractObjectNamesFromProcessEntry(initProcessLocation.locateEntry(), pl));
                }
                // Each process entry found by iterating from the repository's "processes" entry
                // contributes its published names.
                Entry processesLocationEntry = webAppCreator.getProcess().getRepositoryLocation().getRepository().locate("processes");
                if (processesLocationEntry != null) {
                    RepositoryIterator iterator = new RepositoryIterator(processesLocationEntry.getLocation());
                    if (pl != null) {
                        pl.setMessage("Loading..");
                    }
                    while (iterator.hasNext()) {
                        Entry entry = iterator.next();
                        if (entry instanceof ProcessEntry) {
                            objectNames.addAll(extractObjectNamesFromProcessEntry(entry, pl));
                        }

                    }
                }
                suggestionCache.put(webAppName, new ArrayList<>(objectNames));
                if (pl != null) {
                    pl.complete();
                }
            } catch (UserError | RepositoryException | NullPointerException | IOException | XMLException useError) {
                useError.printStackTrace();
            }
        }
    }

    /**
     * Parses the process from the entry's raw XML without running it and collects the publish_as
     * value of each enabled PublishAppObjectOperator among all inner operators of the root;
     * disabled operators and those without publish_as are skipped. The progress total is the
     * number of inner operators, and progress advances only at publish operators.
     */
    private static Set<String> extractObjectNamesFromProcessEntry(Entry entry, ProgressListener pl) throws IOException, XMLException, UndefinedParameterError {
        Set<String> objectNames = new HashSet<>();
        RepositoryProcessLocation initProcessLocation = new RepositoryProcessLocation(entry.getLocation());
        com.solrevex.Process initProcess = new com.solrevex.Process(initProcessLocation.getRawXML());
        List<Operator> allInnerOperators = initProcess.getRootOperator().getAllInnerOperators();
        if (pl != null) {
            pl.setTotal(allInnerOperators.size());
            pl.setCompleted(0);
        }
        for (int i = 0; i < allInnerOperators.size(); i++) {
            Operator operator = allInnerOperators.get(i);
            if (operator.isEnabled()) {
                if (operator instanceof PublishAppObjectOperator) {
                    if (operator.isParameterSet("publish_as")) {
                        objectNames.add(operator.getParameterAsString("publish_as"));
                    }
                    if (pl != null) {
                        pl.setCompleted(i);
                    }
                }
            }
        }
        return objectNames;
    }

    @Override
    public ResourceAction getAction() {
        // The action disables itself while refresh runs off the event thread and enables itself
        // again once refresh returns or throws an OperatorException, so a click cannot start a
        // second refresh while one is running.
        return new ResourceAction("owc.refresh_provider") {

            @Override
            public void actionPerformed(ActionEvent e) {
                this.setEnabled(false);
                final ResourceAction action = this;
                ProgressThread progressThread = new ProgressThread("owc.refresh_provider", false) {

                    @Override
                    public void run() {
                        try {
                            refresh(getProgressListener());
                        } catch (OperatorException ex) {
                            ex.printStackTrace();
                        }
                        action.setEnabled(true);
                    }
                };
                progressThread.start();
            }

        };
    }
}
