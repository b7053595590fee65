/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.flow.processrendering.model;

import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotations;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the process view shows: where each operator is drawn, which are selected, and the notes of
 * each subprocess.
 */
public class ProcessRendererModel {

	private static final double OPERATOR_WIDTH = 90;
	private static final double OPERATOR_HEIGHT = 70;

	private final List<Operator> selectedOperators = new ArrayList<>();
	private final Map<Operator, Rectangle2D> operatorRects = new HashMap<>();
	private final Map<ExecutionUnit, WorkflowAnnotations> annotations = new HashMap<>();

	public List<Operator> getSelectedOperators() {
		return new ArrayList<>(selectedOperators);
	}

	public void setSelectedOperators(Collection<Operator> operators) {
		selectedOperators.clear();
		selectedOperators.addAll(operators);
	}

	/** @return where the operator is drawn; an operator not placed yet stands in a row by its position */
	public Rectangle2D getOperatorRect(Operator operator) {
		Rectangle2D rect = operatorRects.get(operator);
		if (rect == null) {
			int index = operator.getExecutionUnit() == null ? 0 : operator.getExecutionUnit().getOperators().indexOf(operator);
			rect = new Rectangle2D.Double(45 + index * (OPERATOR_WIDTH + 45), 30, OPERATOR_WIDTH, OPERATOR_HEIGHT);
		}
		return rect;
	}

	public void setOperatorRect(Operator operator, Rectangle2D rect) {
		operatorRects.put(operator, rect);
	}

	/** Tells the view that the operators moved; the stand-in draws nothing. */
	public void fireOperatorsMoved(Collection<Operator> operators) {}

	/** @return the notes of the subprocess, or null where it has none */
	public WorkflowAnnotations getProcessAnnotations(ExecutionUnit unit) {
		return annotations.get(unit);
	}
}
