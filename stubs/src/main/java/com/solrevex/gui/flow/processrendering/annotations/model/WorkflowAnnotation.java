/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.flow.processrendering.annotations.model;

import java.awt.geom.Rectangle2D;

/**
 * A note placed in a subprocess.
 */
public class WorkflowAnnotation {

	private Rectangle2D location;

	public WorkflowAnnotation(String comment, Rectangle2D location) {
		this.location = location;
	}

	public Rectangle2D getLocation() {
		return location;
	}

	public void setLocation(Rectangle2D location) {
		this.location = location;
	}
}
