/*
 * Holds the settings for downloading a map region and exposes them as annotated fields through an
 * AdaptableHelper, so UI adapters can read, write and enable them. The region is an array of
 * anchor point, width, height and anchor ordinal in bboxCoordSys units. Width and height are
 * clamped between a minimum derived from the chosen pixel resolution and MAX_EXTENT metres. Two
 * inner ImageParameters groups, one for the basemap and one for terrain, turn the resolution and
 * the rectangle's aspect into pixel sizes. Any change to the bounds, a resolution or the terrain
 * switch re-runs the clamp and the size update, and callers read the result as min/max rectangles,
 * optionally reprojected.
 */
package com.esri.agol.mapimport;

import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IUpdater;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.WidgetFactory;

public class DownloadParameters implements IAdaptableObject {
    
    /**
     * The basemap and elevation prefixes name the two ImageParameters groups; lookups join a
     * prefix and a field name with a dot, so the elevation prefix plus F_RESOLUTION gives
     * "c.Resolution".
     */
    static final String BASEMAP_GROUP_PREFIX = "b";
    static final String ELEVATION_GROUP_PREFIX = "c";
    static final String OSM_GROUP_PREFIX = "d";
    
    /**
     * These names are also the keys passed to getFieldInfo, so each annotation and each lookup
     * that uses one must stay in step.
     */
    static final String F_GET_ELEVATION = "Get terrain";
    static final String F_RESOLUTION = "Resolution";
    static final String F_CUSTOM_RESOLUTION = "Custom";
    static final String F_IMAGE_SIZE = "Image size";
    static final String F_BOUNDS = "Bounds";
    static final String F_MAP_TYPE = "Select basemap";
    static final String F_OSM_DOWNLOAD_NETWORKS = "Download networks";
    static final String F_OSM_DOWNLOAD_POLYGONS = "Download polygons";
    
    /**
     * MAX_IMAGE_SIZE caps the custom resolution and scales the minimum extent; MAX_EXTENT is the
     * largest width or height in metres, converted to coordinate units in checkMinMaxBounds.
     */
    static final int MAX_IMAGE_SIZE = 4096;
    static final int MAX_EXTENT = 100000;
    
    @AdaptableField(prefix = "ba", name = F_MAP_TYPE)
    private MapType mapType = MapType.SATELLITE;
        
    private ImageParameters mapParameters;
    
    /**
     * getElevation is the user's choice and also raises the minimum extent; elevationEnabled only
     * becomes false once disableElevation runs.
     */
    private boolean getElevation = true;
    private boolean elevationEnabled = true;
    
    private ImageParameters elevationParameters;
    
    @AdaptableField(prefix = "da", name = F_OSM_DOWNLOAD_NETWORKS)
    private boolean getOSMStreets = false;
    
    @AdaptableField(prefix = "db", name = F_OSM_DOWNLOAD_POLYGONS)
    private boolean getOSMPolygons = false;
    
    /**
     * Layout is {x, y, width, height, anchor}, where index 4 holds a WidgetFactory.Location
     * ordinal telling which corner, edge midpoint or centre (x, y) marks.
     */
    private double[] bounds;
    private CoordSys bboxCoordSys;
    private String mapLayerName;
    
    private AdaptableHelper helper;

    private IUpdater getElevationUpdater;    

    public DownloadParameters(CoordSys bboxCoordSys) {
        // Starts as an empty rectangle anchored south-west, so (x, y) is its minimum corner.
        bounds = new double[] { 0, 0, 0, 0, WidgetFactory.Location.SOUTH_WEST.ordinal() };
        
        // The helper must exist before createImageParameters registers the groups with it.
        helper = new AdaptableHelper(this);
        
        this.bboxCoordSys = bboxCoordSys;
        
        mapParameters = createImageParameters(BASEMAP_GROUP_PREFIX);
        elevationParameters = createImageParameters(ELEVATION_GROUP_PREFIX);
        
        // The custom-resolution field is enabled only while terrain is on and the elevation preset
        // is CUSTOM; the size and preset fields follow the terrain switch alone.
        getElevationUpdater = new IUpdater() {
            @Override
            public void redraw(AbstractAdapter<?> source) {
                // enable all related elements if getElevation is enabled
                helper.getFieldInfo(ELEVATION_GROUP_PREFIX + '.' + F_CUSTOM_RESOLUTION).getAdapter()
                        .setEnabled(getElevation && elevationParameters.getPreset().equals(ResolutionPreset.CUSTOM));
                helper.getFieldInfo(ELEVATION_GROUP_PREFIX + '.' + F_IMAGE_SIZE).getAdapter()
                        .setEnabled(getElevation);
                helper.getFieldInfo(ELEVATION_GROUP_PREFIX + '.' + F_RESOLUTION).getAdapter()
                        .setEnabled(getElevation);
            }
        };
        
        // Registered on the terrain switch's adapter, so this redraw is driven by that field.
        helper.getFieldInfo(F_GET_ELEVATION).getAdapter().register(getElevationUpdater);
        
        // Presets are set only after both groups and bboxCoordSys exist, because setPreset leads
        // through setCustomResolution to checkMinMaxBounds, which reads both groups and the
        // coordinate unit.
        mapParameters.setPreset(ResolutionPreset.HIGH);
        elevationParameters.setPreset(ResolutionPreset.MEDIUM);

        // The presets above clamp the zero width and height up to the minimum extent, 1000 m from
        // the 4096 basemap preset, so these lines restore the empty rectangle.
        bounds[2] = 0;
        bounds[3] = 0;        
    }
    
    public void disableElevation() {
        // Writes false through the field's adapter, then disables that adapter so the switch can
        // no longer be turned on.
        AbstractAdapter<Boolean> adapter = (AbstractAdapter<Boolean>) getFieldInfo(F_GET_ELEVATION).getAdapter();
        adapter.set(false);
        adapter.setEnabled(false);
        elevationEnabled = false;
    }
    
    public boolean isElevationEnabled() {
        return elevationEnabled;
    }

    private ImageParameters createImageParameters(String prefix) {
        // Registers the group under its prefix, so its annotated members become fields such as
        // "b.Resolution".
        ImageParameters parameters = new ImageParameters(prefix);
        helper.add(parameters, this, prefix);
        return parameters;
    }
    
    /**
     * Defines how bounds values are interpreted.
     * <code>bounds[4]</code> defines the anchor for the other values
     * {0, 1, 2, 3} - {x, y, width, height}
     * 
     * @return the cropping rectangle
     */
    @AdaptableField(prefix = "a", name = F_BOUNDS, flags = Flags.Flag.RECTANGLE)
    public double[] getBounds() {
        // Returns the stored array itself, so writes into it skip the clamp in setBounds.
        return bounds;
    }
    
    @AdaptableField(name = F_BOUNDS)
    public void setBounds(double bounds[]) {        
        // The caller's array is kept and then modified in place by the clamp.
        this.bounds = bounds;
        
        // Clamping runs before the size update so pixel sizes reflect the clamped rectangle.
        checkMinMaxBounds();
        
        mapParameters.updateSize();
        elevationParameters.updateSize();
    }
    
    protected void checkMinMaxBounds() {
        @SuppressWarnings("deprecation")
        final double unit = bboxCoordSys.getToMeter();
        
        // Dividing metres by getToMeter gives coordinate units, e.g. 100000 m becomes about 328084
        // units when one unit is 0.3048 m.
        double maxExtent = MAX_EXTENT / unit;
        double minExtent = mapParameters.getMinExtent() / unit;
        // Terrain raises the lower limit only when requested: basemap HIGH (1000 m) with terrain
        // MEDIUM (500 m) keeps the limit at 1000 m.
        if (getElevation) {
            minExtent = Math.max(minExtent, elevationParameters.getMinExtent() / unit);
        }
        
        // The non-short-circuit | makes the height clamp run even when the width clamp already
        // changed something.
        if (clamp(bounds, 2, minExtent, maxExtent) | clamp(bounds, 3, minExtent, maxExtent))  {            
            mapParameters.updateSize();
            elevationParameters.updateSize();
            // Sizes are refreshed at once, while the bounds widget update is queued asynchronously
            // on the SWT domain so it shows the clamped values.
            ExecDomain.SWT.schedule(new Runnable() {
                @Override
                public void run() {
                    getFieldInfo(F_BOUNDS).getAdapter().update();
                }
            }, Exec.ASYNC);
        }
    }
    
    /**
     * Clamps values[i] into [min, max] in place and reports whether it changed; if min exceeds
     * max, the max check wins.
     */
    private boolean clamp(double[] values, int i, double min, double max) {
        if (values[i] > max) {
            values[i] = max;
            return true;
        } else if (values[i] < min) {
            values[i] = min;
            return true;
        }
        
        return false;
    }

    /**
     * Converts the anchored rectangle to {xmin, ymin, xmax, ymax}: x=100, y=50, width=20,
     * height=10 gives {90, 45, 110, 55} at CENTER and {80, 40, 100, 50} at NORTH_EAST.
     */
    public double[] getMapServiceBounds() {
        double rect[] = new double[4];
        
        // West anchors mark the left edge and east anchors the right edge; north, south and centre
        // mark the horizontal middle.
        switch (WidgetFactory.Location.getLocation(bounds[4])) {
        case NORTH_WEST:
        case SOUTH_WEST:
        case WEST:
            rect[0] = bounds[0];
            rect[2] = bounds[0] + bounds[2];
            break;
        case NORTH:
        case SOUTH:
        case CENTER:
            rect[0] = bounds[0] - bounds[2] / 2;
            rect[2] = bounds[0] + bounds[2] / 2;
            break;
        case NORTH_EAST:
        case EAST:
        case SOUTH_EAST:
            rect[0] = bounds[0] - bounds[2];
            rect[2] = bounds[0];
            break;
        }
        
        // North anchors mark the top edge and south anchors the bottom edge; east, west and centre
        // mark the vertical middle.
        switch (WidgetFactory.Location.getLocation(bounds[4])) {
        case NORTH_WEST:
        case NORTH:
        case NORTH_EAST:
            rect[1] = bounds[1] - bounds[3];
            rect[3] = bounds[1];
            break;
        case EAST:
        case WEST:
        case CENTER:
            rect[1] = bounds[1] - bounds[3] / 2;
            rect[3] = bounds[1] + bounds[3] / 2;
            break;
        case SOUTH_EAST:
        case SOUTH:
        case SOUTH_WEST:
            rect[1] = bounds[1];
            rect[3] = bounds[1] + bounds[3];
            break;
        }
        
        return rect;
    }

    /*---------------------------------------------------------
     *
     * Adaptable Methods
     *
     ---------------------------------------------------------*/
    
    public FieldInfo[] getFieldInfos() {
        return helper.getFieldInfos();
    }

    public FieldInfo getFieldInfo(String topic) {
        return helper.getFieldInfo(topic);
    }
    
    public AbstractAdapter<String> getLabelAdapter() {
        return helper.getLabelAdapter();
    }

    public String getLabel() {
        return null;
    }

    public void updateAll() {
        helper.updateAll();
    }
    
    // Model Accessors
    
    public CoordSys getBboxCoordSys() {
        return bboxCoordSys;
    }
    
    @AdaptableField(prefix = "ca", name = F_GET_ELEVATION)
    public boolean isGetElevation() {
        return getElevation;
    }
    
    @AdaptableField(name = F_GET_ELEVATION)
    public void setGetElevation(boolean getElevation) {
        this.getElevation = getElevation;
        
        // Turning terrain on can raise the minimum extent, so the bounds are clamped again.
        checkMinMaxBounds();
    }
    
    public boolean isGetOSMStreets() {
        return getOSMStreets;
    }
    
    public MapType getMapType() {
        return mapType;
    }
    
    public boolean isGetOSMPolygons() {
        return getOSMPolygons;
    }
    
    public ImageParameters getMapParameters() {
        return mapParameters;
    }
    
    public ImageParameters getElevationParameters() {
        return elevationParameters;
    }
    
    public String getMapLayerName() {
        return mapLayerName;
    }
    
    public void setMapLayerName(String mapLayerName) {
        this.mapLayerName = mapLayerName;
    }

    
    // Initialize with values of another instance
    
    public void init(DownloadParameters other) {
        
        // Fields are copied directly, bypassing setGetElevation, so no clamp runs for them; the
        // field update below refreshes the terrain switch.
        mapType = other.getMapType();
        getElevation = other.isGetElevation();
        getOSMPolygons = other.isGetOSMPolygons();
        getOSMStreets = other.isGetOSMStreets();
        
        // The preset goes first because a non-custom preset overwrites customResolution with its
        // own size, and the next line then restores the other instance's value, which matters for
        // CUSTOM; each call clamps the current bounds before they are replaced.
        mapParameters.setPreset(other.getMapParameters().getPreset());
        mapParameters.setCustomResolution(other.getMapParameters().getCustomResolution());
        
        elevationParameters.setPreset(other.getElevationParameters().getPreset());
        elevationParameters.setCustomResolution(other.getElevationParameters().getCustomResolution());
        
        helper.getFieldInfo(F_GET_ELEVATION).update();
        
        // The other bounds are reprojected into this coordinate system and assigned without
        // clamping; if projection fails, the current bounds stay.
        try {
            bounds = other.getBounds(bboxCoordSys);
        } catch (ProjectionException e) {
            // ignore
        }        
        
        // Pixel sizes are recomputed for the newly copied bounds.
        mapParameters.updateSize();
        elevationParameters.updateSize();
    }
    
    
    // Get bounds based on the given coordinate system
    
    public double[] getBounds(CoordSys sys) throws ProjectionException {
        
        // Reprojects the corners (x, y) and (x + width, y + height), then rebuilds width and
        // height from them and keeps the anchor unchanged; the anchor itself is not applied to the
        // corners.
        double[] reprojected = reprojectBounds(sys, new double[] { bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] });
        return new double[] { reprojected[0], reprojected[1], reprojected[2] - reprojected[0], reprojected[3] - reprojected[1], bounds[4] };
    }
    
    
    /**
     * Like getMapServiceBounds, but for edge anchors the first corner stays on the anchor, so east
     * and north anchors give a second coordinate below the first: x=100 and width=20 at EAST give
     * rect[0]=100 and rect[2]=80.
     */
    public double[] getSelectionBounds(CoordSys sys) throws ProjectionException {
        
        double rect[] = new double[4];
        
        // x, y
        
        rect[0] = bounds[0];
        rect[1] = bounds[1];
        
        // width, height
        
        switch (WidgetFactory.Location.getLocation(bounds[4])) {
        case NORTH_WEST:
        case SOUTH_WEST:
        case WEST:
            rect[2] = bounds[0] + bounds[2];
            break;
        case NORTH:
        case SOUTH:
        case CENTER:
            rect[0] = bounds[0] - bounds[2] / 2;
            rect[2] = bounds[0] + bounds[2] / 2;
            break;
        case NORTH_EAST:
        case EAST:
        case SOUTH_EAST:
            rect[2] = bounds[0] - bounds[2];
            break;
        }
        
        switch (WidgetFactory.Location.getLocation(bounds[4])) {
        case NORTH_WEST:
        case NORTH:
        case NORTH_EAST:
            rect[3] = bounds[1] - bounds[3];
            break;
        case EAST:
        case WEST:
        case CENTER:
            rect[1] = bounds[1] - bounds[3] / 2;
            rect[3] = bounds[1] + bounds[3] / 2;
            break;
        case SOUTH_EAST:
        case SOUTH:
        case SOUTH_WEST:
            rect[3] = bounds[1] + bounds[3];
            break;
        }
        
        // The unordered corners are reprojected and validated as they stand.
        return reprojectBounds(sys, rect);
    }
    
    // Projection into a new coord sys
    
    protected double[] reprojectBounds(CoordSys sys, double[] oldBounds) throws ProjectionException {
        // Both corners' x values and y values are packed into two arrays, handed to reproject2D,
        // and read back from those same arrays afterwards.
        double x[] = new double[] { oldBounds[0], oldBounds[2] };
        double y[] = new double[] { oldBounds[1], oldBounds[3] };
        
        CoordSys.reproject2D(getBboxCoordSys(), sys, x, y);
        double[] newBounds = new double[] { x[0], y[0], x[1], y[1] };
        
        // Any NaN or infinite result throws, so callers such as init can keep their previous
        // bounds.
        validateBounds(newBounds);
        
        return newBounds;
    }
    
    public static void validateBounds(double[] bounds) throws ProjectionException {        
        // Only the first four entries are checked, so an anchor at index 4 is ignored.
        for (int i = 0; i < 4; ++i) {
            if (Double.isInfinite(bounds[i]) || Double.isNaN(bounds[i])) {
                throw new ProjectionException("Invalid number in projected bounds");
            }
        }
    }
    
    static public enum ResolutionPreset {
        LOW(1024, "Low (1k)"),
        MEDIUM(2048, "Medium (2k)"),
        HIGH(4096, "High (4k)"),
        /**
         * CUSTOM carries -1, which setPreset never copies into customResolution; toString returns
         * the label, e.g. "Medium (2k)".
         */
        CUSTOM(-1, "Custom");
        
        private int resolution;
        private String label;
        
        private ResolutionPreset(int resolution, String label) {
            this.resolution = resolution;
            this.label = label;
        }
        
        public int getResolution() {
            return resolution;
        }
        
        public String toString() {
            return label;
        }
    }
    
    /**
     * Resolution group for maps and elevation data
     */    
    class ImageParameters {
        private final String prefix;
        
        private ResolutionPreset preset;
        /**
         * customResolution is the pixel length of the longer side; width and height are derived
         * from it and change only in updateSize.
         */
        private int customResolution;
        private int width;
        private int height;
        
        public ImageParameters(String prefix) {
            this.prefix = prefix;
        }
        
        @AdaptableField(prefix = "a", name = F_RESOLUTION)
        public void setPreset(ResolutionPreset preset) {
            // Non-custom presets copy their size into customResolution and refresh the custom
            // field; CUSTOM keeps the last value and only enables that field.
            this.preset = preset;
            
            boolean custom = preset.equals(ResolutionPreset.CUSTOM);            
            helper.getFieldInfo(prefix + '.' + F_CUSTOM_RESOLUTION).getAdapter().setEnabled(custom);
            if (!custom) {
                setCustomResolution(preset.getResolution());
                helper.getFieldInfo(prefix + '.' + F_CUSTOM_RESOLUTION).update();
            }
        }
        
        @AdaptableField(name = F_RESOLUTION)
        public ResolutionPreset getPreset() {
            return preset;
        }
        
        @AdaptableField(prefix = "b", name = F_CUSTOM_RESOLUTION, min = 1, max = MAX_IMAGE_SIZE)
        public int getCustomResolution() {
            return customResolution;
        }
        
        @AdaptableField(name = F_CUSTOM_RESOLUTION)
        public void setCustomResolution(int resolution) {
            this.customResolution = resolution;
            
            // A new resolution changes the minimum extent, so the bounds are clamped first and the
            // sizes recomputed after.
            checkMinMaxBounds();
            updateSize();
        }
        
        public int getWidth() {
            return width;
        }
        
        public int getHeight() {
            return height;
        }
        
        int getMinExtent() {
            // Minimum extent in metres grows linearly with resolution, 1000 m at 4096 pixels;
            // integer division gives 500 for 2048, 250 for 1024 and 0 below 5.
            return customResolution * 1000 / MAX_IMAGE_SIZE;
        }
        
        @AdaptableField(prefix = "c", name = F_IMAGE_SIZE, flags = Flags.Flag.GUI_READONLY)
        public String getSizeText() {
            // Read-only text such as "4096x2048 Pixels".
            return width + "x" + height + " Pixels";
        }
        
        /**
         * The longer side gets customResolution and the other is scaled by the aspect and
         * truncated: width 2000, height 1000 and resolution 4096 give 4096x2048, while equal sides
         * take the else branch and give a square.
         */
        public void updateSize() {
            // the maximum is customResolution - everything else is calculated in relation hereto
            
            if (bounds[3] == 0.0 || bounds[2] == 0.0) {
                // no width / height
                width = 0;
                height = 0;
            } else if (bounds[2] > bounds[3]) {
                // -- Align largest side with resolution
                width = customResolution;
                height = (int) (width * bounds[3] / bounds[2]);
            } else {
                height = customResolution;
                width = (int) (height * bounds[2] / bounds[3]);
            }
            
            // Refreshes this group's image size field so its text follows the new numbers.
            helper.getFieldInfo(prefix + '.' + F_IMAGE_SIZE).update();            
        }
    }    
}
