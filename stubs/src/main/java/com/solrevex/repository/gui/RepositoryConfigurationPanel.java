/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository.gui;

/**
 * The panel configuring a repository in the host's GUI.
 */
public interface RepositoryConfigurationPanel {
}
