package com.esri.agol.featureservice;

import com.esri.agol.mapimport.Activator;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.LayerSyncData.FSField;
import com.procedural.cemodel.attributes.AttributeStore2;
import com.procedural.ceshape.I18N;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysUtilities;
import com.procedural.coords.ProjectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;

/**
 * An importer which converts shapes from a Feature Service to
 * {@link CESingleDerivableSource} objects.
 *
 */
public class FSGeometryImporter {
  private static final Log LOG = Activator.getDefault().log;
  private final Point tempPoint = new Point();
  private final LayerSyncData layerData;
  private final CEModel model;
  private final List<FSField> fields;
  private final ToFromWorldAnyCSDouble3D toFromWorld;

  public FSGeometryImporter(final LayerSyncData layerData, final CEModel model, final CoordSys coordSys,
          final CoordSys featureCoordSys, final List<FSField> fields) {
    this.layerData = layerData;
    this.model = model;
    this.fields = fields;
    this.toFromWorld = new ToFromWorldAnyCSDouble3D(featureCoordSys, coordSys);
  }

  public List<FSField> getFields() {
    return fields;
  }

  public LayerSyncData getLayerData() {
    return layerData;
  }

  /**
   * Imports all given graphics and adds the successfully imported shapes to
   * {@code importedShapes}.
   */
  public void importShapes(final List<Graphic> graphics, final List<CESingleDerivableSource> importedShapes) {
    for (final Graphic graphic : graphics) {
      final CESingleDerivableSource shape = importShape(graphic);

      if (shape != null) {
        importedShapes.add(shape);
      }
    }
  }

  public CESingleDerivableSource importShape(final Graphic graphic) {
    try {
      // create geometry
      final C3DGeometryData geometry = importGeometry(graphic);

      if (geometry == null) {
        return null;
      }

      final CESingleDerivableSource shape = createCEGeometry(graphic, geometry);

      // assign attributes
      importAttributes(graphic, shape);

      return shape;
    } catch (final ProjectionException e) {
      LOG.warning("Failed to import feature service geometry.", e);
    }

    return null;
  }


  /**
   * @return null if no geometry is found
   */
  @SuppressWarnings("unchecked")
  public C3DGeometryData<CEGeometry.Material> importGeometry(final Graphic graphic) throws ProjectionException {
    final Polygon poly = (Polygon) graphic.getGeometry();

    if (poly == null) {
      return null;
    }

    final int pathCount = poly.getPathCount();
    final int pointCount = poly.getPointCount();
    final float[] vertices = new float[pointCount * 3];
    final int[] indices = new int[pointCount];
    final int[] pathIndices = new int[pathCount];
    final boolean[] outerRings = new boolean[pathCount];

    int holePathEdges = 0;
    int outerPathCount = 0;

    for (int p = 0; p < pathCount; ++p) {
      final int start = poly.getPathStart(p);
      final int size = poly.getPathSize(p);

      if (size < 3) {
        LOG.warning(new StringBuilder("removed shape with too few (").append(size).append(") edges").toString());
        continue;
      }

      pathIndices[p] = size;

      final float[] rawEdges = getVertices(poly, start, size);

      // put in buffer
      for (int i = 0; i < rawEdges.length; ++i) {
        vertices[start * 3 + i] = rawEdges[i];
      }

      final boolean outer = GeometryUtilities.area3D(rawEdges) > 0;

      if (outer) {
        // add outer ring
        for (int i = 0; i < size; ++i) {
          indices[start + i] = start + i;
        }

        ++outerPathCount;
        outerRings[p] = true;
      } else {
        // add hole ring
        int shapeDirection = 1;

        for (int i = 0; i < size; ++i) {
          indices[start + i] = start + shapeDirection;

          shapeDirection = (shapeDirection - 1 + size) % size;
        }

        holePathEdges += size;
        outerRings[p] = false;
      }
    }

    // If there are no outer shapes then the geometry is invalid
    if (holePathEdges > 0) {
      int[] pathHoleIndices = null;

      if (outerPathCount > 0) {
        if (pathCount - outerPathCount == 1) {
          pathHoleIndices = calculateHolesSingleOuterRing(outerRings, outerPathCount, pathCount);
        } else {
          pathHoleIndices = calculateHolesMultipleOuterRings(poly, vertices, indices, pathIndices, outerRings,
                  outerPathCount);
        }
      }

      return new C3DGeometryData<CEGeometry.Material>(vertices, indices, pathIndices, pathHoleIndices,
              new CEGeometry.Material[] { new CEGeometry.Material(null) });
    }

    return null;
  }

  protected CESingleDerivableSource createCEGeometry(final Graphic graphic,
          final C3DGeometryData<CEGeometry.Material> geometry) {

    final String name = getShapeName(graphic.getAttributeValue(layerData.getObjectIdField()));
    final UUID globalId;

    if (layerData.getGlobalIdField() == null) {
      globalId = null;
    } else {
      final Object globalValue = graphic.getAttributeValue(layerData.getGlobalIdField());

      if (globalValue == null) {
        globalId = null;
      } else {
        globalId = UUID.fromString(globalValue.toString());
      }
    }

    return new CESingleDerivableSource(model, name, geometry, globalId);
  }

  protected void importAttributes(final Graphic graphic, final IAttributeObject shape) {
    final CEObjectAttributeMap attributeMap = model.getAttributeMap();

    for (final FSField field : fields) {
      if (!field.isSynced()) {
        continue;
      }

      final String fieldName = field.getName();
      final Object value = convertToCGAValue(field, graphic.getAttributeValue(fieldName));

      if (value instanceof Boolean) {
        attributeMap.putNoUpdate(shape, fieldName, ((Boolean) value).booleanValue());
      } else if (value instanceof Number) {
        attributeMap.putNoUpdate(shape, fieldName, ((Number) value).doubleValue());
      } else {
        attributeMap.putNoUpdate(shape, fieldName, (String) value);
      }
    }
  }

  public List<Object> getAttributes(final Graphic graphic) {
    final List<Object> values = new ArrayList<Object>(fields.size());

    for (final FSField field : fields) {
      values.add(convertToCGAValue(field, graphic.getAttributeValue(field.getName())));
    }

    return values;
  }

  protected Object convertToCGAValue(final FSField field, final Object value) {
    if (value == null) {
      switch (field.getType()) {
      case Integer:
      case SmallInteger:
      case Double:
      case Single:
      case OID:
        return Double.NaN;
      case String:
      case Date:
      case Blob:
      case GUID:
        return AttributeStore2.STRING_MISSING_VALUE;
      default:
        assert false;
      }
    }

    switch (field.getType()) {
    case Date:
      return TextUtilities.toGMTString(new Date(((Long) value).longValue()));
    default:
      return value;
    }
  }

  private float[] getVertices(final Polygon poly, final int index, final int size) throws ProjectionException {
    final boolean has3D = layerData.isHasZ();
    final double[] vertices = new double[size * 3];

    for (int i = 0; i < size; ++i) {
      poly.getPoint(index + i, tempPoint);

      vertices[3 * i] = tempPoint.getX();
      vertices[3 * i + 1] = tempPoint.getY();

      if (has3D) {
        final double z = tempPoint.getZ();

        vertices[3 * i + 2] = Double.isNaN(z) ? 0 : z;
      }
    }

    return CoordSysUtilities.toRender(toFromWorld, model.getOrigin(), vertices);
  }

  /**
   * When there are multiple outer rings, calculate which holes belong to which
   * of the outer rings.
   *
   * @return an array with the following format: &lt;outer ring idx1&gt;, &lt;hole1
   *         idx1&gt;, &lt;hole2 idx1&gt; ..., &lt;-1&gt;, &lt;outer ring idx2&gt;,
   *         &lt;hole1 idx2&gt;, ..., &lt;-1&gt;, ...
   */
  private int[] calculateHolesMultipleOuterRings(final Polygon poly, final float[] vertices, final int[] indices,
          final int[] pathIndices, final boolean[] outerRings, final int outerCount) {

    final int numPaths = poly.getPathCount();
    final int numHoles = numPaths - outerCount;

    int toProcess = outerCount;
    int holesLeft = numHoles;
    final int[] orphans = new int[toProcess];
    int o = 0;

    // fill in all the outer shapes sequentially
    for (int outer = 0; outer < numPaths; ++outer) {
      if (outerRings[outer]) {
        orphans[o++] = outer;
      }
    }

    // worst case is when each hole belongs to exactly one shape and we need no outer ID duplication
    // format is: hole, outer, outer, -1
    int write = 0;
    final int[] json = new int[numHoles * 2 + outerCount];

    for (int inner = 0; inner < numPaths; ++inner) {
      if (outerRings[inner]) { // skip outer rings
        continue;
      }

      boolean first = true;
      Matrix4x4 plane = null;
      OverlapUtilities.Polygon2D polyCheck = null;
      int outerIdx = 0;

      while (outerIdx < toProcess) {

        final int outer = orphans[outerIdx];
        boolean contained = false;

        if (holesLeft == 1) { // the last remaining hole takes all rings that are left
          contained = true;
        } else {
          if (plane == null) { // Calculate the plane on first encounter
            final List<Vector3Df> poly3D = new ArrayList<Vector3Df>();
            final int holeStart = poly.getPathStart(inner);
            final int holeSize = pathIndices[inner];

            for (int i = 0; i < holeSize; ++i) {
              final int po = indices[holeStart + i];

              poly3D.add(new Vector3Df(vertices[po * 3 + 0], vertices[po * 3 + 1], vertices[po * 3 + 2]));
            }

            final Vector3Df normal = GeometryUtilities.calculateNormal(poly3D);

            plane = BasisUtilities.createPlaneTransformationD(new Vector3D(normal), new Vector3D(poly3D.get(0)));
            polyCheck = OverlapUtilities.convert3Dto2DPolygon(poly3D, plane);
          }

          contained = true;
          final int outerSize = pathIndices[outer];
          final int outerStart = poly.getPathStart(outer);

          for (int i = 0; i < outerSize; ++i) {
            final int po = indices[outerStart + i];

            if (!OverlapUtilities.pointPolygon3D(polyCheck, plane,
                    new Vector3Df(vertices[po * 3 + 0], vertices[po * 3 + 1], vertices[po * 3 + 2]))) {
              contained = false;
              break;
            }
          }
        }

        if (contained) {
          if (first) {
            first = false;
            json[write++] = inner; // insert the hole index...
          }

          json[write++] = outer; // ...followed by this outer ring

          // Remove this outer ring from further checks; the swapped-in ring is checked next
          if (outerIdx < --toProcess) {
            orphans[outerIdx] = orphans[toProcess];
          }
          continue;
        }

        ++outerIdx;
      }

      if (!first) { // We actually found some outer rings
        json[write++] = -1;
      }

      --holesLeft;

      if (toProcess == 0) {
        break;
      }
    }

    // If not all holes were matched then the array is shorter than expected
    return write == json.length ? json : Arrays.copyOf(json, write);
  }

  private int[] calculateHolesSingleOuterRing(final boolean[] outerRings, final int outerCount, final int pathCount) {
    final int[] pathHoleIndices = new int[outerCount + 1 // all outer shape ids
            + 1]; // stop symbol (-1)
    int outerIdx = 1;

    for (int p = 0; p < pathCount; ++p) {
      if (outerRings[p]) { // take all outer shapes
        pathHoleIndices[outerIdx++] = p;
      } else { // take last inner as hole (only one)
        pathHoleIndices[0] = p;
      }
    }

    pathHoleIndices[1 + outerCount] = -1; // stop symbol

    return pathHoleIndices;
  }

  public static String getShapeName(final Object objectId) {
    final StringBuffer name = new StringBuffer(I18N.SHAPE.value());

    if (objectId != null) {
      name.append(' ').append(objectId);
    }

    return name.toString();
  }

}
