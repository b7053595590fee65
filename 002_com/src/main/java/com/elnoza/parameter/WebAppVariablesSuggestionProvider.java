package com.elnoza.parameter;

import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.Variable;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.ProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A {@link WebAppVariablesSuggestionProvider} that returns the names of the currently available
 * web app variables. They are taken from the {@link CreateWebAppOperator} of the operator if there
 * is one, otherwise from the {@link DevelopmentSession}.
 */
public class WebAppVariablesSuggestionProvider implements SuggestionProvider<String> {

    /**
     * Null until resolved. A creator found from an operator is kept and reused for all later
     * calls.
     */
    private CreateWebAppOperator webAppCreator;

    /**
     * Creates a {@link WebAppVariablesSuggestionProvider} which looks up the
     * {@link CreateWebAppOperator} of the operator and otherwise provides the {@link Variable}s of
     * {@link DevelopmentSession#getSession()}.
     */
    public WebAppVariablesSuggestionProvider() {
        this(null);
    }

    /**
     * Creates a {@link WebAppVariablesSuggestionProvider} which provides the names of the
     * variables defined by the given webAppCreator.
     * 
     * @param webAppCreator
     *            The web app creator from which the variable names are obtained
     */
    public WebAppVariablesSuggestionProvider(CreateWebAppOperator webAppCreator) {
        this.webAppCreator = webAppCreator;
    }

    @Override
    public List<String> getSuggestions(Operator op, ProgressListener pl) {
        ArrayList<String> variables = new ArrayList<>();
        // While no creator is known, the lookup is repeated on every call.
        if (webAppCreator == null) {
            webAppCreator = ComponentOperator.getWebAppCreator(op);
        }
        // variables defined at the CreateWebAppOperator
        if (webAppCreator != null) {
            variables.addAll(webAppCreator.getVariablesNames());
        } else {
            // Without a development session the OperatorException is swallowed and the list stays
            // empty.
            try {
                // variables of the development session
                variables.addAll(DevelopmentSession.getSession().getVariables().stream().map(Variable::getName).collect(Collectors.toList()));
            } catch (OperatorException opex) {
                // Do nothing
            }
        }
        // Sorted alphabetically; duplicate names are not removed.
        Collections.sort(variables);
        return variables;
    }

    /**
     * Null means no refresh action is offered for these suggestions.
     */
    @Override
    public ResourceAction getAction() {
        // no action needed
        return null;
    }
}
