/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository.internal.remote;

import com.solrevex.repository.IOObjectEntry;

/**
 * An object entry of a repository on a server; the stand-in connects to none.
 */
public interface RemoteIOObjectEntry extends IOObjectEntry {
}
