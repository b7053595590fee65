/*
 * Changes the licence manager's static sets VALID_PRODUCTS and VALID_AND_MAINTAINED_PRODUCTS from
 * tests through reflection. markValid adds the product name to both, reset removes it from both,
 * and maintained adds or removes it in the second set only. The sets are static, shared by every
 * test in the JVM, so a test that marks a product should take the mark back afterwards.
 */
package com.elnoza.test;

import com.elnoza.license.LicenseManager;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Marks a product's licence valid from a test's own code, for tests of work behind the licence
 * check where licensed operators nest; {@link #reset} takes the mark back.
 */
public final class Licences {

	private Licences() {}

	public static void markValid(String productName) throws ReflectiveOperationException {
		validProducts("VALID_PRODUCTS").add(productName);
		validProducts("VALID_AND_MAINTAINED_PRODUCTS").add(productName);
	}

	public static void reset(String productName) throws ReflectiveOperationException {
		validProducts("VALID_PRODUCTS").remove(productName);
		validProducts("VALID_AND_MAINTAINED_PRODUCTS").remove(productName);
	}

	/** Marks the product valid and maintained (or takes the mark back), as licensed operators check it. */
	public static void maintained(String productName, boolean valid) throws ReflectiveOperationException {
		if (valid) {
			validProducts("VALID_AND_MAINTAINED_PRODUCTS").add(productName);
		} else {
			validProducts("VALID_AND_MAINTAINED_PRODUCTS").remove(productName);
		}
	}

	@SuppressWarnings("unchecked")
	private static Set<String> validProducts(String fieldName) throws ReflectiveOperationException {
		// getDeclaredField finds the field even if private, setAccessible allows reading it, and
		// get(null) reads it as a static field; the unchecked cast takes it as a Set of names,
		// which must be mutable for add and remove to work.
		Field field = LicenseManager.class.getDeclaredField(fieldName);
		field.setAccessible(true);
		return (Set<String>) field.get(null);
	}
}
