/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The attributes of an example set in their order: regular ones and those with a special role.
 * Iterating it gives the regular attributes.
 */
public class Attributes implements Iterable<Attribute>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final String LABEL_NAME = "label";
	public static final String ID_NAME = "id";
	public static final String WEIGHT_NAME = "weight";
	public static final String PREDICTION_NAME = "prediction";
	public static final String CONFIDENCE_NAME = "confidence";
	public static final String CLUSTER_NAME = "cluster";
	public static final String BATCH_NAME = "batch";

	private List<AttributeRole> roles = new ArrayList<>();

	/** @return the regular attributes */
	@Override
	public Iterator<Attribute> iterator() {
		return select(false, true).iterator();
	}

	public Iterator<Attribute> allAttributes() {
		return select(true, true).iterator();
	}

	public Iterator<AttributeRole> specialAttributes() {
		List<AttributeRole> special = new ArrayList<>();
		for (AttributeRole role : roles) {
			if (role.isSpecial()) {
				special.add(role);
			}
		}
		return special.iterator();
	}

	public Iterator<AttributeRole> allAttributeRoles() {
		return new ArrayList<>(roles).iterator();
	}

	private List<Attribute> select(boolean special, boolean regular) {
		List<Attribute> result = new ArrayList<>();
		for (AttributeRole role : roles) {
			if (role.isSpecial() ? special : regular) {
				result.add(role.getAttribute());
			}
		}
		return result;
	}

	public int size() {
		return select(false, true).size();
	}

	public int allSize() {
		return roles.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public void add(AttributeRole role) {
		roles.add(role);
	}

	public void addRegular(Attribute attribute) {
		roles.add(new AttributeRole(attribute));
	}

	public boolean contains(Attribute attribute) {
		return findRoleByAttribute(attribute) != null;
	}

	public boolean remove(Attribute attribute) {
		AttributeRole role = findRoleByAttribute(attribute);
		return role != null && roles.remove(role);
	}

	public boolean remove(AttributeRole role) {
		return roles.remove(role);
	}

	public void clearRegular() {
		roles.removeIf(role -> !role.isSpecial());
	}

	/**
	 * Gives the attribute the special role, taking the role from any attribute that had it; a null
	 * role name makes it regular.
	 */
	public void setSpecialAttribute(Attribute attribute, String specialName) {
		AttributeRole previous = findRoleBySpecialName(specialName);
		if (previous != null && specialName != null) {
			roles.remove(previous);
		}
		AttributeRole role = findRoleByAttribute(attribute);
		if (role == null) {
			roles.add(new AttributeRole(attribute, specialName));
		} else {
			role.setSpecial(specialName);
		}
	}

	/** @return the regular or special attribute of that name, or null */
	public Attribute get(String name) {
		AttributeRole role = getRole(name);
		return role == null ? null : role.getAttribute();
	}

	public AttributeRole getRole(String name) {
		for (AttributeRole role : roles) {
			if (role.getAttribute().getName().equals(name)) {
				return role;
			}
		}
		return null;
	}

	public AttributeRole getRole(Attribute attribute) {
		return findRoleByAttribute(attribute);
	}

	public AttributeRole findRoleByAttribute(Attribute attribute) {
		for (AttributeRole role : roles) {
			if (role.getAttribute() == attribute) {
				return role;
			}
		}
		return null;
	}

	public AttributeRole findRoleBySpecialName(String specialName) {
		for (AttributeRole role : roles) {
			if (role.isSpecial() && role.getSpecialName().equals(specialName)) {
				return role;
			}
		}
		return null;
	}

	public Attribute getSpecial(String specialName) {
		AttributeRole role = findRoleBySpecialName(specialName);
		return role == null ? null : role.getAttribute();
	}

	public Attribute getLabel() {
		return getSpecial(LABEL_NAME);
	}

	public Attribute getWeight() {
		return getSpecial(WEIGHT_NAME);
	}

	@Override
	public Attributes clone() {
		Attributes clone = new Attributes();
		for (AttributeRole role : roles) {
			clone.roles.add(new AttributeRole(role.getAttribute(), role.getSpecialName()));
		}
		return clone;
	}

	@Override
	public String toString() {
		return select(true, true).toString();
	}
}
