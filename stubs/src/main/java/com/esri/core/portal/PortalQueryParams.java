// Stand-in for the ArcGIS Runtime's PortalQueryParams: query string and paging (start, num) of a portal search.
package com.esri.core.portal;

import java.util.Map;

public class PortalQueryParams {
	private String query;
	private int start = 1, limit = 10;

	public PortalQueryParams() {
	}

	public PortalQueryParams(String query) {
		this.query = query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/** The request parameters of this page with the query q. */
	public Map<String, Object> toParams(String q) {
		return Map.of("q", q, "start", start, "num", limit);
	}

	PortalQueryParams next(int nextStart) {
		PortalQueryParams p = new PortalQueryParams(query);
		p.start = nextStart;
		p.limit = limit;
		return p;
	}
}
