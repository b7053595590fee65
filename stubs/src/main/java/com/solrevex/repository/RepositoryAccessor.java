/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

/**
 * Who accesses the repository and the connections; the stand-in has a single local user.
 */
public class RepositoryAccessor {
}
