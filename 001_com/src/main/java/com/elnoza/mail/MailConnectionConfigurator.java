/*
 * Describes the settings of an SMTP mail connection: server host, port, user name, password and
 * sender address. One shared INSTANCE serves as the handler. getTypeId names the connection type
 * that the mail operator asks for. getParameterTypes builds a fresh list of parameter types on
 * every call.
 */
package com.elnoza.mail;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.LinkedList;
import java.util.List;

/**
 * The MailConnectionConfigurator defines the parameters of mail connections.
 */
public class MailConnectionConfigurator extends ConnectionAdapterHandler<MailConnectionConfigurable> {

	public static final String PARAMETER_HOST = "smtp_server";
	public static final String PARAMETER_PORT = "port";
	public static final String PARAMETER_PASSWORD = "password";
	public static final String PARAMETER_USER = "username";
	public static final String PARAMETER_FROM = "from_email";

	public static final MailConnectionConfigurator INSTANCE = new MailConnectionConfigurator();

	protected MailConnectionConfigurator() {
		super("rmx_adv_reporting");
	}

	@Override
	public Class<MailConnectionConfigurable> getConfigurableClass() {
		return MailConnectionConfigurable.class;
	}

	@Override
	public String getTypeId() {
		// The mail operator passes this same literal when it looks up and declares its connection,
		// so the two must change together.
		return "MailConnection";
	}

	@Override
	public String getI18NBaseKey() {
		return "mail.connection";
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> list = new LinkedList<>();
		list.add(new ParameterTypeString(PARAMETER_HOST, "The name of the smtp server."));
		// Values outside 1 to 65535 are rejected; 25, the SMTP port, is used when no port is given.
		list.add(new ParameterTypeInt(PARAMETER_PORT, "The port of the server", 1, 65535, 25));
		list.add(new ParameterTypeString(PARAMETER_USER, "The user name."));
		list.add(new ParameterTypePassword(PARAMETER_PASSWORD, "The password for this user."));
		list.add(new ParameterTypeString(PARAMETER_FROM, "The email that is used as sender of the mails."));
		// Every parameter, the password included, is marked non-expert so that none of them is
		// hidden in the basic parameter view.
		for (ParameterType type : list) {
			type.setExpert(false);
		}
		return list;
	}
}
