/*
 * Tests a configured remote file connection by resolving its URI through the shared VFS manager
 * and checking that the target exists. doWork reads the URI and options from the configurable,
 * gets the manager, resolves the file and maps each outcome to a localized action result, so every
 * failure path returns a FAILURE result instead of throwing.
 */
package com.elnoza.gui.renderer.actions;

import com.elnoza.gui.tools.I18nActionResult;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

public class RemoteFileConnectionTestAction extends TestConfigurableAction {

    /**
     * Set on each doWork call and passed as the message argument of the failure results.
     */
    String url;
    FileSystemOptions options;
    RemoteFileConnectionConfigurable config;

    public RemoteFileConnectionTestAction(RemoteFileConnectionConfigurable config) {
        this.config = config;
    }

    @Override
    public ActionResult doWork() {
    	try {
    		url = config.getVfsUri();
    		options = config.getVfsOptions();
    	} catch (UserError exception) {
    		// If reading the URI fails, url still holds its value from an earlier call, or null on
    		// the first call.
    		return new I18nActionResult("action.toolkit.test_connection.file_not_found",
                    ActionResult.Result.FAILURE, url);
    	}
    		
        FileSystemManager manager = null;
        try {
            manager = AdvancedVFS.getManager();
        } catch (FileSystemException e) {
            return new I18nActionResult("action.toolkit.test_connection.resolve_file",
                    ActionResult.Result.FAILURE, url);
        }

        // Try-with-resources closes the resolved file object on every return path; errors from
        // resolving or from the existence check go to the catch below.
        try (FileObject file = manager.resolveFile(url, options)) {
            if (file.exists()) {

                return new I18nActionResult("action.toolkit.test_connection.connection_successful",
                        ActionResult.Result.SUCCESS);
            }
            return new I18nActionResult("action.toolkit.test_connection.file_not_found",
                    ActionResult.Result.FAILURE, url);
        } catch (FileSystemException e) {
            return new I18nActionResult("action.toolkit.test_connection.resolve_file",
                    ActionResult.Result.FAILURE, url);
        }
    }
}
