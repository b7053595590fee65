/*
 * Turns the stored parameters of a mail connection into a JavaMail Session. Host, port and sender
 * each become a session property only when they hold text. Whether a user name is present decides
 * if an Authenticator is attached. The type id comes from the configurator's single instance, so
 * both report the same type.
 */
package com.elnoza.mail;

import com.solrevex.tools.config.AbstractConfigurable;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

/**
 * A mail connection as {@link MailConnectionConfigurator} defines it: it builds the SMTP session
 * from the server, port, user, password and sender.
 */
public class MailConnectionConfigurable extends AbstractConfigurable {

    @Override
    public String getTypeId() {
        return MailConnectionConfigurator.INSTANCE.getTypeId();
    }

    /**
     * @return a session sending through the connection's SMTP server, with the connection's sender
     *         as the "from" of every message; it logs in only where a user name is given
     */
    public Session createSession() {
        Properties properties = new Properties();
        properties.setProperty("mail.transport.protocol", "smtp");
        setIfGiven(properties, "mail.smtp.host", MailConnectionConfigurator.PARAMETER_HOST);
        setIfGiven(properties, "mail.smtp.port", MailConnectionConfigurator.PARAMETER_PORT);
        setIfGiven(properties, "mail.from", MailConnectionConfigurator.PARAMETER_FROM);
        final String user = getParameter(MailConnectionConfigurator.PARAMETER_USER);
        // With a null or empty user the server is expected to accept mail without login, so the
        // session gets neither mail.smtp.auth nor an authenticator.
        if (user == null || user.isEmpty()) {
            return Session.getInstance(properties);
        }
        properties.setProperty("mail.smtp.auth", "true");
        final String password = getParameter(MailConnectionConfigurator.PARAMETER_PASSWORD);
        return Session.getInstance(properties, new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // A missing password is passed as an empty one, so PasswordAuthentication is never
                // given null.
                return new PasswordAuthentication(user, password == null ? "" : password);
            }
        });
    }

    /**
     * Null and empty values leave the property unset, so JavaMail uses its own default instead of
     * receiving empty text.
     */
    private void setIfGiven(Properties properties, String property, String parameterKey) {
        String value = getParameter(parameterKey);
        if (value != null && !value.isEmpty()) {
            properties.setProperty(property, value);
        }
    }
}
