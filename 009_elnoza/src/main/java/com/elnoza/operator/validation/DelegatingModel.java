package com.elnoza.operator.validation;

import com.solrevex.operator.Model;

/**
 * A model that stands in for another one during validation; the validation delivers the other
 * one.
 */
public interface DelegatingModel extends Model {

	/**
	 * @return the model this one stands in for
	 */
	Model getParent();
}
