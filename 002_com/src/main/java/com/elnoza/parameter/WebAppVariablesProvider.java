/*
 * Keeps the names of the current development session's variables in one static list and pushes
 * them to registered options listeners. A session listener, registered in the static initializer,
 * calls updateVariables whenever the session or its variables change. getOptions hands out that
 * same list, so holders see later updates without asking again.
 */
package com.elnoza.parameter;

import com.elnoza.gui.parameter.provider.OptionsChangeListener;
import com.elnoza.gui.parameter.provider.OptionsProvider;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.Variable;
import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class WebAppVariablesProvider implements OptionsProvider {

    /**
     * Created on the first getInstance call; updateVariables calls getInstance, so the instance
     * can first be created from within the static initializer.
     */
    private static WebAppVariablesProvider INSTANCE;

    /**
     * Public and shared: updateVariables clears and refills it in place rather than replacing it.
     */
    public final static List<String> variablesKeys = new ArrayList<>();
    private final List<OptionsChangeListener> listeners = new ArrayList<>();

    static {
        // Registered once when the class loads, starting from the session then current. A new
        // session gets its variables after it is set, so their changes update them too.
        updateVariables(DevelopmentSession.registerListener(new DevelopmentSession.SessionListener() {

            @Override
            public void variablesChanged() {
                try {
                    updateVariables(DevelopmentSession.getSession());
                } catch (OperatorException e) {
                    // If the session can no longer be obtained, the variable list is emptied.
                    updateVariables(null);
                }
            }

            @Override
            public void appObjectsChanged() {
                // not needed here
            }

            @Override
            public void sessionChanged(Session newSession) {
                updateVariables(newSession);
            }

            @Override
            public void sessionObjectsChanged() {
                // not needed here
            }
        }));
    }

    /**
     * With a null session the list is emptied but listeners are not informed; otherwise the names
     * are copied in session order and every listener receives the refreshed list.
     */
    private static void updateVariables(Session newSession) {
        variablesKeys.clear();
        if (newSession == null) {
            return;
        }
        variablesKeys.addAll(newSession.getVariables().stream().map(Variable::getName).collect(Collectors.toList()));
        getInstance().listeners.forEach(l -> l.informOptionsChanged(variablesKeys));
    }

    private WebAppVariablesProvider() {}

    public static WebAppVariablesProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WebAppVariablesProvider();
        }
        return INSTANCE;
    }

    @Override
    public void addOptionsChangeListener(OptionsChangeListener l) {
        listeners.add(l);
    }

    @Override
    public void removeOptionsChangeListener(OptionsChangeListener l) {
        listeners.remove(l);
    }

    @Override
    public List<String> getOptions() {
        // Returns the live list rather than a copy.
        return variablesKeys;
    }
}
