/*
 * Deletes a remote file or folder. The target comes either from a RemoteFileObject on the "file"
 * input port or from a named RemoteFileConnection plus a relative path. doWork picks the branch by
 * whether that port is connected. getPort hands the same port to the PortConnectedCondition on the
 * connection and path parameters, so their visibility follows the port's state. Both branches pass
 * the work to RemoteFileSystemOperations with the configured retry count and delay, and a failed
 * task surfaces as its own UserError. Data on the through ports is forwarded only after every
 * deletion step has returned without throwing.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.DeleteRemoteFolderCheck;
import com.elnoza.tools.files.remote.tasks.DeleteRemoteFolderChildrenCheck;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileTask;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileWithUriTask;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * This operator requires either a connection to a RemoteFileObject or the RemoteFileSystem and the
 * path to delete a file on the remote file system.
 * 
 */
public class DeleteRemoteFileOperator extends LicensedOperator implements PortProvider {

	/**
	 * Pairs of "through" ports whose data is forwarded untouched. They are started in the
	 * constructor and forwarded at the very end of doWork, so nothing is passed on when a deletion
	 * fails.
	 */
	public final PortPairExtender throughPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
	/**
	 * Optional source of the file to delete. When it is connected it takes precedence over the
	 * connection and path parameters, even if those are filled in.
	 */
	public final InputPort inputFile = getInputPorts().createPort("file");
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE_PATH = "file_path";
	/**
	 * Retries and delay are read once in doWork and passed unchanged to every
	 * RemoteFileSystemOperations call in either branch.
	 */
	public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";
	public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";

	public DeleteRemoteFileOperator(OperatorDescription description) {
		super(description);

		throughPorts.start();
		// The file port demands RemoteFileObject metadata only while it is connected. An
		// unconnected port therefore raises no missing-input error, which leaves the parameter
		// branch usable.
		inputFile.addPrecondition(new SimplePrecondition(inputFile, new MetaData(RemoteFileObject.class)) {

			@Override
			protected boolean isMandatory() {
				if (getInputPort().isConnected()) {
					return true;
				}
				return false;
			}

		});
		// Lets metadata on the through ports flow from inputs to outputs unchanged at design time.
		getTransformer().addRule(throughPorts.makePassThroughRule());
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		RemoteFileConnectionConfigurable config = null;
		boolean useRemoteFileObject = inputFile.isConnected();

		int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
		long delay = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
		FileSystemManager manager = null;
		// The manager is fetched before branching because both branches need it. Its failure is
		// printed and then reported as a UserError that carries the cause's message.
		try {
			manager = AdvancedVFS.getManager();
		} catch (FileSystemException e) {
			e.printStackTrace();
			throw new UserError(this, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
		}

		FileObject file = null;
		if (useRemoteFileObject) {
			RemoteFileObject remoteFile = inputFile.getData(RemoteFileObject.class);
			file = remoteFile.getVfsFileObject();

			// In the port branch the children are deleted first and the incoming file itself second.
			DeleteRemoteFolderChildrenCheck deleteCheck = new DeleteRemoteFolderChildrenCheck(manager, file.getName().getFriendlyURI());
			// Both checks are built from the same friendly URI of the incoming VFS file.
			DeleteRemoteFolderCheck deleteRoot = new DeleteRemoteFolderCheck(manager, file.getName().getFriendlyURI());
			// One task resolves the incoming file and runs both checks. The port branch therefore
			// makes a single performRemoteFileSystemTask call.
			ResolveRemoteFileTask resolveTask = new ResolveRemoteFileTask(manager, file, deleteCheck, deleteRoot);

			try {
				RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveTask, delay, numberOfRetries);
			} catch (RemoteFileSystemTaskFailedException e) {
				throw e.getUserError();
			}

		} else {
			// Without an input file the connection name is required even though the parameter is
			// declared optional. A null or empty name yields error 205.
			String configurableName = getParameter(PARAMETER_CONNECTION);
			if (configurableName == null || configurableName.isEmpty()) {
				throw new UserError(this, 205, PARAMETER_CONNECTION, "");
			}

			try {
				// Looks up the named RemoteFileConnection through the process's repository
				// accessor. A null result and a ConfigurationException both end in the same
				// retrieve_configurable error.
				config = (RemoteFileConnectionConfigurable) ConfigurationManager.getInstance().lookup("RemoteFileConnection",
						configurableName, getProcess().getRepositoryAccessor());
				if (config == null) {
					throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
				}
			} catch (ConfigurationException e) {
				throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
			}
			String filePath = getParameter(PARAMETER_FILE_PATH);

			if (filePath == null || filePath.isEmpty()) {
				throw new UserError(this, 205, PARAMETER_FILE_PATH);
			}

			try {
				filePath = config.getVfsUri() + filePath;
			} catch (UserError ue) {
				ue.setOperator(this);
				throw ue;
			}

			FileSystemOptions options;
			try {
				options = config.getVfsOptions();
			} catch (UserError ue) {
				ue.setOperator(this);
				throw ue;
			}

			// Unlike the port branch, the children and the root are handled by two separate tasks.
			// Each task resolves the URI again with the connection's options and gets its own
			// retries and delay.
			DeleteRemoteFolderChildrenCheck delteCheck = new DeleteRemoteFolderChildrenCheck(manager, filePath);
			ResolveRemoteFileWithUriTask resolveTask = new ResolveRemoteFileWithUriTask(manager, filePath, options, delteCheck);

			try {
				RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveTask, delay, numberOfRetries);
			} catch (RemoteFileSystemTaskFailedException e) {
				throw e.getUserError();
			}

			// Reached only after the children task succeeded, because any failure above has
			// already thrown.
			DeleteRemoteFolderCheck deleteRoot = new DeleteRemoteFolderCheck(manager, filePath);
			ResolveRemoteFileWithUriTask resolveSingleDeleteTask = new ResolveRemoteFileWithUriTask(manager, filePath, options, deleteRoot);

			try {
				RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveSingleDeleteTask, delay, numberOfRetries);
			} catch (RemoteFileSystemTaskFailedException e) {
				throw e.getUserError();
			}
		}

		throughPorts.passDataThrough();

	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	@Override
	public List<ParameterType> getParameterTypes() {

		// Appends the connection, path, retry and delay parameters to the inherited list.
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "Select the targeted remote Filesystem which contains your file.",
				"RemoteFileConnection");
		type.setOptional(true);
		// Ties the connection parameter to the state of the port returned by getPort; the path
		// parameter below uses the same condition.
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_FILE_PATH, "Relative path starting from the root directory.", true, false);
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));

		types.add(type);

		// Retries are bounded to 0 through Integer.MAX_VALUE.
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES,
				"Defines how many times RemoteFileSystem operations may repeatedly fail before they will be declared as failed operation.", 0,
				Integer.MAX_VALUE, 0, false);
		type.setOptional(false);
		types.add(type);

		// The delay is a millisecond value bounded to 0 through Long.MAX_VALUE. The static
		// constant is referenced through the class name.
		type = new ParameterTypeLong(
				DeleteRemoteFileOperator.PARAMETER_DELAY_BEFORE_RETRIES,
				"Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried.(Takes effect if Parameter for the number of retries is higher than 0).",
				0, Long.MAX_VALUE, 0);
		type.setOptional(false);
		types.add(type);

		return types;
	}

	@Override
	public Port getPort() {
		return inputFile;
	}
}
