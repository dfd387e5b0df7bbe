/*
 * Talks to a tiled map or image service over HTTP. Construction fetches the service description
 * with f=json and keeps its tiling scheme, getTile downloads one tile and decodes it into a frame,
 * and tilesAvailable asks the service which tiles of a rectangle exist. Credentials are resolved
 * once in the constructor and reused for every request. Two pluggable strategies, a content-type
 * mapper and a frame caster, separate the RGB map variant from the floating-point elevation
 * variant. A tilemap reply may cover less than was asked, so the missing strips are fetched by
 * recursive requests and copied into one row-major grid the size of the query.
 */
package com.esri.agol.mapstreaming;

import com.esri.core.internal.io.handler.ByteArrayHandler;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpEntity;
import org.corebounce.io.MIME;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSource;
import org.corebounce.video.RGB8Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Generic over the decoded frame type; the static factories fix it to RGB8Frame or FloatFrame and
 * supply the matching caster, so getTile can return FrameType directly.
 */
public class ServerTileProvider<FrameType extends Frame>
        implements ITileProvider<FrameType> {
    
    /**
     * Tiling scheme read from the service during construction; it is final and never refreshed.
     */
    private final TileInfo tileInfo;
    /**
     * Base service URI; tile and tilemap URIs are built by joining path segments to it with '/'.
     */
    private final String mapServerUri;
    /**
     * Null when no credentials were passed; every request then passes null credentials to the
     * handler.
     */
    private ServiceCredentials serviceCredentials;
    /**
     * Applied to the HTTP Content-Type of each tile before a decoder is chosen.
     */
    private final ContentTypeMapper contentTypeMapper;
    /**
     * Narrows the decoded Frame to FrameType; a decoder producing another frame class makes the
     * cast throw, and getTile reports that as a download failure.
     */
    private final FrameCaster<FrameType> caster;

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class MapServerInfo {
        
        public TileInfo tileInfo;
        
        /**
         * Parses the service JSON and validates its tiling scheme; a reply without a tileInfo
         * object leaves the field null, so validate throws and downloadTileInfo wraps the error.
         */
        public static MapServerInfo fromParser(JsonParser parser) throws IOException, MapStreamingException {
            MapServerInfo result = MAPPER.readValue(parser, MapServerInfo.class);
            result.tileInfo.validate();
            return result;
        }
        
    }
    
    /**
     * Rectangle in tile units: left is the first column, top the first row, and width and height
     * are tile counts. It describes both the requested area and the area the server actually
     * answered.
     */
    private static class Location {
        public int left;
        public int top;
        public int width;
        public int height;
        
        public Location() {
            this(0, 0, 0, 0);
        }
        
        public Location(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
        
        /**
         * Field-wise comparison; resizeResultToQueryArea uses it to return the reply grid
         * unchanged when the server answered exactly the requested rectangle.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Location)) {
                return false;
            }
            Location loc = (Location)other;
            return left == loc.left && top == loc.top && width == loc.width && height == loc.height;
        }
        
        @Override
        public String toString() {
            return String.format("left: %d, top: %d, width: %d, height: %d", left, top, width, height);
        }
        
    }
    
    /**
     * Tilemap reply: data holds one int per tile of location in row-major order. adjusted stays
     * false when the reply omits it; when it is true, tilesAvailable requests the parts of the
     * query the reply did not cover.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class TilemapResponse {
        public boolean adjusted = false;
        public Location location;
        public int data[];
        
        public static TilemapResponse fromParser(JsonParser parser) throws JsonParseException, JsonMappingException, IOException {
            return MAPPER.readValue(parser, TilemapResponse.class);
        }
    }
    
    @FunctionalInterface
    protected interface FrameCaster<FrameType extends Frame> {
        FrameType cast(Frame frame);
    }
    
    @FunctionalInterface
    protected interface ContentTypeMapper {
        String map(String contentType);
    }
    
    /**
     * Maps only the generic binary type to image/lerc so the decoder registry and the MIME
     * extension lookup use the LERC type; any other type passes through unchanged.
     */
    private final static ContentTypeMapper OCTET_2_LERC_MAPPER = contentType ->
            ("application/octet-stream".equals(contentType))
            ? "image/lerc"
            : contentType;
    
    /**
     * Shared by both parse helpers; unknown JSON fields are ignored here as well as through the
     * class annotations.
     */
    private final static ObjectMapper MAPPER = new ObjectMapper()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    
    public static ServerTileProvider<RGB8Frame> createMapProvider(String mapServerUri) throws MapStreamingException {
        return createMapProvider(mapServerUri, null);
    }
    
    /**
     * Tiles are decoded under the content type the server reports and must decode to RGB8Frame.
     */
    public static ServerTileProvider<RGB8Frame> createMapProvider(String mapServerUri, UserCredentials creds) throws MapStreamingException {
        return new ServerTileProvider<>(
                mapServerUri, creds,
                ct -> ct,
                RGB8Frame.class::cast
        );
    }
    
    public static ServerTileProvider<FloatFrame> createElevationProvider(String mapServerUri) throws MapStreamingException {
        return createElevationProvider(mapServerUri, null);
    }
    
    /**
     * Binary tiles are decoded as image/lerc and must decode to FloatFrame.
     */
    public static ServerTileProvider<FloatFrame> createElevationProvider(String mapServerUri, UserCredentials creds) throws MapStreamingException {
        return new ServerTileProvider<>(
                mapServerUri,
                creds,
                OCTET_2_LERC_MAPPER,
                FloatFrame.class::cast
        );
    }

    /**
     * The order matters: credentials are resolved before downloadTileInfo, which uses them
     * together with mapServerUri. Any failure aborts construction, so a constructed provider
     * always holds a validated tiling scheme.
     */
    protected ServerTileProvider(String mapServerUri, UserCredentials creds, ContentTypeMapper contentTypeMapper, FrameCaster<FrameType> caster)
            throws MapStreamingException {
        this.mapServerUri = mapServerUri;
        this.serviceCredentials = getServiceCredentials(mapServerUri, creds);
        this.contentTypeMapper = contentTypeMapper;
        this.caster = caster;
        this.tileInfo = downloadTileInfo();
    }
    
    private static ServiceCredentials getServiceCredentials(String mapServerUri, UserCredentials creds)
            throws MapStreamingException {
        if (creds == null) return null;
        try {
            // The lookbehind keeps everything up to /MapServer or /ImageServer and drops the rest,
            // so a URI ending in /MapServer/tile/3/2/1 is reduced to one ending in /MapServer. A
            // URI without either segment is used unchanged.
            return ServiceCredentials.getInstance(mapServerUri.replaceFirst("(?<=/(MapServer|ImageServer))/.*", ""), creds);
        } catch (EsriSecurityException e) {
            throw new MapStreamingException("Couldn't get access to the specified service", e);
        }
    }

    private TileInfo downloadTileInfo() throws MapStreamingException {
        try {
            Map params = new HashMap<>();
            // f=json asks the service for its description as JSON.
            params.put("f", "json");
            JsonParser parser = JsonHandler.request(mapServerUri, params, serviceCredentials);
            return MapServerInfo.fromParser(parser).tileInfo;
        } catch (Exception e) {
            throw new MapStreamingException("Cannot get information on map service. Aborting.", e);
        }
    }
    
    @Override
    public TileInfo getTileInfo() {
        return tileInfo;
    }

    @Override
    public FrameType getTile(int x, int y, int level, IProgressMonitor monitor) throws MapStreamingException {
        // Two units: one is reported once the content type has a known extension; the caller's
        // monitor is marked done after decoding.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
        // The path segments go level, row, column, so x=5, y=7, level=3 gives <uri>/tile/3/7/5.
        String uri = Stream.concat(
                Stream.of(mapServerUri, "tile"),
                Stream.of(level, y, x).map(Object::toString)
            ).collect(Collectors.joining("/"));
        try {
            HttpEntity entity = ByteArrayHandler.requestInputStream(uri, null, serviceCredentials);
            // The decoder is chosen by the mapped content type and opened with the first file
            // extension MIME lists for that type.
            String contentType = contentTypeMapper.map(entity.getContentType().getValue());
            IFrameSource source = FrameSourceSinkRegistry.newSource(contentType);
            try (InputStream stream = entity.getContent()) {
                String[] extensions = MIME.getExtensionsFor(contentType);
                // A type with no known extension is rejected before any decoding starts.
                if (extensions.length == 0) throw new MapStreamingException(String.format("Unknown tile format for tile at x: %d, y: %d, level: %d", x, y, level));
                subMonitor.worked(1);
                try {
                    source.open(stream, extensions[0]);
                    monitor.done();
                    // Reads the frame at time 0.0 and narrows it with caster.
                    return caster.cast(source.getFrame(0.0));
                } finally {
                    // Runs even when decoding or the cast fails; the stream itself is closed
                    // afterwards by the enclosing try-with-resources.
                    source.close(false);
                }
            }
        } catch (Exception e) {
            throw new MapStreamingException(String.format("Cannot download tile at x: %d, y: %d, level: %d", x, y, level), e);
        }
    }
    
    @Override
    public boolean[] tilesAvailable(int left, int top, int level, int width, int height) throws MapStreamingException {
        // The public parameter order is left, top, level, width, height; it is repacked into a
        // Location for the recursive implementation.
        return tilesAvailable(level, new Location(left, top, width, height));
    }
    
    /**
     * Returns a row-major grid of location.width by location.height flags. The reply is first
     * aligned to the query; if it is flagged adjusted, the uncovered columns on the right and rows
     * at the bottom are requested again, and those requests may recurse further.
     */
    private boolean[] tilesAvailable(int level, Location location) throws MapStreamingException {
        // The segments are level, top, left, width, height; for example level 4 with a 10x10 query
        // at column 2, row 3 gives <uri>/tilemap/4/3/2/10/10.
        String uri = Stream.concat(
                Stream.of(mapServerUri, "tilemap"),
                Stream.of(level, location.top, location.left, location.width, location.height).map(Object::toString)
            ).collect(Collectors.joining("/"));
        try {
            TilemapResponse response = TilemapResponse.fromParser(JsonHandler.request(uri, new HashMap<>(), serviceCredentials));
            assert response.location.width * response.location.height == response.data.length;
            boolean[] result = new boolean[response.location.width * response.location.height];
            // Only the value 1 counts as available.
            for (int i = 0; i < result.length; i++) result[i] = response.data[i] == 1;
            result = resizeResultToQueryArea(location, response.location, result);
            if (response.adjusted) {
                // Counts the query columns from the query's left edge to the reply's right edge.
                // For example, query left 0, width 10 and reply left 0, width 8 give 8, so a strip
                // of 2 columns starting at column 8 is still missing. recHeight does the same for
                // rows.
                int recWidth = response.location.width - location.left + response.location.left;
                int recHeight = response.location.height - location.top + response.location.top;
                if (recWidth != location.width) {
                    // The right strip spans the full query height, so it also covers the
                    // bottom-right corner.
                    Location other = new Location(location.left + recWidth, location.top, location.width - recWidth, location.height);
                    addAvailableTiles(result, location.width, other, recWidth, 0, level);
                }
                if (recHeight != location.height) {
                    // The bottom strip spans only the covered columns because the right strip
                    // already holds the rest; with a 10x10 query and an 8x6 reply it is 8 columns
                    // by 4 rows starting at row 6.
                    Location other = new Location(location.left, location.top + recHeight, recWidth, location.height - recHeight);
                    addAvailableTiles(result, location.width, other, 0, recHeight, level);
                }
            }
            return result;
        } catch (Exception e) {
            // Failures of nested strip requests are wrapped again at each level of recursion.
            throw new MapStreamingException(String.format("Cannot download tilemap at level: %d %s", level, location), e);
        }
    }
    
    /**
     * Fetches the availability of location, which may recurse again, and copies it row by row into
     * availTiles, a grid currentWidth wide, starting at column offX and row offY.
     */
    private void addAvailableTiles(boolean[] availTiles, int currentWidth, Location location, int offX, int offY, int level) throws MapStreamingException {
        boolean[] additionalTiles = tilesAvailable(level, location);
        for (int i = 0; i < location.height; i++) {
            // Target index in the full query grid, while idxInv indexes the strip's own grid.
            int idx = (i + offY) * currentWidth + offX;
            int idxInv = i * location.width;
            for (int j = 0; j < location.width; j++) availTiles[idx + j] = additionalTiles[idxInv + j];
        }
    }
    
    /**
     * Maps the reply grid onto the query grid by absolute tile position. Query cells outside the
     * reply stay false, and reply cells outside the query are dropped. For example, with query
     * left 5, top 3, width 4 and reply left 4, top 3, width 6, query cell (i, j) reads reply cell
     * (i, j+1).
     */
    private boolean[] resizeResultToQueryArea(Location query, Location result, boolean[] tiles) {
        if (query.equals(result)) return tiles;
        boolean[] resized = new boolean[query.width * query.height];
        Arrays.fill(resized, false);
        for (int i = 0; i < query.height; i++) {
            int y = i + query.top - result.top;
            if (y < 0 || y >= result.height) continue;
            for (int j = 0; j < query.width; j++) {
                int x = j + query.left - result.left;
                if (x < 0 || x >= result.width) continue;
                resized[i * query.width + j] = tiles[y * result.width + x];
            }
        }
        return resized;
    }

}
