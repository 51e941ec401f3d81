/*
 * Serializable page of organizations from a search, with page index, page size and total size.
 */
package com.alrora.evityfields.net.userinfo.organization;

import java.io.Serializable;

public class OrganizationsSearchResult implements Serializable {
	public Organization[] items;
	public int pageIndex;
	public int pageSize;
	public int totalSize;
}
