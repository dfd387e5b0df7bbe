/*
 * Builds the basemap choices a portal offers. It searches the portal for groups that match the
 * portal's basemap gallery query and pages through each group's Web Map items. It then downloads
 * each item's JSON and keeps only maps whose basemap is a single tiled map service layer, turning
 * each into a factory that holds the title and layer URL. Failures stay contained: a failing group
 * adds no items, a failing item is logged and skipped, and any other failure yields an empty list.
 */
package com.esri.agol.mapstreaming;

import com.esri.agol.IPortalManager;
import com.esri.agol.common.IPortalData;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.procedural.cemodel.CEModelProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.corebounce.rcp.Log;
import org.eclipse.ui.PlatformUI;

public class MapServerSource implements IBasemapReplacerSource {

	private final static Log LOG = Activator.getDefault().log;
	/**
	 * Unknown JSON properties are ignored, so item data with many more fields than ItemData
	 * declares still parses; fields that are absent stay null.
	 */
	private final static ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	private static final String TILED_MAP_SERVICE_LAYER = "ArcGISTiledMapServiceLayer";

	/**
	 * Looks up the workbench's portal manager service and binds the source to whichever portal is
	 * active at call time.
	 */
	public static MapServerSource createWithActivePortal() {
		IPortalManager portalManager = (IPortalManager)PlatformUI.getWorkbench().getService(IPortalManager.class);
		return new MapServerSource(portalManager.getActivePortal());
	}

	private final IPortalData portal;

	public MapServerSource(IPortalData portal) {
		this.portal = portal;
	}

	/**
	 * Runs groups, then items, then factories; any Throwable from these steps is printed and an
	 * empty list is returned instead.
	 */
	@Override
	public List<IBasemapReplacerFactory> getAvailableFactories() {
		try {
			List<PortalGroup> basemapGroups = getBasemapGroups();
			List<PortalItem> basemapItems = getBasemapItems(basemapGroups);
			List<IBasemapReplacerFactory> factories = createTileProviderFactories(basemapItems);
			return factories;
		} catch(Throwable t) {
			t.printStackTrace();
		}
		return Collections.<IBasemapReplacerFactory>emptyList();
	}

	private List<PortalGroup> getBasemapGroups() throws Exception {
		final String basemapGalleryGroupQuery = portal.getBasemapGalleryGroupQuery();
		final PortalQueryParams queryParams = new PortalQueryParams();
		queryParams.setQuery(basemapGalleryGroupQuery);
		PortalQueryResultSet<PortalGroup> basemapGroups = portal.getPortal().findGroups(queryParams);
		return basemapGroups.getResults();
	}

	private List<PortalItem> getBasemapItems(List<PortalGroup> list) {
		List<PortalItem> basemapItems = list.stream().flatMap(g -> getBasemapItems(g)).filter(i -> i != null).collect(Collectors.toList());
		return basemapItems;
	}

	private Stream<PortalItem> getBasemapItems(PortalGroup g) {
		String query = "type:\"Web Map\" -type:\"Web Application\"";
		PortalQueryParams qp = new PortalQueryParams(query);
		// Pages hold 50 items, and the loop follows getNextQueryParams until it returns null, so
		// large groups are read in full. If any page fails, the items already gathered for this
		// group are dropped as well.
		qp.setLimit(50);
		try {
			List<PortalItem> list = new ArrayList<>();
			while(qp != null) {
				PortalQueryResultSet<PortalItem> basemapItems = g.findContent(qp);
				list.addAll(basemapItems.getResults());
				qp = basemapItems.getNextQueryParams();
			}
			return list.stream();
		} catch(Throwable t) {
			LOG.warning("Unable to load base map items.", t);
		}
		return Stream.<PortalItem>empty();
	}

	private List<IBasemapReplacerFactory> createTileProviderFactories(List<PortalItem> items) {
		List<IBasemapReplacerFactory> list = new ArrayList<>();
		for(PortalItem item : items) {
			try {
				InputStream stream = portal.getPortal().fetchItemData(item);
				ItemData itemData = ItemData.fromStream(stream);
				if(! isSupported(itemData)) {
				    continue;
				}
				// isSupported has ensured exactly one layer, so get(0) is the tiled layer whose
				// URL the factory streams from.
				MapServerProviderFactory providerFactory = new MapServerProviderFactory(itemData.baseMap.title, itemData.baseMap.baseMapLayers.get(0).url);
				list.add(providerFactory);
			} catch(Exception e) {
				LOG.warning(String.format("Unable to fetch data for item '%s' (id: '%s').", item.getTitle(), item.getItemId()), e);
			}
		}
		return list;
	}

    /**
     * Accepts only a basemap whose layer list has exactly one entry of type
     * ArcGISTiledMapServiceLayer; a missing basemap or layer list, several layers, or any other
     * type rejects the item.
     */
    private boolean isSupported(ItemData itemData) {
        if(    itemData.baseMap!=null 
            && itemData.baseMap.baseMapLayers!=null 
            && itemData.baseMap.baseMapLayers.size()==1 
            && TILED_MAP_SERVICE_LAYER.equals(itemData.baseMap.baseMapLayers.get(0).layerType)) {
            return true;
        }
        return false;
    }

	private class MapServerProviderFactory implements IBasemapReplacerFactory {

		private final String name;
		private final String url;

		public MapServerProviderFactory(String name, String url) {
			this.name = name;
			this.url = url;
		}

		@Override
		public String getName() {
			return name;
		}

		/**
		 * Each call builds a fresh provider for the stored URL and binds it to the CE model that
		 * is current now, not the one current when the factory was listed.
		 */
		@Override
		public BasemapReplacer create() throws MapStreamingException {
			ServerTileProvider provider = ServerTileProvider.createMapProvider(url);
			return new TileProviderReplacer(CEModelProvider.getDefault().getCurrentModel(), provider);
		}
	}

	/**
	 * Jackson binding targets: only baseMap.title, baseMap.baseMapLayers, and each layer's
	 * layerType and url are read.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class ItemData {

		public BaseMap baseMap;

		public static ItemData fromStream(InputStream stream) throws JsonParseException, JsonMappingException, IOException {
			return MAPPER.readValue(stream, ItemData.class);
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class BaseMap {
		public String title;
		public List<BaseMapLayer> baseMapLayers;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class BaseMapLayer {
		public String layerType;
		public String url;
	}
}
