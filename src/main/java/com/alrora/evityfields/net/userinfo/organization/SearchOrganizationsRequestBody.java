package com.alrora.evityfields.net.userinfo.organization;

/**
 * Request body for an organization search. Sorting offers only the Name column in Asc order.
 */
public class SearchOrganizationsRequestBody {
	public String filterName;
	public boolean archived;
	public SearchOrder searchOrder;
	public int pageIndex;
	public int pageSize;

	/**
	 * Which column to order by.
	 */
	public enum Column {
		Name,
	}

	/**
	 * Sort order.
	 */
	public enum Order {
		Asc,
	}

	/**
	 * Search order by column and order.
	 */
	public static class SearchOrder {
		/**
		 * Which column to order search result by.
		 */
		public Column by;
		/**
		 * Sort order.
		 */
		public Order order;
	}
}
