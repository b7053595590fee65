/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.util;

/**
 * Selects the connection an operator uses.
 */
public class ConnectionInformationSelector {}
