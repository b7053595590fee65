/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.look;

import java.awt.Color;

/**
 * The colours of the host's look.
 */
public class Colors {

	public static final Color WHITE = Color.WHITE;
}
