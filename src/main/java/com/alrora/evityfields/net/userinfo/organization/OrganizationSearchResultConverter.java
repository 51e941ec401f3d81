/*
 * Unwraps the organization array from a search result. A null result throws
 * IllegalArgumentException, and a result without items gives an empty array, so convert never
 * returns null.
 */
package com.alrora.evityfields.net.userinfo.organization;

import com.alrora.evityfields.net.Converter;

public class OrganizationSearchResultConverter implements Converter<OrganizationsSearchResult, Organization[]> {

	@Override
	public Organization[] convert(OrganizationsSearchResult organizationsSearchResult) throws IllegalArgumentException {
		if (organizationsSearchResult == null) {
			throw new IllegalArgumentException("No data to parse");
		}
		if (organizationsSearchResult.items == null) {
			return new Organization[]{};
		}
		else {
			return organizationsSearchResult.items;
		}
	}
}
