package com.elnoza.tools.files.remote.configuration;

import com.elnoza.gui.renderer.actions.RemoteFileConnectionTestAction;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsDataChannelProtectionLevel;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsMode;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

/**
 * Stores the configurations (username, password, ...) of one remote filesystem connection.
 *
 *
 * @see {@link com.solrevex.tools.config.Configurable}
 */
public class RemoteFileConnectionConfigurable extends AbstractConfigurable {

    /**
     * The type_id of this configurable, or of all remote filesystem connections
     */
    public static final String TYPE_ID = "RemoteFileConnection";

    /**
     * Every instance returns the same id that RemoteFileConnectionConfigurator.getTypeId reports,
     * which ties this configurable to that configurator.
     */
    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    /**
     * @throws UserError
     * @returns a FileSystemOptions with setting according to the parameters of this configurable
     */
    public FileSystemOptions getVfsOptions() throws UserError {
        String connectionType = getParameter(RemoteFileConnectionConfigurator.PARAMETER_CONNECTION_TYPE);

        String host = getParameter(RemoteFileConnectionConfigurator.PARAMETER_HOST);
        // An empty host is turned into null so that the missing-parameter check below rejects it
        // just like an absent one; the username gets the same treatment.
        if (host != null && host.isEmpty()) {
            host = null;
        }
        String username = getParameter(RemoteFileConnectionConfigurator.PARAMETER_USERNAME);
        if (username != null && username.isEmpty()) {
            username = null;
        }
        String password = getParameter(RemoteFileConnectionConfigurator.PARAMETER_PASSWORD);
        // An empty password also becomes null, but unlike host and username it is never rejected,
        // so a connection can be set up without a password.
        if (password != null && password.isEmpty()) {
            password = null;
        }

        String choosenRoot = getParameter(RemoteFileConnectionConfigurator.PARAMETER_ROOT_DIRECTORY);
        if (choosenRoot == null) {
            choosenRoot = "";
        }
        FileSystemOptions options = new FileSystemOptions();
        // the connection type has to match one of the connection in this list
        if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTP_INDEX])) {
            // Passive mode lets the client open the data connection, and setUserDirIsRoot(false)
            // makes paths resolve from the server root instead of the login user's home directory,
            // so the root directory in the URI is taken from the server root.
            FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, true);
            FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, false);
        } else if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_SFTP_INDEX])) {
            SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, false);

        } else if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTPS_INDEX])) {
            FtpsFileSystemConfigBuilder.getInstance().setPassiveMode(options, true);
            // FTPS uses protection level P, so the data channel is encrypted as well as the
            // control channel, and explicit mode, where the session starts as plain FTP and is
            // then upgraded to TLS.
            FtpsFileSystemConfigBuilder.getInstance().setDataChannelProtectionLevel(options, FtpsDataChannelProtectionLevel.P);
            FtpsFileSystemConfigBuilder.getInstance().setFtpsMode(options, FtpsMode.EXPLICIT);
            FtpsFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, false);
        } else {
            // The protocol is checked before host and username, so an unknown type is reported
            // even when those parameters are missing too.
            throw new UserError(null, "toolkit.remote_files.configurable.unknown_protocol", connectionType);
        }
        if (host == null) {
            throw new UserError(null, "toolkit.remote_files.configurable.missing_parameter", RemoteFileConnectionConfigurator.PARAMETER_HOST, getName());
        }
        if (username == null) {
            throw new UserError(null, "toolkit.remote_files.configurable.missing_parameter", RemoteFileConnectionConfigurator.PARAMETER_USERNAME, getName());
        }

        // Credentials are attached through the default config builder, which puts them into the
        // same options object whatever the protocol.
        StaticUserAuthenticator auth = new StaticUserAuthenticator("", username, password);
        DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options, auth);
        return options;
    }

    /**
     *
     * @return the uri name of this configurable string representation
     */
    public String getVfsUri() throws UserError {
        String connectionType = getParameter(RemoteFileConnectionConfigurator.PARAMETER_CONNECTION_TYPE);

        String host = getParameter(RemoteFileConnectionConfigurator.PARAMETER_HOST);
        if (host != null && host.isEmpty()) {
            host = null;
        }
        String username = getParameter(RemoteFileConnectionConfigurator.PARAMETER_USERNAME);
        if (username != null && username.isEmpty()) {
            username = null;
        }
        String password = getParameter(RemoteFileConnectionConfigurator.PARAMETER_PASSWORD);
        if (password != null && password.isEmpty()) {
            password = null;
        }

        String choosenRoot = getParameter(RemoteFileConnectionConfigurator.PARAMETER_ROOT_DIRECTORY);
        if (choosenRoot == null) {
            choosenRoot = "";
        }

        // The port comes from the protocol-specific parameter; the configurator shows only the
        // port field that matches the selected type, with a default of 21 for FTP and FTPS and 22
        // for SFTP.
        String port = null;
        if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTP_INDEX])) {
            port = getParameter(RemoteFileConnectionConfigurator.PARAMETER_PORT_FTP);
        } else if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_SFTP_INDEX])) {
            port = getParameter(RemoteFileConnectionConfigurator.PARAMETER_PORT_SFTP);
        } else if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTPS_INDEX])) {
            port = getParameter(RemoteFileConnectionConfigurator.PARAMETER_PORT_FTPS);
        }
        String prefix = "";
        if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTP_INDEX])) {
            prefix = "ftp";
        } else if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_SFTP_INDEX])) {
            prefix = "sftp";
        } else if (connectionType.equals(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTPS_INDEX])) {
            prefix = "ftps";
        } else {
            throw new UserError(null, "toolkit.remote_files.configurable.unknown_protocol", connectionType);
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(prefix);
        urlBuilder.append("://");
        urlBuilder.append(host);

        if (port != null && !port.isEmpty()) {
            urlBuilder.append(":");
            urlBuilder.append(port);
        }
        urlBuilder.append(choosenRoot);

        return urlBuilder.toString();
    }

    @Override
    public TestConfigurableAction getTestAction() {
        return new RemoteFileConnectionTestAction(this);
    }
}
