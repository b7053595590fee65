package com.elnoza.tools.files.remote.configuration;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.config.AbstractConfigurator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Configurator to create multiple remote file connections, which contain all important information
 * about a specific server containing a remote filesystem. The parameters can be accessed via the
 * RemoteFileConnectionConfigurable.
 *
 *
 */
public class RemoteFileConnectionConfigurator extends AbstractConfigurator<RemoteFileConnectionConfigurable> {

    /**
     * The key of the parameter which indicates the connection type
     */
    public static final String  PARAMETER_CONNECTION_TYPE     = "connection_type";
    /**
     * The key of the host parameter, this parameter contains the host of a remote server
     */
    public static final String  PARAMETER_HOST                = "host";
    /**
     * The key of the username parameter
     */
    public static final String  PARAMETER_USERNAME            = "username";
    /**
     * The key of the password parameter
     */
    public static final String  PARAMETER_PASSWORD            = "password";
    /**
     * The key of the base directory parameter, which is the User Directory in which the remote work
     * with different inputs or output will be performed.
     */
    public static final String  PARAMETER_ROOT_DIRECTORY      = "root_directory";

    /**
     * The key of the port parameter of a FTP connection. A port of an address is used to send and
     * recieve data.
     */
    public static final String  PARAMETER_PORT_FTP            = "port_ftp";

    /**
     * The key of the port parameter of a SFtP connection
     */
    public static final String  PARAMETER_PORT_SFTP           = "port_sftp";

    /**
     * The key of the port parameter of a FTPs connection
     */
    public static final String  PARAMETER_PORT_FTPS           = "port_ftps";

    /**
     * The configurable compares stored values by string against these entries. Their order must
     * match the index constants below, and renaming an entry stops old stored values from
     * matching.
     */
    public static final String[] connection_types              = { "FTP", "SFTP", "FTPS (explicit)" };
    public static final int      CONNECTION_TYPE_FTP_INDEX    = 0;
    public static final int      CONNECTION_TYPE_SFTP_INDEX   = 1;
    public static final int      CONNECTION_TYPE_FTPS_INDEX   = 2;

    @Override
    public Class<RemoteFileConnectionConfigurable> getConfigurableClass() {
        return RemoteFileConnectionConfigurable.class;
    }

    @Override
    public String getTypeId() {
        return RemoteFileConnectionConfigurable.TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        return "toolkit.remote_file_connection";
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
        List<ParameterType> types = new ArrayList<ParameterType>();

        // FTP is the default protocol.
        ParameterType type = new ParameterTypeCategory(PARAMETER_CONNECTION_TYPE, "Defines the protocol which will be used to connect to the remote filesystem.",
                connection_types, CONNECTION_TYPE_FTP_INDEX);
        type.setOptional(false);
        types.add(type);

        type = new ParameterTypeString(PARAMETER_HOST, "Host address containing a remote filesystem.", "127.0.0.1");
        type.setOptional(false);
        types.add(type);

        // Ports may range from 0 to Integer.MAX_VALUE. Each port field is shown only while its
        // protocol is selected, and FTP defaults to 21.
        ParameterType port = new ParameterTypeInt(PARAMETER_PORT_FTP, "FTP Port", 0, Integer.MAX_VALUE, 21);
        // Non-expert, so the port is visible in the normal parameter view.
        port.setExpert(false);
        port.registerDependencyCondition(new EqualStringCondition(parameterHandler, PARAMETER_CONNECTION_TYPE, false, connection_types[CONNECTION_TYPE_FTP_INDEX]));
        types.add(port);

        // SFTP runs over SSH, so the default is 22.
        port = new ParameterTypeInt(PARAMETER_PORT_SFTP, "SFTP Port", 0, Integer.MAX_VALUE, 22);
        port.setExpert(false);
        port.registerDependencyCondition(new EqualStringCondition(parameterHandler, PARAMETER_CONNECTION_TYPE, false, connection_types[CONNECTION_TYPE_SFTP_INDEX]));
        types.add(port);

        // Explicit FTPS starts on the ordinary FTP control port, so the default is 21 as well.
        port = new ParameterTypeInt(PARAMETER_PORT_FTPS, "FTPS Port", 0, Integer.MAX_VALUE, 21);
        port.setExpert(false);
        port.registerDependencyCondition(new EqualStringCondition(parameterHandler, PARAMETER_CONNECTION_TYPE, false, connection_types[CONNECTION_TYPE_FTPS_INDEX]));
        types.add(port);

        type = new ParameterTypeString(PARAMETER_USERNAME,
                "This parameter is used to authenticate to the server with the provided username and password.");
        type.setOptional(false);
        types.add(type);

        // This is marked mandatory, but the configurable still accepts an empty password and
        // passes it on as null.
        type = new ParameterTypePassword(PARAMETER_PASSWORD,
                "This parameter is used to authenticate to the server with the provided username and password.");
        type.setOptional(false);
        types.add(type);

        // The default is File.separator. The value is appended verbatim after host and port in the
        // URI.
        type = new ParameterTypeString(PARAMETER_ROOT_DIRECTORY,
                "OPTIONAL: The provided directory (e.g. \"/"
                        + "directory\" to chose the directory folder in the top layer as the selected root/working"
                        + " directory) will be set as new root directory, make sure that the provided directory is a sub dirctory of the original "
                        + "root directory of the targeted remote filesystem.",
                File.separator, false);
        type.setOptional(true);
        types.add(type);

        return types;
    }
}
