/*
 * Resolves a path on a named remote connection and delivers it as a RemoteFileObject on the "file"
 * output port. doWork checks the connection name and the path in that order, looks up the
 * connection and prefixes its VFS root URI to the path. It then runs a resolve task bound to an
 * existence check through RemoteFileSystemOperations, using the configured retries and delay. The
 * returned VFS file supplies the base name, and the delivered object is annotated with its
 * filename and source. Errors from the connection or from the task are rebound to this operator
 * before being rethrown.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.ExistsRemoteFolderAndFileCheck;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileWithUriTask;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The class <code>OpenRemoteFileOperator</code> represents an operator that takes all necessary
 * parameter for a remote file system to retrieve it as {@link RemoteFileObject}.
 * 
 */
public class OpenRemoteFileOperator extends LicensedOperator {

	/**
	 * Declared at design time as producing a RemoteFileObject through the generation rule
	 * registered in the constructor.
	 */
	public final OutputPort outputFile = getOutputPorts().createPort("file");

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE_PATH = "file_path";
	public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";
	public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";

	public OpenRemoteFileOperator(OperatorDescription description) {
		super(description);

		// Lets following operators see RemoteFileObject metadata before the process runs.
		getTransformer().addGenerationRule(outputFile, RemoteFileObject.class);

	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		RemoteFileConnectionConfigurable config = null;

		String configurableName = getParameter(PARAMETER_CONNECTION);
		int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
		long delay = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);

		// A missing connection is checked before the lookup, so a null or empty name yields error
		// 205 rather than a lookup error.
		if (configurableName == null || configurableName.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_CONNECTION);
		}

		try {
			// A null lookup result and a ConfigurationException both map to the same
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

		FileSystemManager manager = null;
		try {
			// Fetched only after all parameters are validated, so configuration mistakes are
			// reported before any VFS access.
			manager = AdvancedVFS.getManager();

		} catch (FileSystemException e) {
			throw new UserError(this, e, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
		}

		// The check and the task are both built from the same full URI. The task resolves it with
		// the connection's options and returns the FileObject used below.
		ExistsRemoteFolderAndFileCheck existensCheck = new ExistsRemoteFolderAndFileCheck(manager, filePath);

		// create a new resolveRemoteFileTask
		ResolveRemoteFileWithUriTask resolveRemoteFileTask = new ResolveRemoteFileWithUriTask(manager, filePath, options, existensCheck);

		// get the file wrapped into the VFS
		FileObject remoteFile;
		try {
			remoteFile = RemoteFileSystemOperations.getInstance()
					.performRemoteFileSystemTask(this, resolveRemoteFileTask, delay, numberOfRetries);
		} catch (RemoteFileSystemTaskFailedException e) {
			// Both the wrapped error and any direct UserError from the task are bound to this
			// operator. The move and delete operators instead rethrow the wrapped error as it is.
			UserError ue = e.getUserError();
			ue.setOperator(this);
			throw ue;
		} catch (UserError e) {
			e.setOperator(this);
			throw e;
		}

		// The last path segment of the resolved file, such as "a.csv", becomes the filename of the
		// delivered object.
		String localFileName = remoteFile.getName().getBaseName();

		// Retries and delay are stored on the object alongside the VFS file.
		RemoteFileObject resultingFileObject = new RemoteFileObject(remoteFile, localFileName, numberOfRetries, delay);

		// annotate the file object with its name and source
		addAnnotation(resultingFileObject, numberOfRetries);

		outputFile.deliver(resultingFileObject);

	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "Select the targeted remote Filesystem which contains your file.",
				"RemoteFileConnection");

		type.setOptional(false);

		types.add(type);

		type = new ParameterTypeString(PARAMETER_FILE_PATH, "Relative path starting from the root directory.", false, false);

		types.add(type);

		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES,
				"Number of times remote filesystem operations will be retried before they are declared as failed operations.", 0, Integer.MAX_VALUE, 0,
				false);

		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeLong(
				OpenRemoteFileOperator.PARAMETER_DELAY_BEFORE_RETRIES,
				"Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried.(Takes effect if Parameter for the number of retries is higher than 0).",
				0, Long.MAX_VALUE, 0);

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

		// The annotation values are read back from the object, so they match the resolved file
		// rather than the raw path parameter.
		Annotations annotations = remoteFileObject.getAnnotations();

		annotations.setAnnotation("Filename", remoteFileObject.getFilename());
		annotations.setAnnotation("Source", remoteFileObject.getSource());

	}

}
