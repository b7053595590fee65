/*
 * Uploads the incoming local file to a remote file system chosen by a RemoteFileConnection
 * configurable, and passes the local file through unchanged. doWork first validates the entry and
 * connection parameters and the input. It then looks up the configurable and prefixes its VFS URI
 * to the entry. From these it builds a ResolveRemoteFileWithUriTask out of a refresh check, an
 * optional does-not-exist check and a copy check. RemoteFileSystemOperations runs that task with
 * the configured retry count and delay, and the returned remote file is wrapped in an annotated
 * RemoteFileObject. Both outputs are delivered only after the task has returned.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.CopyLocalFileToRemoteFileCheck;
import com.elnoza.tools.files.remote.tasks.NotExistsRemoteFolderAndFileCheck;
import com.elnoza.tools.files.remote.tasks.RefreshRemoteFileObjectCheck;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileWithUriTask;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

public class WriteRemoteFileOperator extends LicensedOperator {

	public static final String PARAMETER_CONNECTION = "connection";

	public static final String PARAMETER_DIRECTORY = "file_entry";

	public static final String PARAMETER_OVERWRITE_EXISTING_ENTRY = "overwrite_existing_entry";

	public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";

	public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";

	/**
	 * The port is created without a type, but doWork requests a FileObject from it.
	 */
	public final InputPort inputFile = getInputPorts().createPort("file");

	public final OutputPort outputFile = getOutputPorts().createPort("file");

	public final OutputPort outputRemoteFile = getOutputPorts().createPort("remote file");

	public WriteRemoteFileOperator(OperatorDescription description) {
		super(description);
		// The local file is declared as passing straight through, so metadata on the file output
		// matches the input.
		getTransformer().addPassThroughRule(inputFile, outputFile);
		getTransformer().addGenerationRule(outputRemoteFile, RemoteFileObject.class);
	}

	@Override
	public void doWork(boolean didLicenseCheckSucceed) throws OperatorException {
		FileObject localFile = inputFile.getData(FileObject.class);
		boolean overwriteFiles = getParameterAsBoolean(PARAMETER_OVERWRITE_EXISTING_ENTRY);
		// The retry count and delay are read up front and are also stored in the resulting
		// RemoteFileObject.
		int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
		long delayMillis = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);

		String remoteFileUrlString = getParameter(PARAMETER_DIRECTORY);
		// A missing or empty entry or connection value fails with error 205 naming the parameter,
		// and these checks run before the input file is checked.
		if (remoteFileUrlString == null || remoteFileUrlString.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_DIRECTORY);
		}

		String remoteFileConnection = getParameter(PARAMETER_CONNECTION);
		if (remoteFileConnection == null || remoteFileConnection.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_CONNECTION);
		}

		// check for input file
		if (localFile == null) {
			throw new UserError(this, 149, inputFile.getName());
		}

		// retrieve configurable and init file system with uri
		RemoteFileConnectionConfigurable config = null;
		try {
			// The connection is looked up by the configurable type "RemoteFileConnection" and the
			// selected name, using the process's repository accessor. A null result and a
			// ConfigurationException both end in the same retrieve_configurable error.
			config = (RemoteFileConnectionConfigurable) ConfigurationManager.getInstance().lookup("RemoteFileConnection", remoteFileConnection, getProcess().getRepositoryAccessor());
			if (config == null) {
				throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
			throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
		}

		FileSystemManager fsManager;
		FileSystemOptions options;
		try {
			// The entry is appended directly to the connection's VFS URI with no separator added,
			// so a URI ending in "/root/" and the entry "out/a.csv" give ".../root/out/a.csv". A
			// UserError raised while building the URI or options is re-attributed to this
			// operator.
			remoteFileUrlString = config.getVfsUri() + remoteFileUrlString;
			options = config.getVfsOptions();
		} catch (UserError ue) {
			ue.setOperator(this);
			throw ue;
		}
		try {
			fsManager = AdvancedVFS.getManager();
		} catch (FileSystemException e) {
			e.printStackTrace();
			throw new UserError(this, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
		}

		RefreshRemoteFileObjectCheck refresh = new RefreshRemoteFileObjectCheck(fsManager);
		NotExistsRemoteFolderAndFileCheck checkIfNotExists = new NotExistsRemoteFolderAndFileCheck(fsManager, remoteFileUrlString);
		CopyLocalFileToRemoteFileCheck copyLocalFileToRemote = new CopyLocalFileToRemoteFileCheck(fsManager, localFile, remoteFileUrlString);

		ResolveRemoteFileWithUriTask outputFileResolver;
		// When overwriting, only refresh and copy are chained; otherwise the not-exists check sits
		// between them, so an existing remote entry is checked before the copy.
		if (overwriteFiles) {
			outputFileResolver = new ResolveRemoteFileWithUriTask(fsManager, remoteFileUrlString, options, refresh, copyLocalFileToRemote);
		} else {
			outputFileResolver = new ResolveRemoteFileWithUriTask(fsManager, remoteFileUrlString, options, refresh, checkIfNotExists, copyLocalFileToRemote);
		}

		// execute task that writes file
		org.apache.commons.vfs2.FileObject remoteFile;
		try {
			// The retry count and delay are handed to RemoteFileSystemOperations, which runs the
			// task; when it reports final failure, the UserError carried by the exception is
			// thrown as is.
			remoteFile = RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, outputFileResolver, delayMillis, numberOfRetries);
		} catch (RemoteFileSystemTaskFailedException e) {
			throw e.getUserError();
		}

		// create remoteFileObject if got here and set is as output
		RemoteFileObject resultingRemoteFile = new RemoteFileObject(remoteFile, localFile.getName(), numberOfRetries, delayMillis);
		addAnnotation(resultingRemoteFile);
		outputRemoteFile.deliver(resultingRemoteFile);
		// pass through original file
		outputFile.deliver(localFile);

	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "Please select the targeted Fileysystem where the provided file will be safed at.", "RemoteFileConnection");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_DIRECTORY, "Please select a direcotry realtive to the selected root.", false, false);
		types.add(type);

		// Overwriting defaults to true, so the not-exists check is skipped unless this is
		// unchecked.
		type = new ParameterTypeBoolean(PARAMETER_OVERWRITE_EXISTING_ENTRY, "Overwrites existing files with the same name", true, false);
		types.add(type);

		// Retries range from 0 to Integer.MAX_VALUE with a default of 0, and the parameter is
		// marked non-optional.
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES, "Defines how many times RemoteFileSystem operations may repeatedly fail before they will be declared as failed operation.", 0, Integer.MAX_VALUE, 0, false);
		type.setOptional(false);
		types.add(type);

		// The delay ranges from 0 to Long.MAX_VALUE milliseconds with a default of 0, and per its
		// description it only matters when retries exceed 0.
		type = new ParameterTypeLong(PARAMETER_DELAY_BEFORE_RETRIES, "Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried.(Takes effect if Parameter for the number of retries is higher than 0).", 0, Long.MAX_VALUE, 0);
		type.setOptional(false);
		types.add(type);

		return types;
	}

	private void addAnnotation(RemoteFileObject remoteFileObject) throws OperatorException {
		Annotations annotations = remoteFileObject.getAnnotations();
		// The annotations mirror the object's own getFilename and getSource values.
		annotations.setAnnotation("Filename", remoteFileObject.getFilename());
		annotations.setAnnotation("Source", remoteFileObject.getSource());
	}

}
