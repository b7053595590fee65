/*
 * A layout that differs from the base layout only in reporting scroll view support as true.
 */
package com.elnoza.operator.webapp.component.layout;

import com.solrevex.operator.OperatorDescription;

public class ScrollViewOperator extends LayoutOperator {

	public ScrollViewOperator(OperatorDescription description) {
		super(description);
	}
	@Override
	protected boolean isSupportingScrollView() {
		return true;
	}
}
