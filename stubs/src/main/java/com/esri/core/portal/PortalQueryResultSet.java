// Stand-in for the ArcGIS Runtime's PortalQueryResultSet: one page of search results and the parameters of the next page.
package com.esri.core.portal;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PortalQueryResultSet<T> {
	private final List<T> results = new ArrayList<>();
	private final PortalQueryParams next;

	public PortalQueryResultSet(JsonNode answer, PortalQueryParams params, Function<JsonNode, T> make) {
		for (JsonNode n : answer.path("results"))
			results.add(make.apply(n));
		int nextStart = answer.path("nextStart").asInt(-1);
		next = nextStart > 0 ? params.next(nextStart) : null;
	}

	public List<T> getResults() {
		return results;
	}

	public PortalQueryParams getNextQueryParams() {
		return next;
	}
}
