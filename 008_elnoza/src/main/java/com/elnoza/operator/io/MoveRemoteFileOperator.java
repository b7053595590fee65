/*
 * Moves a remote file or folder to a new path and delivers the moved entry as a RemoteFileObject.
 * The target lies either inside the source connection's filesystem or on the filesystem of a
 * second connection. doWork validates in nested order: source connection, source path, then
 * destination details, and throws error 205 or a retrieve_configurable error at the first gap.
 * Source and destination paths are both built by prefixing a connection's VFS root URI. A single
 * MoveRemoteFileCheck then runs through RemoteFileSystemOperations with the configured retries and
 * delay. The result is annotated with its name and source before delivery, after which the through
 * ports pass their data on.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.MoveRemoteFileCheck;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * This class includes the implementation for the operator to move a Remote File to a different
 * location.
 */
public class MoveRemoteFileOperator extends LicensedOperator {

	/**
	 * Receives the moved entry, wrapped as a RemoteFileObject that carries the retry and delay
	 * settings.
	 */
	public final OutputPort fileOutput = getOutputPorts().createPort("file");
	/**
	 * Through ports are forwarded only after the move succeeded and the file was delivered.
	 */
	public final PortPairExtender throughPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

	/**
	 * These keys are instance constants, except the delay key, which is static so
	 * getParameterTypes can refer to it through the class name.
	 */
	public final String PARAMETER_CONNECTION = "connection";
	public final String PARAMETER_FILE_PATH = "file_path";
	public final String PARAMETER_STAY_IN_SAME_FILESYSTEM = "move_within_same_filesystem";
	public final String PARAMETER_DESTINATION_CONNECTION = "connection_of_targeted_remote_filesytem";
	public final String PARAMETER_TARGETED_LOCATION = "destination_path";
	public final String PARAMETER_OVERWRITE_EXISTING_ENTRY = "overwrite_existing_entry";
	public final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";
	public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";

	public MoveRemoteFileOperator(OperatorDescription description) {
		super(description);

		throughPorts.start();
		getTransformer().addRule(throughPorts.makePassThroughRule());
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// Get Parameter data

		RemoteFileConnectionConfigurable config = null;
		FileSystemManager manager;
		FileSystemOptions options;
		String selectedFilePath;
		String configurableName = getParameter(PARAMETER_CONNECTION);

		boolean overWrite = getParameterAsBoolean(PARAMETER_OVERWRITE_EXISTING_ENTRY);
		boolean stayInFileSystem = getParameterAsBoolean(PARAMETER_STAY_IN_SAME_FILESYSTEM);

		int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
		long delay = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);

		// All work is nested under a present connection name. A null or empty name falls through
		// to the final else and throws 205.
		if (configurableName != null && !configurableName.isEmpty()) {
			try {
				config = (RemoteFileConnectionConfigurable) ConfigurationManager.getInstance().lookup("RemoteFileConnection",
						configurableName, getProcess().getRepositoryAccessor());
				if (config == null) {
					throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
				}
			} catch (ConfigurationException e) {
				throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
			}
			selectedFilePath = getParameter(PARAMETER_FILE_PATH);
			if (selectedFilePath != null && !selectedFilePath.isEmpty()) {
				String rootFilePath;
				try {
					rootFilePath = config.getVfsUri();

				} catch (UserError ue) {
					ue.setOperator(this);
					throw ue;
				}
				// The source URI is the root URI plus the relative path with nothing inserted
				// between them. The connection root and the path must therefore agree on
				// separators.
				selectedFilePath = rootFilePath + selectedFilePath;
				String tempNewFilePath = getParameter(PARAMETER_TARGETED_LOCATION);

				// prevent null values
				if (tempNewFilePath == null) {
					// An unset destination becomes empty, so the target resolves to the bare root
					// URI of whichever connection applies.
					tempNewFilePath = "";
				}

				// check manager
				try {
					// Unlike the delete operator, the manager is fetched only after both
					// connection and path have been validated, and the cause is attached to the
					// error.
					manager = AdvancedVFS.getManager();
				} catch (FileSystemException e) {
					throw new UserError(this, e, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
				}

				try {
					options = config.getVfsOptions();
				} catch (UserError ue) {
					ue.setOperator(this);
					throw ue;
				}

				FileSystemOptions targetedOptions = null;
				// prepare options and validate parameters

				if (stayInFileSystem) {

					// The destination reuses the source root URI, so the destination path is
					// relative to the same connection as the source.
					tempNewFilePath = rootFilePath + tempNewFilePath;

					// if it is copied in the same filesystem
					// we need the options only one time
					targetedOptions = options;

				} else {

					// if destination differs from file source
					String targetedConfigurableName = getParameter(PARAMETER_DESTINATION_CONNECTION);
					// A destination connection is required only when moving across filesystems.
					// Its name is included in the lookup error, whereas the source lookup error
					// omits the name.
					if (targetedConfigurableName == null || targetedConfigurableName.isEmpty()) {
						throw new UserError(this, 205, PARAMETER_DESTINATION_CONNECTION, "");
					}

					RemoteFileConnectionConfigurable targetedConfig = null;
					try {
						targetedConfig = (RemoteFileConnectionConfigurable) ConfigurationManager.getInstance().lookup(
								"RemoteFileConnection", targetedConfigurableName, getProcess().getRepositoryAccessor());
						if (targetedConfig == null) {
							throw new UserError(this, "toolkit.remote_files.retrieve_configurable", targetedConfigurableName);
						}
					} catch (ConfigurationException e) {
						throw new UserError(this, "toolkit.remote_files.retrieve_configurable", targetedConfigurableName);
					}

					try {
						// Options and root URI both come from the destination connection. A
						// UserError raised by either is rebound to this operator.
						targetedOptions = targetedConfig.getVfsOptions();

						tempNewFilePath = targetedConfig.getVfsUri() + tempNewFilePath;

					} catch (UserError ue) {
						ue.setOperator(this);
						throw ue;
					}

				}

				// The check gets both URIs, both option sets and the overwrite flag. On the same
				// filesystem, the two option references are the same object.
				MoveRemoteFileCheck moveFile = new MoveRemoteFileCheck(manager, selectedFilePath, tempNewFilePath, options, targetedOptions,
						overWrite);
				try {
					// Runs as a check rather than a task, with null as the last argument. A
					// failure is rethrown as the wrapped UserError without rebinding.
					RemoteFileSystemOperations.getInstance().performRemoteFileSystemCheck(this, moveFile, delay, numberOfRetries, null);
				} catch (RemoteFileSystemTaskFailedException e) {
					throw e.getUserError();
				}

				// Read only after the check succeeded. The file's base name becomes the
				// RemoteFileObject's filename; for a result ending in "/archive/a.csv" that is
				// "a.csv".
				FileObject file = moveFile.getResultingFile();

				RemoteFileObject remoteFileObject = new RemoteFileObject(file, file.getName().getBaseName(), numberOfRetries, delay);
				addAnnotation(remoteFileObject, numberOfRetries);

				// The file is delivered first, then the through data, so both outputs are filled
				// only on success.
				fileOutput.deliver(remoteFileObject);
				throughPorts.passDataThrough();

			} else {
				// A connection was given but the source path is null or empty.
				throw new UserError(this, 205, PARAMETER_FILE_PATH);
			}
		} else {
			throw new UserError(this, 205, PARAMETER_CONNECTION, "");
		}

	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	@Override
	public List<ParameterType> getParameterTypes() {

		// Appends seven parameters: source connection and path, the same-filesystem flag,
		// destination connection and path, the overwrite flag, retries and delay.
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "Select the targeted remote Filesystem which contains your file.",
				"RemoteFileConnection");
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_FILE_PATH, "Relative path starting from the root directory.", false, false);

		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_STAY_IN_SAME_FILESYSTEM,
				"If this Operator is supposed to move the selected file to a new filesystem, additional Information will be required.", true, false);

		types.add(type);
		type = new ParameterTypeConfigurable(PARAMETER_DESTINATION_CONNECTION,
				"Please select a connection for the targeted Remote Filesystem, where the selected Remote File will be moved to.",
				"RemoteFileConnection");

		// The destination connection depends on the same-filesystem flag. doWork reads it only
		// when that flag is false.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_STAY_IN_SAME_FILESYSTEM, true, false));

		types.add(type);

		type = new ParameterTypeString(PARAMETER_TARGETED_LOCATION,
				"Please provide a new directory into which the targeted file or folder will be copied to.", true, false);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_OVERWRITE_EXISTING_ENTRY,
				"If in the targeted new location a file or folder with the same name already exists, this Operator will overwrite them if this option is enabled. Otherwise an error will be returned.",
				true, false);

		types.add(type);

		// The fifth argument here is 5, where the delete and open operators pass 0 in the same
		// position.
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES,
				"Defines how many times RemoteFileSystem operations may repeatedly fail before they will be declared as failed operation.", 0,
				Integer.MAX_VALUE, 5, false);

		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeLong(
				MoveRemoteFileOperator.PARAMETER_DELAY_BEFORE_RETRIES,
				"Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried.(Takes effect if Parameter for the number of retries is higher than 0).",
				0, Long.MAX_VALUE, 0);

		type.setOptional(false);
		types.add(type);

		return types;
	}

	/**
	 * Adds the file name and the source of the given {@link RemoteFileObject} as annotations.
	 * 
	 * @param remoteFileObject
	 *            the remote file reference that is delivered to the following operators
	 * @param maxTry
	 *            the number of attempts for network operations (not used)
	 * @throws OperatorException
	 */
	private void addAnnotation(RemoteFileObject remoteFileObject, int maxTry) throws OperatorException {
		// Both values come from the object's own getters, so they reflect the resolved remote file
		// rather than the parameter strings.
		Annotations annotations = remoteFileObject.getAnnotations();
		annotations.setAnnotation("Filename", remoteFileObject.getFilename());
		annotations.setAnnotation("Source", remoteFileObject.getSource());
	}

}
