package inferno.io.fdsout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vtk.vtkDataObject;
import vtk.vtkFloatArray;
import vtk.vtkMultiPieceDataSet;
import vtk.vtkRectilinearGrid;

/**
 * Loads PLOT3D data as VTK MultiPieceDataSet (of VTK RectilinearGrid
 * datasets per piece).
 */
public class DataFinderSmvPlot3d implements DataFinder, Serializable {
  /** Constructor. */
  public DataFinderSmvPlot3d(File smvFile) {
    d_smvFile = smvFile;
    d_times = new Float[0];
    d_metaAtTimes = new HashMap<>();
    // Empty arrays let getTimes and getQuantities work before update has run.
    d_xyzForMesh = new XyzData[0];
  }

  public String getSourceFile() {
    return d_smvFile.getPath();
  }

  public long getLastModified() {
    return d_smvFile.lastModified();
  }

  public boolean hasMeshData() {
    return d_xyzForMesh != null && d_xyzForMesh.length != 0;
  }

  @Override
  public void update() throws IOException {
    // Load SMV
    {
      final int IN_NO_SECTION = 0, IN_PL3D_SECTION = 1, IN_XYZ_SECTION = 2;
      int state = IN_NO_SECTION;

      Deque<Deque<String>> plSect = new ArrayDeque<>();
      Deque<Deque<String>> xyzSect = new ArrayDeque<>();

      // Loop over lines of file to detect relevant sections. Lines
      // belonging to PL3D blocks are grouped for further parsing. XYZ
      // also. Lines are trimmmed.
      try (BufferedReader reader = Files.newBufferedReader(d_smvFile.toPath())) {
        for (String line = reader.readLine();
            line != null;
            line = reader.readLine()) {
          // A line without leading space ends the current section
          if (state != IN_NO_SECTION && !line.startsWith(" ")) {
            state = IN_NO_SECTION;
          }

          switch (state) {
            case IN_NO_SECTION:
              // The match uses startsWith, so any unindented line beginning with PL3D or XYZ opens
              // a section.
              if (line.startsWith("PL3D")) {
                // Create new section
                plSect.addLast(new ArrayDeque<String>());

                // Add first line of section then change state
                plSect.getLast().add(line.trim());
                state = IN_PL3D_SECTION;
              } else if (line.startsWith("XYZ")) {
                // Create new section
                xyzSect.addLast(new ArrayDeque<String>());

                // Add first line of section then change state
                xyzSect.getLast().add(line.trim());
                state = IN_XYZ_SECTION;
              }
              break;
            case IN_PL3D_SECTION:
              plSect.getLast().add(line.trim());
              break;
            case IN_XYZ_SECTION:
              xyzSect.getLast().add(line.trim());
              break;
          }
        }
      }

      // Parse mesh file references in XYZ sections.
      d_xyzForMesh = new XyzData[xyzSect.size()];
      int i = 0;
      for (Deque<String> xyz: xyzSect) {
        // Load each mesh's XYZ file.
        String filename = (String)xyz.toArray()[1];
        d_xyzForMesh[i++] = loadXyz(new File(d_smvFile.getParentFile(), filename));
      }

      // Reset so that a repeated update does not add to metadata from an earlier parse.
      d_metaAtTimes = new HashMap<>();

      // Parse each PL3D section
      for (Deque<String> sectionDeque: plSect) {
        String[] sectionLines = sectionDeque.toArray(
            new String[sectionDeque.size()]);

        // Parse first line of section.
        String[] heading = sectionLines[0].split(" +");
        if (heading.length != 3) {
          System.err.println("Invalid format of SMV:PL3D. Skipping section.");
          continue;
        }
        float t = Float.parseFloat(heading[1]);
        int mesh = Integer.parseInt(heading[2]);

        // On the second line, there is file name holding the plot3d
        // quantity values. Skip the first 2, then repeat by
        // chunks of 3, until fewer than 3 lines remain.
        String filename = sectionLines[1];
        List<Quantity> quantities = new ArrayList<>();
        // Each quantity takes three lines, and leftover lines are ignored. For example, 17 lines
        // give starts 2, 5, 8, 11 and 14, so 5 quantities.
        for (int iline = 2; iline <= sectionLines.length - 3; iline += 3) {
          quantities.add(new Quantity(
              sectionLines[iline],
              sectionLines[iline + 1],
              sectionLines[iline + 2]));
        }

        // Sections are grouped by their exact parsed float time. Meshes written at the same time
        // become pieces of one time step.
        if (!d_metaAtTimes.containsKey(t)) {
          d_metaAtTimes.put(t, new ArrayList<Pl3dMeta>());
        }
        d_metaAtTimes.get(t).add(new Pl3dMeta(t, mesh, filename, quantities));
      }

      // Set times after gather all times from PL3D blocks.
      d_times = new Float[d_metaAtTimes.size()];
      d_metaAtTimes.keySet().toArray(d_times);
      // Ascending order is required by the binary search in DataInquisitor.probeInterp.
      Arrays.sort(d_times);
    }
  }

  private static ByteBuffer readFortBlock(
      FileChannel ch) throws IOException {
    // Reads a Fortran sequential record: a 4-byte length, the payload, then the same length
    // repeated. The equality check only runs with assertions enabled.
    int sizeLe = DataFinderCommon.readBytes(ch, 4).getInt();
    ByteBuffer block = DataFinderCommon.readBytes(ch, sizeLe);
    ByteBuffer sizeBe = DataFinderCommon.readBytes(ch, 4);
    assert sizeLe == sizeBe.getInt();
    return block;
  }

  public static XyzData loadXyz(File xyzFile) throws IOException {
    try (FileInputStream stream = new FileInputStream(xyzFile)) {
      FileChannel fc = stream.getChannel();

      // First block
      // - IBAR1 (int), JBAR1 (int), KBAR1 (int)
      ByteBuffer block0 = readFortBlock(fc);
      // Three 4-byte ints.
      assert block0.limit() == 12;
      int ibar1 = block0.getInt();
      int jbar1 = block0.getInt();
      int kbar1 = block0.getInt();
      block0.clear();

      // Second block
      // - the x-coordinates of each point in the dataset, ordered in
      //   the "i", "j", and "k" directions, so n=1, nodes=IBAR1*JBAR1*KBAR1
      // - the y-coordinates of each point in the dataset, ordered in
      //   the "i", "j", and "k" directions, so n=1, nodes=IBAR1*JBAR1*KBAR1
      // - the z-coordinates of each point in the dataset, ordered in
      //   the "i", "j", and "k" directions, so n=1, nodes=IBAR1*JBAR1*KBAR1
      // - the blanking arrays, if any; ordered in the "i", "j", and "k"
      //   directions, so n=1, nodes=IBAR*JBAR*KBAR
      ByteBuffer buf = readFortBlock(fc);
      // Every (j, k) row overwrites xs, so xs ends up with the last row. The grid is taken as
      // rectilinear, with x depending only on i.
      float[] xs = new float[ibar1];
      for (int k = 0; k < kbar1; ++k) {
        for (int j = 0; j < jbar1; ++j) {
          // @todo assert that these x are equal. They should be.
          for (int i = 0; i < ibar1; ++i)
            xs[i] = buf.getFloat();
        }
      }

      float[] ys = new float[jbar1];
      float fy = Float.NaN;
      for (int k = 0; k < kbar1; ++k) {
        for (int j = 0; j < jbar1; ++j) {
          // @todo assert that these y are equal. They should be.
          for (int i = 0; i < ibar1; ++i)
            fy = buf.getFloat();
          // Keeps the y of the last point in each row, one value per j.
          ys[j] = fy;
        }
      }

      float[] zs = new float[kbar1];
      float fz = Float.NaN;
      for (int k = 0; k < kbar1; ++k) {
        for (int j = 0; j < jbar1; ++j) {
          // @todo assert that these z are equal. They should be.
          for (int i = 0; i < ibar1; ++i)
            fz = buf.getFloat();
        }
        // Keeps the z of the last point in each k-slab, one value per k.
        zs[k] = fz;
      }

      // The blanking ints follow the coordinates in the same record. If the record lacks them,
      // getInt throws BufferUnderflowException.
      int blankArrays[][][] = new int[ibar1][jbar1][kbar1];
      for (int k = 0; k < kbar1; ++k) {
        for (int j = 0; j < jbar1; ++j) {
          for (int i = 0; i < ibar1; ++i)
            blankArrays[i][j][k] = buf.getInt();
        }
      }

      // Done reading file.
      return new XyzData(ibar1, jbar1, kbar1, xs, ys, zs, blankArrays);
    }
  }

  public static QData loadQ(
      Pl3dMeta meta,
      XyzData xyz,
      File qFile) throws IOException {
    try (FileInputStream stream = new FileInputStream(qFile)) {
      FileChannel fc = stream.getChannel();

      // First block
      // - IBAR1 (int), JBAR1 (int), KBAR1 (int)
      ByteBuffer block0 = readFortBlock(fc);
      assert block0.limit() == 12;
      int ibar = block0.getInt();
      int jbar = block0.getInt();
      int kbar = block0.getInt();
      block0.clear();

      // Second block
      // - ISLICE1 (int), JSLICE1 (int), KSLICE1 (int), NQ
      ByteBuffer block1 = readFortBlock(fc);
      // This record is read only to move past it. Its contents are not used.
      assert block1.limit() == 16;

      // Third block
      // - values of the 5 read() variables, where the data is ordered
      //   with q varying slowest, so n=5, nodes*5=IBAR*JBAR*KBAR*5
      ByteBuffer block2 = readFortBlock(fc);
      // Five quantities of 4-byte floats. For example, a 10 x 10 x 10 grid gives 20000 bytes.
      assert block2.limit() == ibar*jbar*kbar*5*4;
      float[] valuesIJKQ = new float[ibar*jbar*kbar*5];
      block2.asFloatBuffer().get(valuesIJKQ);

      // Done reading file.
      return new QData(ibar, jbar, kbar, valuesIJKQ);
    }
  }

  @Override
  public Quantity[] getQuantities() {
    // No times means update has not run or found no PL3D sections.
    if (d_times.length == 0)
      return new Quantity[0];

    // Quantities are taken from the first mesh at the earliest time, on the assumption that all
    // sections share them.
    List<Pl3dMeta> list = d_metaAtTimes.get(d_times[0]);
    if (list.isEmpty()) {
      return new Quantity[0];
    } else {
      Pl3dMeta meta = list.get(0);
      return meta.params.toArray(new Quantity[meta.params.size()]);
    }
  }

  @Override
  public Float[] getTimes() {
    return d_times;
  }

  @Override
  public vtkDataObject getVtkDataAt(int timePos) {
    // timePos indexes the sorted d_times and must be in range.
    List<Pl3dMeta> pl3dMetas = d_metaAtTimes.get(d_times[timePos]);

    // A MultiPieceDataSet allows to store multiple grids distinctly,
    // each possibly with heterogeneous array attributes.
    vtkMultiPieceDataSet multiPiece = new vtkMultiPieceDataSet();
    // The piece count is the number of meshes at this time. Pieces skipped below leave their slots
    // unset.
    multiPiece.SetNumberOfPieces(pl3dMetas.size());

    int iPiece = 0;
    for (Pl3dMeta meta: pl3dMetas) {
      XyzData xyz = null;
      QData qdata = null;

      try {
        // Mesh numbers are 1-based positions in the XYZ section order.
        xyz = d_xyzForMesh[meta.mesh - 1];
      } catch (ArrayIndexOutOfBoundsException ex) {
        throw new Error("XYZ data not found. FDS parameter WRITE_XYZ=.TRUE. required.", ex);
      }

      try {
        qdata = loadQ(meta, xyz, new File(d_smvFile.getParentFile(), meta.fn));
      } catch (IOException ex) {
        ex.printStackTrace();
      }

      // A Q file that fails to load drops its piece and does not fail the whole time step.
      if (qdata == null) {
        // @TODO Since PLOT3D format supports (xyz, density, momentum, energy), it
        // should be possible to pass empty data for missing data.
        continue;
      }

      vtkFloatArray gridXs = new vtkFloatArray();
      gridXs.SetJavaArray(xyz.xs);

      vtkFloatArray gridYs = new vtkFloatArray();
      gridYs.SetJavaArray(xyz.ys);

      vtkFloatArray gridZs = new vtkFloatArray();
      gridZs.SetJavaArray(xyz.zs);

      vtkRectilinearGrid grid = new vtkRectilinearGrid();
      // Dimensions come from the coordinate arrays, which have lengths ibar1, jbar1 and kbar1.
      grid.SetDimensions(xyz.xs.length, xyz.ys.length, xyz.zs.length);
      grid.SetXCoordinates(gridXs);
      grid.SetYCoordinates(gridYs);
      grid.SetZCoordinates(gridZs);

      // Exactly five quantities are read. meta.params must hold at least five, or get throws.
      for (int iq = 0; iq < 5; ++iq) {
        Quantity q = meta.params.get(iq);
        vtkFloatArray array = new vtkFloatArray();
        array.SetName(String.format("%s (%s)", q.friendlyName, q.unit));

        // This quantity's data
        int nNodes = qdata.kbar1*qdata.jbar1*qdata.ibar1;
        float[] qvals = new float[nNodes];
        // The quantity index varies slowest, so quantity iq is a contiguous block. For example,
        // nNodes = 1000 and iq = 2 copy elements 2000 to 2999.
        System.arraycopy(qdata.valuesIJKQ, nNodes*iq, qvals, 0, nNodes);
        array.SetJavaArray(qvals);
        grid.GetPointData().AddArray(array);
      }

      multiPiece.SetPiece(iPiece++, grid);
    }

    return multiPiece;
  }

  // Holds metadata loaded from smv only, i.e. no PLOT3D data yet.
  private static class Pl3dMeta implements Serializable {
    public Pl3dMeta(float t, int mesh, String fn, List<Quantity> params) {
      this.t = t;
      this.mesh = mesh;
      this.fn = fn;
      this.params = params;
    }

    @Override
    public String toString() {
      return String.format(
        "Pl3dMeta[t=%s,mesh=%s,fn=%s,params=%s]",
        t, mesh, fn, params);
    }

    public final float t;
    public final int mesh;
    public final String fn;
    public final List<Quantity> params;

    private static final long serialVersionUID = 1L;
  }

  private static class XyzData implements Serializable {
    public XyzData(int ibar1, int jbar1, int kbar1, float xs[], float ys[], float zs[], int[][][] blanks) {
      this.ibar1 = ibar1;
      this.jbar1 = jbar1;
      this.kbar1 = kbar1;
      this.xs = xs;
      this.ys = ys;
      this.zs = zs;
      this.blanks = blanks;
    }

    @Override
    public String toString() {
      return String.format(
        "XyzData[IBAR1=%s,JBAR1=%s,KBAR1=%s,blands=%s]",
        ibar1, jbar1, kbar1, blanks);
    }

    public final int ibar1;
    public final int jbar1;
    public final int kbar1;
    public final float[] xs;
    public final float[] ys;
    public final float[] zs;

    // @todo compress into bit data, since blanks are discrete.
    // @todo propagate to vtkRectilinearGrid as meatdata info.
    public final int[][][] blanks;

    private static final long serialVersionUID = 1L;
  }

  private static class QData {
    public QData(int ibar1, int jbar1, int kbar1, float pl3dQ[]) {
      this.ibar1 = ibar1;
      this.jbar1 = jbar1;
      this.kbar1 = kbar1;
      this.valuesIJKQ = pl3dQ;
    }

    public final int ibar1;
    public final int jbar1;
    public final int kbar1;
    public final float[] valuesIJKQ;
  }

  private Float[] d_times;
  private Map<Float, List<Pl3dMeta>> d_metaAtTimes;
  private XyzData d_xyzForMesh[];
  private File d_smvFile;

  private static final long serialVersionUID = 1L;
}
