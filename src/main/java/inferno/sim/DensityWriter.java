/*
 * Records the crowd density and speed of each named region over time in a CSV file named from the
 * snapshot base. Callers register boxes with addRegion, call open to create the text stream, and
 * call writeHeader once to print three header rows (names, quantity labels, units) and store each
 * column width. They then call writeFrame for each sample, which reuses those widths so the values
 * line up under their headers. Each region's two values come from the Voronoi cells of the nodes
 * lying under its box.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.VorDensityField;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.util.LinkedIdentityHashSet;

public class DensityWriter implements Serializable, Closeable
  {
  static final long serialVersionUID = 1;
  /**
   * Minimum width of the Time column; the quoted Time label is only 6 characters, so this sets the
   * width to 8.
   */
  private static final int MIN_LEN_HEADER = 8;
  // the quoted "Velocity", the widest label under a region name
  private static final int MIN_LEN_REGION_HEADER = 10;

  private SerializedOutputStream d_stream;
  /**
   * Transient, so after deserialization it stays null until open is called again; d_stream keeps
   * the target file.
   */
  private transient PrintStream d_out;

  private LinkedHashMap<String, AABox> d_regions;
  private Map<String, ANode> d_doors;
  private Map<ANode, Integer> d_doorLastUsage;

  /**
   * Column width per unquoted label, filled by writeHeaderLabel and read by writeFrame, so
   * writeHeader must run before any frame or the width lookups return null.
   */
  private Map<String, Integer> d_regionHeaderWidth;

  private double d_tLast;


  public DensityWriter(Param param)
    {
    String filename = String.format(
        "%s_measurement-regions.csv", param.out_snapshot_base);
    d_stream = new SerializedOutputStream(filename);
    d_out = null;

    d_regions = new LinkedHashMap<>();
    d_doors = new HashMap<>();
    d_doorLastUsage = new HashMap<>();

    d_regionHeaderWidth = new HashMap<>();

    d_tLast = 0;
    }


  public void addRegion(String name, AABox bounds, ANode door)
    {
    d_regions.put(name, bounds);

    if (door != null)
      {
      d_doors.put(name, door);
      d_doorLastUsage.put(door, 0);
      }
    }


  public void open() throws FileNotFoundException
    {
    d_out = Output.openTxtStream(d_stream);
    }


  @Override
  public void close()
    {
    Output.close(d_out);
    }


  /**
   * Right-aligns the quoted label to at least minHeaderLen and stores that width; e.g. region
   * Lobby quotes to 7 characters and gets width 10, while MainCorridor quotes to 14 and gets width
   * 14.
   */
  private void writeHeaderLabel(PrintStream out, String label, int minHeaderLen)
    {
    String quoted = '"' + label + '"';
    int headerWidth = Math.max(minHeaderLen, quoted.length());

    // Widths are keyed by the unquoted label
    d_regionHeaderWidth.put(label, headerWidth);

    out.printf(Locale.ENGLISH, "%" + headerWidth + "s, ", quoted);
    }


  public void writeHeader()
    {
    writeHeaderLabel(d_out, "Time", MIN_LEN_HEADER);

    d_regions.forEach((name, bounds) ->
      {
      writeHeaderLabel(d_out, name, MIN_LEN_REGION_HEADER);
      writeHeaderLabel(d_out, name, MIN_LEN_REGION_HEADER);
      });

    d_out.println();

    // Passing the stored width back as the minimum keeps the label and unit rows aligned with the
    // name row; the region minimum of 10 already fits the quoted Velocity.
    writeHeaderLabel(d_out, "Time", d_regionHeaderWidth.get("Time"));

    d_regions.forEach((name, bounds) ->
      {
      writeHeaderLabel(d_out, "Density", d_regionHeaderWidth.get(name));
      writeHeaderLabel(d_out, "Velocity", d_regionHeaderWidth.get(name));
      });

    d_out.println();

    writeHeaderLabel(d_out, "s", d_regionHeaderWidth.get("Time"));

    d_regions.forEach((name, bounds) ->
      {
      writeHeaderLabel(d_out, "pers/m2", d_regionHeaderWidth.get(name));
      writeHeaderLabel(d_out, "m/s", d_regionHeaderWidth.get(name));
      });

    d_out.println();
    d_out.flush();
    }


  private double getClassicalDensity(final KB kb, final AABox bounds)
    {
    final List<OccAgent> occs = new ArrayList<>();

    kb.findOccs(bounds, true, new IResult<OccAgent>()
      {
      @Override
      public void mark(OccAgent o, Containment containment)
        {
        if (bounds.contains(o.getPos()))
          occs.add(o);
        }
      });

    double area = bounds.getWidth() * bounds.getDepth();
    return occs.size() / area;
    }

  /**
   * Adds to the caller's set the node of every mesh triangle found in any region's bounds; regions
   * with no triangles add nothing.
   */
  public void getNodes(KB kb, Set<? super ANode> nodes)
    {
    for (Map.Entry<String, AABox> entry : d_regions.entrySet())
      {
      AABox bounds = entry.getValue();

      List<Tri> tris = kb.getMesh().findTris(bounds);
      if (tris.isEmpty())
        continue;

      for (Tri tri : tris)
        nodes.add(tri.node);
      }
    }


  /**
   * Density is the sum over occupant cells of overlap area divided by box area and by cell area
   * (capped at 100); velAccum[0] gets the sum of overlap/boxArea times valueFunc. E.g. a cell of
   * area 2 lying wholly in a box of area 10 adds 0.2/2 = 0.1 to the density and 0.2 times that
   * occupant's value to velAccum[0]. Returns 0 when no triangle, or no node with a Voronoi field,
   * lies under the box.
   */
  private double getVoronoiDensity(KB kb, AABox bounds, double[] velAccum, ToDoubleFunction<OccAgent> valueFunc)
    {
    // Cleared first because writeFrame reuses one array for every region.
    velAccum[0] = 0;

    List<Tri> tris = kb.getMesh().findTris(bounds);
    if (tris.isEmpty())
      return 0;

    // Only worry about nodes which have a Voronoi field
    Set<ANode> nodes = new LinkedIdentityHashSet<>();

    for (Tri tri : tris)
      {
      if (tri.node.getDensityField() instanceof VorDensityField)
        nodes.add(tri.node);
      }

    if (nodes.isEmpty())
      return 0;

    double boundsArea = bounds.getWidth() * bounds.getDepth();

    double area = 0;

    // Build a 3D plane (for clipping) and AABB (for speeding up the early rejections)

    Point3d[] planeVerts = {
        new Point3d(bounds.getMinX(), bounds.getMinY(), 0),
        new Point3d(bounds.getMinX(), bounds.getMaxY(), 0),
        new Point3d(bounds.getMaxX(), bounds.getMaxY(), 0),
        new Point3d(bounds.getMaxX(), bounds.getMinY(), 0)
      };

    final Plane3d plane = new Plane3d(0, 0, -1, 0);

    // The position test accepts occupants up to sqrt(2) beyond the box in x and y; the flat box
    // then drops cells whose bounds miss the rectangle.
    final double S = Math.sqrt(2);
    AABox aabb = new AABox(
      new Point3d(bounds.getMinX() - S, bounds.getMinY() - S, bounds.getMinZ()),
      new Point3d(bounds.getMaxX() + S, bounds.getMaxY() + S, bounds.getMaxZ()));

    AABox aabbFlat = new AABox(
      bounds.getMinX(), bounds.getMinY(), 0,
      bounds.getMaxX(), bounds.getMaxY(), 0);

    // Union up all the Voronoi area which overlaps with the bounds

    for (ANode node : nodes)
      {
      VorDensityField field = (VorDensityField) node.getDensityField();

      for (Map.Entry<OccAgent, Face> e : field.getOccAreas().entrySet())
        {
        OccAgent occ = e.getKey();
        Face cell = e.getValue();

        if (!aabb.contains(occ.getPos()))
          continue;

        if (!aabbFlat.intersects(cell.getBounds()))
          continue;

        // A fresh model per cell holds only the rectangle (group 0) and this cell (group 1), so
        // faces in both groups are the cell's part inside the rectangle.
        Model model = new Model();
        model.addPolygonFace(0, plane, planeVerts);
        model.addFace(cell, new int[] { 1 });

        Collection<Face> faces = model.getFaces(face -> face.partOfGroup(0) && face.partOfGroup(1));

        // Cells larger than 100 are divided by 100 rather than by their own area, so their weight
        // is no longer their overlap fraction.
        double maxArea = Math.min(100, cell.getArea());
        double invMaxArea = 1.0 / maxArea;

        for (Face face : faces)
          {
          double a = face.getArea();
          double ap = a / boundsArea;

          area += ap * invMaxArea;
          velAccum[0] += ap * valueFunc.applyAsDouble(occ);
          }
        }
      }

    return area;
    }


  /**
   * Writes one row: t with two decimals, then each region's density and velAccum value in header
   * order, each padded to the width its header stored.
   */
  public void writeFrame(KB kb, double t)
    {
    int width = d_regionHeaderWidth.get("Time");
    d_out.printf(Locale.ENGLISH, "%" + width + ".2f, ", t);

    double[] velAccum = new double[1];
    
    for (Map.Entry<String, AABox> entry : d_regions.entrySet())
      {
      String name = entry.getKey();
      AABox bounds = entry.getValue();

      double vorDensity = getVoronoiDensity(kb, bounds, velAccum, o -> o.getVel().length());
      width = d_regionHeaderWidth.get(name);
      d_out.printf(Locale.ENGLISH, "%" + width + ".2f, ", vorDensity);
      d_out.printf(Locale.ENGLISH, "%" + width + ".2f, ", velAccum[0]);

      ANode door = d_doors.get(name);
      if (door != null)
        {
        d_doorLastUsage.put(door, door.getTotalUsage());
        }
      }

    d_out.println();
    d_out.flush();

    d_tLast = t;
    }

  }
