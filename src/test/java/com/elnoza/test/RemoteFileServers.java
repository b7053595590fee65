package com.elnoza.test;

import com.solrevex.tools.ParameterService;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * An FTP and an SFTP server on 127.0.0.1 serving a local folder, and the remote file connections
 * "ftp" and "sftp" to them in the settings.
 */
public final class RemoteFileServers implements AutoCloseable {

	public static final String[] CONNECTIONS = { "ftp", "sftp" };

	private final FtpServer ftpServer;
	private final SshServer sshServer;

	public RemoteFileServers(Path root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the bound one is read from the listener once
		// the server has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(root.toString());
		// WritePermission lets the user upload and change files, not only read them.
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		ftpServer = factory.createServer();
		ftpServer.start();
		// The cast to DefaultFtpServer gives access to the named listener, whose port is read
		// after start, once it is bound.
		define("ftp", "FTP", "port_ftp", ((DefaultFtpServer) ftpServer).getListener("default").getPort());

		sshServer = SshServer.setUpDefaultServer();
		sshServer.setHost("127.0.0.1");
		sshServer.setPort(0);
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only the same user name and password as the FTP user are accepted, matching what define
		// stores for both connections.
		sshServer.setPasswordAuthenticator((name, password, session) -> "tester".equals(name) && "secret".equals(password));
		sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// VirtualFileSystemFactory makes the folder the root of SFTP sessions, so the
		// root_directory "/" that define writes is that folder.
		sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root));
		// no shell commands: each ends at once with a failure, as on a server with exec disabled
		sshServer.setCommandFactory((channel, command) -> new RefusedCommand());
		sshServer.start();
		define("sftp", "SFTP", "port_sftp", sshServer.getPort());
	}

	/** Defines a remote file connection in the settings. */
	public static void define(String name, String type, String portKey, int port) {
		// Keys take the form connection.RemoteFileConnection.<name>.<key>, and only the port key
		// differs by type; for example define("ftp", "FTP", "port_ftp", 2121) sets
		// connection.RemoteFileConnection.ftp.port_ftp to "2121".
		String prefix = "connection.RemoteFileConnection." + name + ".";
		ParameterService.setParameterValue(prefix + "connection_type", type);
		ParameterService.setParameterValue(prefix + "host", "127.0.0.1");
		ParameterService.setParameterValue(prefix + portKey, String.valueOf(port));
		ParameterService.setParameterValue(prefix + "username", "tester");
		ParameterService.setParameterValue(prefix + "password", "secret");
		ParameterService.setParameterValue(prefix + "root_directory", "/");
	}

	/** A command that fails at once. */
	private static final class RefusedCommand implements Command {

		/**
		 * The server sets the callback before start, and start relies on it being set.
		 */
		private ExitCallback exitCallback;

		@Override
		public void setExitCallback(ExitCallback callback) {
			exitCallback = callback;
		}

		@Override
		public void setInputStream(InputStream in) {}

		@Override
		public void setOutputStream(OutputStream out) {}

		@Override
		public void setErrorStream(OutputStream err) {}

		@Override
		public void start(ChannelSession channel, Environment env) {
			// Exit status 1 is reported at once, and nothing is written to any stream.
			exitCallback.onExit(1);
		}

		@Override
		public void destroy(ChannelSession channel) {}
	}

	@Override
	public void close() throws Exception {
		ftpServer.stop();
		sshServer.stop(true);
	}
}
