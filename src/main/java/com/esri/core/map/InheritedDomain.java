/*
 * Marks a domain as inherited; it adds no state of its own and passes the name to Domain.
 */
package com.esri.core.map;

/**
 * The domain of a feature type's field that is the field's own domain.
 */
public class InheritedDomain extends Domain {

	private static final long serialVersionUID = 1L;

	public InheritedDomain(String name) {
		super(name);
	}
}
