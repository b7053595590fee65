/*
 * Drives the remote file operators against FTP and SFTP servers that serve the shared temporary
 * folder root. Each test prepares or checks files on disk under root/ftp or root/sftp, and the
 * operators reach them by the same relative path. Process XML is assembled by operator and run
 * with runOn, and open chains such a run with reading the returned file. The servers start once
 * per class, after the plugins. A further connection named down is defined so that it always
 * fails.
 */
package com.elnoza.operator.io;

import static com.elnoza.test.ProcessRunner.runOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.test.RemoteFileServers;
import com.solrevex.Launcher;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult.Result;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Opens, writes, moves and deletes files on an FTP and an SFTP server running on this machine.
 */
class RemoteFileOperatorsTest {

	/**
	 * This folder is static so the servers started once in startServers serve the same folder in
	 * every test. The per-test folder local holds only input files.
	 */
	@TempDir
	static Path root;

	@TempDir
	Path local;

	private static RemoteFileServers servers;

	@BeforeAll
	static void startServers() throws Exception {
		Launcher.startPlugins();
		servers = new RemoteFileServers(root);
		// Port 0 makes the system pick a free port, and the socket closes when the try ends.
		// Nothing then listens on the port given to down, so every use of that connection fails to
		// connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			RemoteFileServers.define("down", "FTP", "port_ftp", socket.getLocalPort());
		}
	}

	@AfterAll
	static void stopServers() throws Exception {
		servers.close();
	}

	/**
	 * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException at the
	 * last key, and values are placed unescaped inside single quotes. With no pairs the operator
	 * gets no parameters, which the port-fed delete below relies on.
	 */
	private static String operator(String name, String className, String... parameters) {
		StringBuilder xml = new StringBuilder("<operator name='" + name + "' class='com.elnoza.operator.io." + className + "'>");
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<parameter key='").append(parameters[i]).append("' value='").append(parameters[i + 1]).append("'/>");
		}
		return xml.append("</operator>").toString();
	}

	/**
	 * Missing parent folders are created here, so tests can name nested server paths such as
	 * ftp/open/a.csv without preparing them.
	 */
	private static Path remote(String path, String content) throws Exception {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	private static String open(String connection, String path) throws Exception {
		String xml = "<process>" + operator("open", "OpenRemoteFileOperator", "connection", connection, "file_path", path)
				+ "<connect from_op='open' from_port='file' to_port='result 1'/></process>";
		// The file port is wired to result 1, so element 0 is the opened remote file. Its stream
		// is read whole as UTF-8 and closed by the try.
		RemoteFileObject file = (RemoteFileObject) runOn(xml).getElementAt(0);
		try (InputStream in = file.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "ftp", "sftp" })
	void opensARemoteFile(String connection) throws Exception {
		remote(connection + "/open/a.csv", "x\n1\n");
		assertEquals("x\n1\n", open(connection, connection + "/open/a.csv"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ftp", "sftp" })
	void writesALocalFileToTheServer(String connection) throws Exception {
		SimpleFileObject file = new SimpleFileObject(Files.writeString(local.resolve("w.txt"), "written").toFile());
		// The folder write/new does not exist beforehand, so the test also requires the operator
		// to create missing folders. The local file reaches the operator through input 1.
		String xml = "<process>" + operator("write", "WriteRemoteFileOperator", "connection", connection, "file_entry", connection + "/write/new/w.txt")
				+ "<connect from_port='input 1' to_op='write' to_port='file'/>"
				+ "<connect from_op='write' from_port='remote file' to_port='result 1'/></process>";
		RemoteFileObject written = (RemoteFileObject) runOn(xml, file).getElementAt(0);
		assertEquals("w.txt", written.getFilename());
		assertEquals("written", Files.readString(root.resolve(connection + "/write/new/w.txt")));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ftp", "sftp" })
	void movesARemoteFileIntoAFolder(String connection) throws Exception {
		remote(connection + "/move/a.txt", "moved");
		Files.createDirectories(root.resolve(connection + "/moved"));
		// The destination names an existing folder, so the file keeps its name inside it:
		// ftp/move/a.txt ends as ftp/moved/a.txt, and the source must be gone.
		String xml = "<process>" + operator("move", "MoveRemoteFileOperator", "connection", connection, "file_path", connection + "/move/a.txt",
				"destination_path", connection + "/moved") + "<connect from_op='move' from_port='file' to_port='result 1'/></process>";
		RemoteFileObject moved = (RemoteFileObject) runOn(xml).getElementAt(0);
		assertTrue(moved.getSource().endsWith(connection + "/moved/a.txt"));
		assertEquals("moved", Files.readString(root.resolve(connection + "/moved/a.txt")));
		assertFalse(Files.exists(root.resolve(connection + "/move/a.txt")));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ftp", "sftp" })
	void deletesAFolderWithItsFilesAndAFileFromThePort(String connection) throws Exception {
		remote(connection + "/delete/folder/sub/a.txt", "a");
		remote(connection + "/delete/folder/b.txt", "b");
		remote(connection + "/delete/c.txt", "c");
		// The first delete takes a folder by path and must also remove its nested sub folder and
		// files. The second has no path and deletes the file that the open operator hands it on
		// its port.
		String xml = "<process>" + operator("delete", "DeleteRemoteFileOperator", "connection", connection, "file_path", connection + "/delete/folder")
				+ operator("open", "OpenRemoteFileOperator", "connection", connection, "file_path", connection + "/delete/c.txt")
				+ operator("deleteFile", "DeleteRemoteFileOperator")
				+ "<connect from_op='open' from_port='file' to_op='deleteFile' to_port='file'/></process>";
		runOn(xml);
		assertFalse(Files.exists(root.resolve(connection + "/delete/folder")));
		assertFalse(Files.exists(root.resolve(connection + "/delete/c.txt")));
	}

	@Test
	void testsTheConnections() throws Exception {
		for (String connection : RemoteFileServers.CONNECTIONS) {
			// Each defined connection's test action must succeed against the running servers. Down
			// must fail because nothing listens on its port.
			assertEquals(Result.SUCCESS, ConfigurationManager.getInstance().lookup("RemoteFileConnection", connection, null).getTestAction().doWork()
					.getResult());
		}
		assertEquals(Result.FAILURE,
				ConfigurationManager.getInstance().lookup("RemoteFileConnection", "down", null).getTestAction().doWork().getResult());
	}

	@Test
	void reportsAWrongPathAndAnUnreachableServer() {
		// A wrong path on a reachable server and an unreachable server give different error
		// identifiers. The missing file is reported against the operator named open.
		UserError missing = assertThrows(UserError.class, () -> open("sftp", "sftp/none/missing.csv"));
		assertEquals("toolkit.remote_files.file_not_found", missing.getErrorIdentifier());
		assertEquals("open", missing.getOperator().getName());
		UserError down = assertThrows(UserError.class, () -> open("down", "a.csv"));
		assertEquals("toolkit.remote_files.resolve_file", down.getErrorIdentifier());
	}

	@Test
	void keepsExistingFilesUnlessToldToOverwrite() throws Exception {
		remote("ftp/keep/a.txt", "old");
		remote("ftp/keep/target/a.txt", "target");
		SimpleFileObject file = new SimpleFileObject(Files.writeString(local.resolve("a.txt"), "new").toFile());
		// Both refusals use ftp with overwrite_existing_entry false, and the move runs with zero
		// retries. Afterwards the source and the existing target both keep their old contents, so
		// neither failed call changed a file.
		String write = "<process>" + operator("write", "WriteRemoteFileOperator", "connection", "ftp", "file_entry", "ftp/keep/a.txt",
				"overwrite_existing_entry", "false")
				+ "<connect from_port='input 1' to_op='write' to_port='file'/></process>";
		assertEquals("toolkit.remote_files.file_exists", assertThrows(UserError.class, () -> runOn(write, file)).getErrorIdentifier());
		String move = "<process>" + operator("move", "MoveRemoteFileOperator", "connection", "ftp", "file_path", "ftp/keep/a.txt",
				"destination_path", "ftp/keep/target", "overwrite_existing_entry", "false", "number_of_retries", "0") + "</process>";
		assertEquals("toolkit.remote_files.file_exists", assertThrows(UserError.class, () -> runOn(move)).getErrorIdentifier());
		assertEquals("old", Files.readString(root.resolve("ftp/keep/a.txt")));
		assertEquals("target", Files.readString(root.resolve("ftp/keep/target/a.txt")));
	}
}
