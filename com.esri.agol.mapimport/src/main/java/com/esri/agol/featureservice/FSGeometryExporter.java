/*
 * Turns a local CESingleDerivableSource into an ArcGIS Graphic for upload. exportGeometry projects
 * the vertices out of the local coordinate system and writes one polygon ring per face.
 * exportAttributes reads each feature-service field, fills missing values with defaults, clamps
 * values to the field's type and range, and converts them to service types. Values adjusted along
 * the way are recorded in changedAttributes and objectsWithAttrChanges for the caller to write
 * back. The scratch point and the vertex and index buffers are instance fields reused by every
 * call, so one instance carries mutable state between exports.
 */
package com.esri.agol.featureservice;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.VertexDescription;
import com.esri.core.geometry.VertexDescriptionDesignerImpl;
import com.esri.core.map.Graphic;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.attributes.AttributeStore2;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysUtilities;
import com.procedural.coords.ProjectionException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.MathUtilities;

public class FSGeometryExporter {


    /**
     * Smallest positive normal float value; anything below this in magnitude is exported as 0.
     */
    private static final float MIN_SINGLE = 1.1754946e-38F;
    /**
     * Seven significant digits with half-up rounding, applied to Single field values.
     */
    private static final MathContext MATH_CONTEXT = new MathContext(7, RoundingMode.HALF_UP);

    private final List<LayerSyncData.FSField> fields;
    private final ToFromWorldAnyCSDouble3D toFromWorld;
    private final boolean useZ;

    private Point tmpPoint;
    private VertexDescription vertexDescription;
    private double[] vertices;
    private int[] indices;

    //TODO add local change set?
    private CEObjectAttributeMap changedAttributes = new CEObjectAttributeMap();
    private Set<IAttributeObject> objectsWithAttrChanges = new IdentityHashSet<IAttributeObject>();

    public FSGeometryExporter(CoordSys from, CoordSys to, List<LayerSyncData.FSField> fields, boolean useZ) {
        this.fields = fields;
        this.useZ = useZ;

        // Built with the target system first and the source system second.
        toFromWorld = new ToFromWorldAnyCSDouble3D(to, from);

        // The 2D descriptor drops Z, so setTmpPoint writes Z only when useZ is set.
        vertexDescription = useZ ? VertexDescriptionDesignerImpl.getDefaultDescriptor3D() : VertexDescriptionDesignerImpl.getDefaultDescriptor2D();
        tmpPoint = new Point(vertexDescription);
    }

    public Graphic export(CESingleDerivableSource obj) throws ProjectionException {
        Geometry geometry = exportGeometry(obj);

        //TODO convert changed values from base datatypes (byte[] etc.) to exportable ArcGIS types !!!!!
        Map<String, Object> attributes = exportAttributes(obj);

        return new Graphic(geometry, null, attributes, null);
    }

    /**
     * Exports material 0 only. faces[i] is the vertex count of face i, and the indices of
     * consecutive faces are consumed in sequence through ipos. Hole faces are identified from
     * faces[2] when the object has holes.
     */
    public Geometry exportGeometry(CESingleDerivableSource obj) throws ProjectionException {

        Polygon geometry = new Polygon(vertexDescription);

        this.indices = obj.getIndices()[0]; //material 0!
        int[] faces = obj.getFaces()[0]; //material 0!
        int fcount = faces.length;
        int ipos = 0;

        IC3DGeometryContainerUtils.HoleHelper hh = null;
        if (obj.hasHoles()) {
            int[] holes = obj.getFaces()[2];
            hh = new IC3DGeometryContainerUtils.HoleHelper(holes);
        }

        // Vertices are moved from render space, relative to the model origin, into the target
        // coordinate system as a flat x, y, z array.
        vertices = (double[]) CoordSysUtilities.fromRender(toFromWorld, obj.getModel().getOrigin(), obj.getVertexAttr()[0]);
        for (int i = 0; i < fcount; ++i) {
            // Hole rings keep their stored vertex order, while outer rings are reversed. For a
            // quad with stored vertices 0, 1, 2, 3, the outer path runs 1, 0, 3, 2, which is the
            // same cycle as 3, 2, 1, 0.
            if (hh != null && hh.isInner(i)) { //CW
                setTmpPoint(ipos + 0);
                geometry.startPath(tmpPoint);
                for (int j = 1; j < faces[i]; ++j) {
                    setTmpPoint(ipos + j);
                    geometry.lineTo(tmpPoint);
                }
            } else { //CCW
                setTmpPoint(ipos + 1);
                geometry.startPath(tmpPoint);

                setTmpPoint(ipos + 0);
                geometry.lineTo(tmpPoint);

                for (int j = faces[i] - 1; j > 1; --j) {
                    setTmpPoint(ipos + j);
                    geometry.lineTo(tmpPoint);
                }
            }
            ipos += faces[i];
        }

        return geometry;
    }

    private void setTmpPoint(int idx) {
        // Vertices use a stride of 3, so index k reads x, y and z at positions 3k, 3k+1 and 3k+2.
        int pos = 3 * indices[idx];
        this.tmpPoint.setXY(this.vertices[pos], this.vertices[pos + 1]);
        if (useZ)
            this.tmpPoint.setZ(this.vertices[pos + 2]);
    }

    /**
     * GlobalID fields take the object's UUID string; every other field goes through default, range
     * check and type conversion, in that order.
     */
    public Map<String, Object> exportAttributes(CESingleDerivableSource obj) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        CEObjectAttributeMap am = obj.getModel().getAttributeMap();

        for (LayerSyncData.FSField field : fields) {
            Object val = null;
            if (field.getType() == LayerSyncData.FieldType.GlobalID)
                val = obj.getUUIDString();
            else {
                val = am.get(obj, field.getName());

                //missing value: use the field's default and record it as a change
                if (val == null) {
                    // A default is recorded as a change but does not add the object to
                    // objectsWithAttrChanges; only clamped values below do that.
                    val = getDefaultValue(field);
                    changeAttribute(obj, field, val);
                }
                else {
                    Object clamped = checkRange(field, val);
                    if (!val.equals(clamped)) {
                        val = clamped;
                        objectsWithAttrChanges.add(obj);
                        changeAttribute(obj, field, clamped);
                    }
                }
                val = convertValue(field, val);
            }
            attributes.put(field.getName(), val);
        }
        return attributes;
    }

    /**
     * Only Double and String values are recorded; values of any other type are not stored.
     */
    private void changeAttribute(CESingleDerivableSource obj, LayerSyncData.FSField field, Object newVal) {

        if (newVal instanceof Double)
            changedAttributes.putNoUpdate(obj, field.getName(), ((Double) newVal).doubleValue());
        else if (newVal instanceof String)
            changedAttributes.putNoUpdate(obj, field.getName(), (String) newVal);
    }

    /**
     * Numeric fields default to NaN when nullable and 0.0 otherwise. NaN becomes null in
     * convertValue. Types not handled here yield null.
     */
    private Object getDefaultValue(LayerSyncData.FSField field) {
        switch (field.getType()) {
            case Single:
                //fall through
            case Double:
                return field.isNullable() ? Double.NaN : 0.0;
            case SmallInteger:
                //fall through
            case Integer:
                return field.isNullable() ? Double.NaN : 0.0;
            case String:
                return field.isNullable() ? AttributeStore2.STRING_MISSING_VALUE : ""; //mapped to null in convertValue(...)
        }
        return null;
    }

    /**
     * Integer and SmallInteger values are clamped to the int and short bounds; for example, 3e9
     * becomes 2147483647.0 and -40000 becomes -32768.0. Infinite Double values become plus or
     * minus Double.MAX_VALUE. NaN values and non-String values for String fields pass through
     * unchanged.
     */
    private Object checkRange(LayerSyncData.FSField field, Object val) {

        //we need to verify that neither attribute type nor range is violated in the change set

        // use exact values: Single.NormalizeMinimum and Single.MaxValue,
        // precision of 7 (6.924 + 1) as per specification

        Object result = val;
        if (val instanceof Double && !((Double) val).isNaN()) { //check range only for Double values
            Double d = (Double) val;
            switch (field.getType()) {
                case Integer:
                    double i = MathUtilities.clamp(Integer.MIN_VALUE, Integer.MAX_VALUE, d);
                    result = Double.valueOf(i);
                    break;
                case SmallInteger:
                    double s = MathUtilities.clamp(Short.MIN_VALUE, Short.MAX_VALUE, d);
                    result = Double.valueOf(s);
                    break;
                case Double:
                    if (d.isInfinite()) {
                        double v = Double.MAX_VALUE * Math.signum(d);
                        result = Double.valueOf(v);
                    }
                    break;
                // For example, 1.23456789 is rounded to 1.234568 and stored as the nearest float.
                // Because that float, widened back to double, differs from the input, the rounded
                // value is returned.
                case Single: {
                    float f = d.floatValue();
                    float v;
                    if (Float.isInfinite(f)) {
                        v = Float.MAX_VALUE * Math.signum(f);
                    } else if (Math.abs(f) < MIN_SINGLE) { //abs(NormalizeMinimum)-abs(0) < abs(NormalizeMinimum)/2)
                        v = 0.0f;
                    } else {
                        BigDecimal bd = new BigDecimal(d.doubleValue(), MATH_CONTEXT);
                        v = bd.floatValue();
                    }
                    if (v != d.doubleValue()) {
                        result = Double.valueOf(v);
                    }
                    break;
                }
            }
        } else if (val instanceof String && field.getType() == LayerSyncData.FieldType.String) {
            // A length of 0 or less means no limit; otherwise longer strings are truncated to the
            // first maxLength characters.
            int maxLength = field.getLength();
            if (maxLength > 0 && ((String) val).length() > maxLength) {
                String s = ((String) val).substring(0, maxLength);
                result = s;
            }
        }

        return result;
    }

    /**
     * NaN becomes null. Integer and SmallInteger values become Integer by truncating toward zero,
     * so 2.7 becomes 2. Single values become Float, and the missing-string marker becomes null.
     */
    private Object convertValue(LayerSyncData.FSField field, Object val) {
        //TODO full type support for all data types
        Object result = val;
        if (val instanceof Double) {
            if (((Double) val).isNaN())
                result = null;
            else if (field.getType() == LayerSyncData.FieldType.Integer || field.getType() == LayerSyncData.FieldType.SmallInteger)
                result = ((Double) val).intValue();
            else if (field.getType() == LayerSyncData.FieldType.Single)
                result = ((Double) val).floatValue();
        } else if (AttributeStore2.STRING_MISSING_VALUE.equals(val))
            result = null;
        return result;
    }

    /**
     * Holds both the defaults filled in for missing values and the clamped values.
     */
    public CEObjectAttributeMap getChangedAttributes() {
        //TODO additional, cleared value range check to avoid sending changes twice
        return changedAttributes;
    }

    /**
     * Contains only objects that had a value clamped or truncated by checkRange.
     */
    public Set<IAttributeObject> getObjectsWithAttrChanges() {
        return this.objectsWithAttrChanges;
    }
}
