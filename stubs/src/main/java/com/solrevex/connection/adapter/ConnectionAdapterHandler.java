/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.adapter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.config.AbstractConfigurator;
import com.solrevex.tools.config.Configurable;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configurator of connections that operators select by a parameter holding the connection's
 * name.
 */
public abstract class ConnectionAdapterHandler<T extends Configurable> extends AbstractConfigurator<T> {

	private static final Map<String, ConnectionAdapterHandler<?>> HANDLERS = new LinkedHashMap<>();


	protected ConnectionAdapterHandler(String namespace) {
	}

	/** @return the connection type this handler defines, as editors and selectors name it */
	public String getType() {
		return getTypeId();
	}

	public static synchronized void registerHandler(ConnectionAdapterHandler<?> handler) {
		HANDLERS.put(handler.getTypeId(), handler);
	}

	/** @return the ids of the registered handlers' types */
	public static synchronized java.util.Set<String> getTypeIds() {
		return new java.util.TreeSet<>(HANDLERS.keySet());
	}

	public static synchronized ConnectionAdapterHandler<?> getHandler(String typeId) {
		return HANDLERS.get(typeId);
	}

	/** @return a rule for the meta data of an operator using a connection; it checks nothing here */
	public static MDTransformationRule createProcessSetupRule(Operator operator) {
		return () -> {};
	}

	/** @return the parameter types selecting a connection of the type: the given one */
	public static List<ParameterType> getConnectionParameters(ParameterHandler handler, String typeId,
			ParameterType configurableType) {
		List<ParameterType> types = new ArrayList<>();
		types.add(configurableType);
		return types;
	}

	/**
	 * @return the connection named by the operator's parameter
	 * @throws ConfigurationException
	 *             where the parameter is empty or names no connection of the type
	 */
	public static Configurable getAdapter(Operator operator, String parameterKey, String typeId, RepositoryAccessor accessor)
			throws ConfigurationException {
		String name;
		try {
			name = operator.getParameterAsString(parameterKey);
		} catch (com.solrevex.parameter.UndefinedParameterError e) {
			throw new ConfigurationException("No connection selected: " + parameterKey, e);
		}
		if (getHandler(typeId) != null && !ConfigurationManager.getInstance().hasTypeId(typeId)) {
			ConfigurationManager.getInstance().register(getHandler(typeId));
		}
		return ConfigurationManager.getInstance().lookup(typeId, name, accessor);
	}
}
