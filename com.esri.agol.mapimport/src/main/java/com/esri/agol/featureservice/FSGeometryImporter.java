/*
 * Converts polygon features from a feature service into CESingleDerivableSource shapes with
 * attributes. importShapes and importShape drive the work: importGeometry reads each polygon path
 * and reprojects its points through getVertices into render coordinates. It then classifies every
 * path of three or more points as an outer ring or a hole by signed area, and groups holes with
 * one of the two calculateHoles methods. createCEGeometry names the shape from the object id and
 * attaches the global id, and importAttributes writes the synced field values into the model's
 * attribute map. Every getVertices call reuses the tempPoint scratch field, so calls on one
 * instance must not overlap.
 */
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
  /**
   * Scratch point that getVertices refills for each vertex it reads, so no Point is allocated per
   * vertex.
   */
  private final Point tempPoint = new Point();
  private final LayerSyncData layerData;
  private final CEModel model;
  private final List<FSField> fields;
  /**
   * Built from featureCoordSys and coordSys in that order; getVertices passes it to
   * CoordSysUtilities.toRender together with the model origin.
   */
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

  /**
   * Returns null when importGeometry finds no usable polygon, and also when reprojection throws a
   * ProjectionException, which is logged; importShapes relies on that null to drop the feature.
   * Other exceptions, such as IllegalArgumentException from UUID.fromString on malformed global id
   * text, are not caught here.
   */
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
    // The output arrays are indexed by the polygon's global point index: a path beginning at point
    // start writes its coordinates at vertices[start*3] and its ring order at indices[start],
    // while pathIndices holds each path's point count.
    final Polygon poly = (Polygon) graphic.getGeometry();

    if (poly == null) {
      return null;
    }

    final int pathCount = poly.getPathCount();
    final int pointCount = poly.getPointCount();
    final float[] vertices = new float[pointCount * 3];
    final int[] indices = new int[pointCount];
    final int[] pathIndices = new int[pathCount];
    final boolean[] holeRings = new boolean[pathCount];

    int outerPathEdges = 0;
    int holePathCount = 0;

    for (int p = 0; p < pathCount; ++p) {
      final int start = poly.getPathStart(p);
      final int size = poly.getPathSize(p);

      // A skipped path keeps a pathIndices entry of 0 and adds nothing to outerPathEdges or
      // holePathCount.
      if (size < 3) {
        LOG.warning("removed shape with too few (" + size + ") edges");
        continue;
      }

      pathIndices[p] = size;

      final float[] rawEdges = getVertices(poly, start, size);

      // put in buffer
      for (int i = 0; i < rawEdges.length; ++i) {
        vertices[start * 3 + i] = rawEdges[i];
      }

      // A positive signed area from area3D marks the path as a hole; any other value, including
      // zero, makes it an outer ring.
      final boolean hole = GeometryUtilities.area3D(rawEdges) > 0;

      if (hole) {
        // add hole ring
        for (int i = 0; i < size; ++i) {
          indices[start + i] = start + i;
        }

        ++holePathCount;
        holeRings[p] = true;
      } else {
        // add outer ring
        int shapeDirection = 1;

        for (int i = 0; i < size; ++i) {
          indices[start + i] = start + shapeDirection;

          shapeDirection = (shapeDirection - 1 + size) % size;
        }

        outerPathEdges += size;
        holeRings[p] = false;
      }
    }

    // If there are no outer shapes then the geometry is invalid
    if (outerPathEdges > 0) {
      int[] pathHoleIndices = null;

      if (holePathCount > 0) {
        // With exactly one non-hole path, every hole is assigned to it without any containment
        // test.
        if (pathCount - holePathCount == 1) {
          pathHoleIndices = calculateHolesSingleOuterRing(holeRings, holePathCount, pathCount);
        } else {
          pathHoleIndices = calculateHolesMultipleOuterRings(poly, vertices, indices, pathIndices, holeRings,
                  holePathCount);
        }
      }

      // Every shape gets a single material, built with a null argument.
      return new C3DGeometryData<CEGeometry.Material>(vertices, indices, pathIndices, pathHoleIndices,
              new CEGeometry.Material[] { new CEGeometry.Material(null) });
    }

    return null;
  }

  protected CESingleDerivableSource createCEGeometry(final Graphic graphic,
          final C3DGeometryData<CEGeometry.Material> geometry) {

    // The global id is null when the layer defines no global id field or the feature has no value
    // for it; otherwise the value's text must parse as a UUID.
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

    // Values are stored by kind after convertToCGAValue. A Boolean is stored as a boolean, and any
    // Number, integer types included, as a double. Everything else is cast to String, which covers
    // dates converted to GMT text and the missing-string marker.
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

  /**
   * Unlike importAttributes, returns the converted value of every field, synced or not, in the
   * order of fields.
   */
  public List<Object> getAttributes(final Graphic graphic) {
    final List<Object> values = new ArrayList<Object>(fields.size());

    for (final FSField field : fields) {
      values.add(convertToCGAValue(field, graphic.getAttributeValue(field.getName())));
    }

    return values;
  }

  protected Object convertToCGAValue(final FSField field, final Object value) {
    // Missing values become NaN for numeric and OID types and AttributeStore2.STRING_MISSING_VALUE
    // for text-like types. For any other type the assertion fails when assertions are enabled;
    // otherwise the null falls through to the second switch and is returned unchanged.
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
    // A Date value is read as Long milliseconds since the epoch and formatted as a GMT string; a
    // null date never reaches this cast because it returns earlier.
    case Date:
      return TextUtilities.toGMTString(new Date(((Long) value).longValue()));
    default:
      return value;
    }
  }

  private float[] getVertices(final Polygon poly, final int index, final int size) throws ProjectionException {
    // Z is copied only when the layer has Z values, and a NaN z becomes 0; without Z the third
    // coordinate keeps the array default of 0.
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

    // Converts the double coordinates to float render coordinates using toFromWorld and the model
    // origin; a ProjectionException propagates up to importShape.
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
          final int[] pathIndices, final boolean[] holeRings, final int holeCount) {

    // Outer rings are visited in path order, and each claims the still unassigned holes whose
    // every vertex lies inside it. outersLeft counts outer rings not yet visited, so the last one
    // visited takes all remaining holes untested. Example with outers 0 and 1 and holes 2, 3, 4,
    // where only hole 2 lies in ring 0: the result is 0, 2, -1, 1, 4, 3, -1.
    final int numPaths = poly.getPathCount();
    final int numOuters = numPaths - holeCount;

    int toProcess = holeCount;
    int outersLeft = numOuters;
    final int[] orphans = new int[toProcess];
    int o = 0;

    // fill in all the holes sequentially
    for (int hole = 0; hole < numPaths; ++hole) {
      if (holeRings[hole]) {
        orphans[o++] = hole;
      }
    }

    // worst case is when each outer ring takes holes and we need no hole ID duplication
    // format is: outer, hole, hole, -1
    int write = 0;
    // Sized for the case where every outer ring receives holes: one outer index and one -1 per
    // outer ring, plus one entry per hole, which is 7 in the example above.
    final int[] pathHoleIndices = new int[numOuters * 2 + holeCount];

    for (int outer = 0; outer < numPaths; ++outer) {
      if (holeRings[outer]) { // skip holes
        continue;
      }

      boolean first = true;
      Matrix4x4 plane = null;
      OverlapUtilities.Polygon2D polyCheck = null;
      int holeIdx = 0;

      while (holeIdx < toProcess) {

        final int hole = orphans[holeIdx];
        boolean contained = false;

        if (outersLeft == 1) { // the last remaining outer ring takes all holes that are left
          contained = true;
        } else {
          // Built once per outer ring from its vertices in the reversed order stored in indices,
          // then reused for every hole tested against that ring.
          if (plane == null) { // Calculate the plane on first encounter
            final List<Vector3Df> poly3D = new ArrayList<Vector3Df>();
            final int outerStart = poly.getPathStart(outer);
            final int outerSize = pathIndices[outer];

            for (int i = 0; i < outerSize; ++i) {
              final int po = indices[outerStart + i];

              poly3D.add(new Vector3Df(vertices[po * 3 + 0], vertices[po * 3 + 1], vertices[po * 3 + 2]));
            }

            final Vector3Df normal = GeometryUtilities.calculateNormal(poly3D);

            plane = BasisUtilities.createPlaneTransformationD(new Vector3D(normal), new Vector3D(poly3D.get(0)));
            polyCheck = OverlapUtilities.convert3Dto2DPolygon(poly3D, plane);
          }

          contained = true;
          final int holeSize = pathIndices[hole];
          final int holeStart = poly.getPathStart(hole);

          for (int i = 0; i < holeSize; ++i) {
            final int po = indices[holeStart + i];

            // One vertex outside the outer ring rejects the whole hole for this ring; it stays
            // unassigned for later rings.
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
            pathHoleIndices[write++] = outer; // insert the outer ring index...
          }

          pathHoleIndices[write++] = hole; // ...followed by this hole

          // Remove this hole from further checks; the swapped-in hole is checked next
          if (holeIdx < --toProcess) {
            orphans[holeIdx] = orphans[toProcess];
          }
          continue;
        }

        ++holeIdx;
      }

      // An outer ring that claims no hole writes nothing, not even a -1.
      if (!first) { // We actually found some holes
        pathHoleIndices[write++] = -1;
      }

      --outersLeft;

      // Once every hole is assigned, the remaining outer rings are not visited and get no entry.
      if (toProcess == 0) {
        break;
      }
    }

    // If not all holes were matched then the array is shorter than expected
    return write == pathHoleIndices.length ? pathHoleIndices : Arrays.copyOf(pathHoleIndices, write);
  }

  /**
   * Writes the outer index, then the hole path indices in ascending order, then -1: paths hole,
   * outer, hole give 1, 0, 2, -1.
   */
  private int[] calculateHolesSingleOuterRing(final boolean[] holeRings, final int holeCount, final int pathCount) {
    final int[] pathHoleIndices = new int[holeCount + 1 // all hole ids
            + 1]; // stop symbol (-1)
    int holeIdx = 1;

    for (int p = 0; p < pathCount; ++p) {
      if (holeRings[p]) { // take all holes
        pathHoleIndices[holeIdx++] = p;
      } else { // take the outer ring (only one)
        pathHoleIndices[0] = p;
      }
    }

    pathHoleIndices[1 + holeCount] = -1; // stop symbol

    return pathHoleIndices;
  }

  /**
   * Returns the localized shape label, followed by a space and the object id when one is given.
   */
  public static String getShapeName(final Object objectId) {
    final StringBuffer name = new StringBuffer(I18N.SHAPE.value());

    if (objectId != null) {
      name.append(' ').append(objectId);
    }

    return name.toString();
  }

}
