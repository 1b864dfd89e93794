package com.esri.core.portal;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * A list of the possible access privileges for a portal item.
 */
public enum PortalAccess {
	/**
	 * The owner has given private access to this item.
	 */
	PRIVATE("private"), //$NON-NLS-1$
	/**
	 * The owner has given shared access to this item.
	 */
	SHARED("shared"), //$NON-NLS-1$
	/**
	 * The owner has given organization access to this item.
	 */
	ORGANIZATION("org"), //$NON-NLS-1$
	/**
	 * The owner has given public access to this item.
	 */
	PUBLIC("public"); //$NON-NLS-1$

	/**
	 * The value.
	 */
	String value;

	/**
	 * Instantiates a new portal access.
	 * 
	 * @param value
	 *            the value
	 */
	PortalAccess(String value) {
		// The server's string for this access level, which toString also returns.
		this.value = value;
	}

	/**
	 * From value.
	 * 
	 * @param value
	 *            the value
	 * @param allowOrgName
	 *            flag indicating if "ORGANIZATION" (in any case) is also
	 *            accepted for {@link #ORGANIZATION}.
	 * @return the portal access
	 */
	static PortalAccess fromValue(String value, boolean allowOrgName) {
		if (value == null)
			return null;
		Iterator iterator = EnumSet.allOf(PortalAccess.class).iterator();
		while (iterator.hasNext()) {
			PortalAccess portalAccess = (PortalAccess) iterator.next();
			// Exact, case-sensitive match on the server string: "org" gives ORGANIZATION and "Org"
			// does not. With allowOrgName, "organization" in any case also maps to ORGANIZATION.
			// Unknown values give null rather than an exception.
			if (portalAccess.toString().equals(value))
				return portalAccess;
		}
		if (allowOrgName && value.equalsIgnoreCase("ORGANIZATION")) // $NON-NLS-1$
			return ORGANIZATION;
		else
			return null;
	}

	@Override
	public String toString() {
		return value;
	}
}
