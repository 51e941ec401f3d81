/*
 * Serializable organization value holding a name and an id. equals compares both fields with
 * null-safe checks, and hashCode adds the two hashes plus a constant, counting a null field as
 * zero.
 */
package com.alrora.evityfields.net.userinfo.organization;

import java.io.Serializable;

public class Organization implements Serializable {
	public String name;
	public String id;

	@Override
	public int hashCode() {
		return (name != null ? name.hashCode() : 0) + 41 + (id != null ? id.hashCode() : 0);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Organization)) {
			return false;
		}

		Organization otherOrg = (Organization) other;
		return (name != null ? name.equals(otherOrg.name) : otherOrg.name == null)
				&& (id != null ? id.equals(otherOrg.id) : otherOrg.id == null);
	}
}
