package com.elnoza.tools.files.remote;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;

import org.apache.commons.vfs2.FileSystemManager;

/**
 * The abstract RemoteFileSystemTask is used to execute a task in the remote filesystem.
 *
 *
 * @param <T>
 *            represents the return parameter of the task
 */
public abstract class RemoteFileSystemTask<T> {

    /**
     * The filesystem manager which will be used to create filesystem connections for this task
     */
    protected FileSystemManager   manager;
    /**
     * The default description of this task, this might be overwritten if there exists a specific
     * property.
     */
    String                        description = "";

    /**
     * @param manager
     * @param key
     *            will be used to select a specific description of this task in the GUI resource
     *            bundle
     * @param i18nInformation
     *            is a predefined array of Strings which will replace placeholders in the
     *            description of the property file {@see com.solrevex.tools.I18N#getMessage}
     */
    public RemoteFileSystemTask(FileSystemManager manager, String key, Object... i18nInformation) {
        // search for a specific description
        String additionalDescription = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.task." + key + ".description", i18nInformation);
        // change description if there exists a specific
        if (additionalDescription != null) {
            // The description is replaced only when the GUI bundle has the key
            // "gui.task.<key>.description". Otherwise it keeps the empty default, so this class
            // never sets it to null.
            description = additionalDescription;
        }
        // Subclasses use this manager to open their filesystem connections. It is stored as given.
        this.manager = manager;
    }

    /**
     * Returns a description of the task available for the user. If there is no i18n entry the text
     * will be the empty String.
     *
     * @return the description of the task
     */
    public String getDescription() {
        // This returns the empty string rather than null when no specific description exists.
        return description;
    }

    /**
     * Abstract method to perform a task, the operator and maxRetries are key attributes for the
     * behavior of this task.
     *
     * @param operator
     *            the operator which hands an instance of himself into this task.
     * @param timeBeforePollRetries
     *            represents the time before this task makes and new attempt
     * @param maxRetries
     *            the maximum number of attempts
     * @return the result of the task
     * @throws RemoteFileSystemTaskFailedException
     *             if the task could not be finished within the given timeBeforePollRetries and
     *             maxRetries
     * @throws UserError
     * @throws OperatorException
     * @throws ProcessStoppedException
     */
    public abstract T performRemoteTask(Operator operator, long timeBeforePollRetries, int maxRetries) throws RemoteFileSystemTaskFailedException,
            UserError, OperatorException, ProcessStoppedException;

}
