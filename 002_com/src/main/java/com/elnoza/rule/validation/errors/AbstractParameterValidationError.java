/*
 * Base for parameter validation errors: it sets severity ERROR and passes the owner, message key
 * and arguments to SimpleProcessSetupError.
 */
package com.elnoza.rule.validation.errors;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.PortOwner;

public abstract class AbstractParameterValidationError extends SimpleProcessSetupError {
	public AbstractParameterValidationError(PortOwner portOwner, String i18nKey, Object... i18nArgs) {
		super(ProcessSetupError.Severity.ERROR, portOwner, i18nKey, i18nArgs);
	}

}
