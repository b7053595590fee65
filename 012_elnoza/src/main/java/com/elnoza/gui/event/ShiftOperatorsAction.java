/*
 * Opens a horizontal gap in the process view beside the selected operators by moving other
 * operators rightwards. It measures the horizontal span of the selection, then moves every
 * unselected operator and annotation of the same execution unit that starts at or right of the
 * selection's left edge, and notifies the model of the moved operators.
 */
package com.elnoza.gui.event;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotations;
import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;

public class ShiftOperatorsAction extends ResourceAction {

	private static final long serialVersionUID = -6393968843333727115L;

	public ShiftOperatorsAction() {
		super(false, "toolkit.shift_operators");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ProcessRendererModel model = SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();
		List<Operator> selectedOperators = model.getSelectedOperators();
		// Start values let the first selected rectangle set both bounds; with no selection, unit
		// stays null and nothing moves.
		double minX = Integer.MAX_VALUE;
		double maxX = 0;
		ExecutionUnit unit = null;
		for (Operator operator : selectedOperators) {
			Rectangle2D operatorRect = model.getOperatorRect(operator);
			minX = Math.min(minX, operatorRect.getMinX());
			maxX = Math.max(maxX, operatorRect.getMaxX());
			// The unit is taken from the last selected operator, so operators from other units in
			// the selection are not shifted.
			unit = operator.getExecutionUnit();
		}
		// The gap is the selection width plus 45, e.g. a span from 100 to 250 gives 195, moving an
		// operator at 300 to 495.
		double shift = maxX - minX + 45;
		if (unit != null) {
			List<Operator> operators = unit.getOperators();
			List<Operator> movedOperators = new LinkedList<Operator>();
			for (Operator operator : operators) {
				if (!selectedOperators.contains(operator)) {
					Rectangle2D operatorRect = model.getOperatorRect(operator);
					// Operators overlapping the selection's left edge also move, so nothing ends
					// up beneath the freed space.
					if (operatorRect.getMinX() >= minX) {
						model.setOperatorRect(operator, new Rectangle2D.Double(operatorRect.getMinX() + shift,
								operatorRect.getMinY(), operatorRect.getWidth(), operatorRect.getHeight()));
						movedOperators.add(operator);
					}
				}
			}
			model.fireOperatorsMoved(movedOperators);
			WorkflowAnnotations annotations = model.getProcessAnnotations(unit);
			if (annotations != null) {
				for (WorkflowAnnotation annotation : annotations.getAnnotationsDrawOrder()) {
					Rectangle2D location = annotation.getLocation();
					// Annotations use a strict comparison, so one starting exactly at minX stays
					// in place.
					if (location.getMinX() > minX) {
						annotation.setLocation(new Rectangle2D.Double(location.getMinX() + shift, location.getMinY(),
								location.getWidth(), location.getHeight()));
					}
				}
			}
		}
	}

}
