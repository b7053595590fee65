/*
 * Error that AbstractSessionOperator throws when a session-providing process returns no
 * WebAppSession; its message names the operator.
 */
package com.elnoza.operator.webapp.session;

import com.solrevex.operator.OperatorException;

import java.text.MessageFormat;

public class UndefinedSessionException extends OperatorException {

    public UndefinedSessionException(String operatorName) {
        // MessageFormat turns each doubled single quote into a literal quote, so the operator name
        // appears in quotes, for example 'Recall' for an operator named Recall.
        super(MessageFormat.format(
                "The operator ''{0}'' can only be executed within a session. Either initialize a development session or execute the process from within a WebApp.",
                operatorName));
    }

}
