/*
 * Integer division that rounds the quotient up instead of down.
 */
package com.elnoza.tools;

/**
 * Whole-number arithmetic.
 */
public final class IntMath {

	private IntMath() {}

	/**
	 * @return the quotient rounded up, for a positive divisor
	 */
	public static int divideWithRoundingUp(int dividend, int divisor) {
		// Dividing 7 by 2 gives floor 3 with remainder 1, so the result is 4; dividing -7 by 2
		// gives floor -4 with remainder 1, so the result is -3.
		return Math.floorDiv(dividend, divisor) + (Math.floorMod(dividend, divisor) == 0 ? 0 : 1);
	}
}
