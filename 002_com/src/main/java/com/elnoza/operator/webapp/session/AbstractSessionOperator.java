package com.elnoza.operator.webapp.session;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.SessionProvider;
import com.elnoza.webapp.WebAppSession;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.lang.reflect.InvocationTargetException;

/**
 * Abstract base class for all operators that operate on a session object. Those operators can be
 * used from within web app and from within design mode if a development session is available.
 *
 */
public abstract class AbstractSessionOperator extends LicensedOperator {

	/**
	 * Creates the operator.
	 * 
	 * @param description
	 *            the description of this operator.
	 */
	public AbstractSessionOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public final void doWork(boolean licensed) throws OperatorException {
		// Development mode takes precedence over a process session provider. Returning false from
		// canSimulateWork skips the development session even when one is available.
		if (canSimulateWork() && DevelopmentSession.isDevelopmentMode()) {
			simulateWork(DevelopmentSession.getSession());
		} else if (SessionProvider.isSessionProvider(getProcess())) {
			try {
				// The session is looked up by its class name, which is why the reflection
				// exceptions below can occur.
				WebAppSession session = (WebAppSession) SessionProvider.getSession(getProcess(), WebAppSession.class.getName());
				if (session == null) {
					throw new UndefinedSessionException(getName());
				}
				doWork(session);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
				// Reflection failures are wrapped so callers only ever see an OperatorException.
				throw new OperatorException("Could not access session due to: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Implement this method to do the actual work of this operator. Called when the operator is
	 * executed within a session.
	 * 
	 * @param session
	 *            an instance of a implementation of WebAppSession
	 * @throws OperatorException
	 *             the operator can throw an exceptions that will be shown to the user.
	 */
	protected abstract void doWork(WebAppSession session) throws OperatorException;

	/**
	 * Implement this method to provide alternative work logic for development mode. If not
	 * overridden the work logic from doWork(WebAppSession) will be called with a
	 * DevelopmentWebAppSession instance. Only the API of the WebAppSession will be available.
	 * 
	 * @param developmentWebAppSession
	 *            an instance of a implementation of WebAppSession, when used in development mode.
	 * @throws OperatorException
	 *             the operator can throw an exceptions that will be shown to the user.
	 */
	protected void simulateWork(DevelopmentSession developmentWebAppSession) throws OperatorException {
		// By default, development mode runs the same logic as a real session, seen through the
		// WebAppSession API only.
		doWork(developmentWebAppSession);
	}

	/**
	 * Overwrite this method to control if an operator can fall back to a developer session if this
	 * is called from within a SolreVex instance.
	 * 
	 * @return <code>true</code> if the operator can run from with in a development session, else
	 *         <code>false</code>.
	 */
	protected boolean canSimulateWork() {
		return true;
	}

	@Override
	public final ProductInformation getProductInformation() {
		return PluginInitWebAppBuilderExtension.PRODUCT_INFORMATION;
	}
}
