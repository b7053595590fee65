/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

/**
 * The window shown while the host starts.
 */
public class SplashScreen {}
