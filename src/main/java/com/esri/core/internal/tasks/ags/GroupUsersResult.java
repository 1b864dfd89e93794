/*
 * Holds two lists of user names fixed at construction, one for a group's administrators and one
 * for its other members; the getters return those lists themselves.
 */
package com.esri.core.internal.tasks.ags;

import java.util.List;

/**
 * The user names of a group's administrators and of its other members.
 */
public class GroupUsersResult {

	private final List admins;
	private final List users;

	public GroupUsersResult(List admins, List users) {
		this.admins = admins;
		this.users = users;
	}

	public List getAdmins() {
		return admins;
	}

	public List getUsers() {
		return users;
	}
}
