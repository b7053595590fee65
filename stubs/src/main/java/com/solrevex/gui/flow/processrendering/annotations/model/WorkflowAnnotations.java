/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.flow.processrendering.annotations.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes placed in a subprocess, in the order they are drawn.
 */
public class WorkflowAnnotations {

	private final List<WorkflowAnnotation> annotations = new ArrayList<>();

	public void addAnnotation(WorkflowAnnotation annotation) {
		annotations.add(annotation);
	}

	public List<WorkflowAnnotation> getAnnotationsDrawOrder() {
		return new ArrayList<>(annotations);
	}
}
