package inferno.io.fdsout;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import vtk.vtkCompositeDataProbeFilter;
import vtk.vtkDataArray;
import vtk.vtkDataObject;
import vtk.vtkDataSet;
import vtk.vtkPoints;
import vtk.vtkUnstructuredGrid;

/**
 * Answers questions about time series of spatial fields.
 * 
 * It operates DataFinder classes to interrogate spatial
 * fields. To mitigate its cost, results given by DataFinders
 * are partially cached.
 * 
 * It may
 *   - returns time range (1D)
 *   - probe point(s) at a given time (4D)
 */
public class DataInquisitor implements Serializable {
  /**
   * Constructor.
   * 
   * @param source Spatial data library.
   */
  public DataInquisitor(DataFinder source) {
    d_source = source;
    // The smallest possible value forces the first update to load the source.
    d_lastUpdate = Long.MIN_VALUE;
  }

  private void readObject(
      ObjectInputStream stream) throws IOException, ClassNotFoundException  {
    // The transient cache is not restored by default deserialization, and field initializers do
    // not run on that path. It is recreated here so it is never null.
    stream.defaultReadObject();
    d_memoGetVtkDataAt = new HashMap<>();
  }

  public String toString() {
    return String.format(
        "DataInquisitor[d_source=%s,d_lastUpdate=%s]",
        d_source.getClass().getSimpleName(),
        d_lastUpdate);
  }

  /**
   * Gets time range of the encapsulated data source.
   * 
   * Returns (0, 0) when fewer than two times are known.
   * 
   * @return Time range (begin time, end time) in seconds.
   */
  public double[] getTimeRange() {
    Float[] times = d_source.getTimes();
    // A single known time also yields (0, 0).
    return times.length < 2 ? new double[] { 0, 0 } :
      new double[] { times[0], times[times.length - 1] };
  }

  /**
   * Get meta data name and unit of each scalar field in
   * time-dependent data source.
   */
  public DataFinder.Quantity[] getQuantities() {
    try {
      update();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return d_source.getQuantities();
  }

  public void update() throws IOException {
    // Only update when backing file has changed.
    if (d_lastUpdate < d_source.getLastModified()) {
      d_source.update();
      d_memoGetVtkDataAt.clear();
      d_lastUpdate = d_source.getLastModified();
    }
  }

  /**
   * Gets interpolated scalars as if from a (x, y, z, t, i) table.
   * 
   * @param time Query time.
   * @param points Query points.
   * 
   * @return Matrix (i,j) at query time \a time of quantity j at i-th
   *         point in \a points.
   */
  public double[][] probeInterp(
      float time,
      List<Point3d> points) {
    // probeInterp does not call update. It uses whatever times the source currently holds.
    Float[] times = d_source.getTimes();
    if (times.length == 0)
      return new double[0][];
    
    // binarySearch requires times sorted ascending. An exact match needs no interpolation.
    int timePos = Arrays.binarySearch(times, time);
    if (0 <= timePos) {
      return probeDirect(timePos, points);
    } else {
      // A miss returns -(insertion point) - 1, so -3 gives insertion point 2.
      timePos = -(timePos + 1);  // Revert FindLowerBound emulation
      // Query times outside the known range are clamped to the first or last snapshot, not
      // extrapolated.
      if (timePos == 0) {
        return probeDirect(0, points);
      } else if (timePos == times.length) {
        return probeDirect(timePos - 1, points);
      } else {
        // Linear weight of the later snapshot. For example, times 10 and 20 with query 12.5 give
        // faction 0.25 and bfraction 0.75.
        double faction = (time - times[timePos - 1]) /
            (times[timePos] - times[timePos - 1]);
        double bfraction = 1 - faction;
        
        // Interpolate.
        double[][] above = probeDirect(timePos - 1, points);
        double[][] below = probeDirect(timePos, points);
        // Both probes must return the same number of columns per point as the first row of the
        // earlier snapshot.
        double[][] probed = new double[points.size()][above[0].length];
        for (int i = 0; i < points.size(); ++i) {
          for (int j = 0; j < probed[i].length; ++j) {
            probed[i][j] = bfraction*above[i][j] + faction*below[i][j];
          }
        }
        return probed;
      }
    }
  }

  /** Memoizes performance expensive vtk calls. */
  private vtkDataObject memoGetVtkDataAt(int timePos) {
    // The soft reference may have been cleared by the GC, and in that case the data is reloaded.
    if (d_memoGetVtkDataAt.containsKey(timePos)) {
      vtkDataObject cached = d_memoGetVtkDataAt
          .get(timePos).get();
      if (cached != null)
        return cached;
    }
    
    // Load fresh data before returning it.
    vtkDataObject value = d_source.getVtkDataAt(timePos);
    // A soft reference lets the GC reclaim large grids under memory pressure. The cache never pins
    // them.
    SoftReference<vtkDataObject> cacheRef = new SoftReference<>(value);
    d_memoGetVtkDataAt.put(timePos, cacheRef);
    return value;
  }

  /**
   * Gets scalars as if from a (x, y, z, t, i) table, interpolating
   * as needed by VTK.
   * 
   * \arg timePos Time stamp at which to probe the data source.
   */
  public double[][] probeDirect(int timePos,
      List<Point3d> points) {
    // Load data source at requested time and turn it in
    // a vtk data set.
    vtkDataObject ds = memoGetVtkDataAt(timePos);

    // Translate points into vtk referential. Points of interest
    // are encapsulated into an "unstructured" (because it has any
    // dimension) grid of points.
    vtkPoints vpoints = new vtkPoints();
    for (Point3d p: points) {
      vpoints.InsertNextPoint(p.x, p.y, p.z);
    }
    vtkUnstructuredGrid polyPoints = new vtkUnstructuredGrid();
    polyPoints.SetPoints(vpoints);

    // Bridge the data source and the requested points.
    vtkCompositeDataProbeFilter probe = new vtkCompositeDataProbeFilter();
    probe.SetSourceData(ds);  // Domain of `f(x,y,z,t)=c`.
    probe.SetInputData(polyPoints);  // Constrain the solution to this.

    // Run the probe.
    probe.Update();

    // We get the points back with interpolated data arrays at their points.
    return dataSetToArray(probe.GetOutput());
  }

  /**
   * Converts vtkDataSet with vtkDataArrays attached to points into
   * matrix.
   * 
   * @return Output[j] is point j, and Output[j][i] is scalar i (point
   *      coordinates omitted).
   */
  private double[][] dataSetToArray(vtkDataSet mesh) {
    // The long point count is narrowed to int for array sizing.
    final int nPoints = (int)mesh.GetNumberOfPoints();
    final int nArrays = mesh.GetPointData().GetNumberOfArrays();

    // One row per point, one column per array.
    double[][] dsArray = new double[nPoints][nArrays];

    for (int iArray = 0; iArray < nArrays; ++iArray) {
      // There is just one value in each tuple.
      vtkDataArray varray = mesh.GetPointData().GetArray(iArray);
      for (int i = 0; i < nPoints; ++i) {
        // Only the first component of each tuple is read.
        dsArray[i][iArray] = varray.GetTuple1(i);
      }
    }
    return dsArray;
  }
  
  public static void main(String[] args) throws IOException {
    VtkLibLoader.loadReq();
    File plot3dSmv = new File(
        "C:\\Users\\user\\Desktop\\roomfire\\room_fire-multi\\room_fire-multi\\room_fire-multi.smv");
    DataFinderSmvPlot3d plot3d = new DataFinderSmvPlot3d(plot3dSmv);
    plot3d.update();
    
    DataInquisitor inquisitor = new DataInquisitor(plot3d);

    DataFinder.Quantity[] qs = plot3d.getQuantities().clone();
    // the probe gives the arrays sorted by name ("short name (unit)", see DataFinderSmvPlot3d)
    Arrays.sort(qs, Comparator.comparing(q -> String.format("%s (%s)", q.friendlyName, q.unit)));
    List<String> table = new ArrayList<>();
    for (DataFinder.Quantity q: qs)
      table.add(String.format("%s(%s)", q.friendlyName, q.unit));

    System.out.println("t, " + Arrays.toString(table.toArray())
            .replace(']', ' ')
            .replace('[', ' '));
    // Samples every 0.25 s, from 0 up to but not including the last snapshot time.
    for (double t = 0; t < plot3d.getTimes()[plot3d.getTimes().length - 1]; t += 0.25) {
      Point3d p1 = new Point3d(3.2, 3.9, 1.5);
      Point3d p2 = new Point3d(3.2, 3.9, 1.6);
      Point3d p3 = new Point3d(3.2, 3.9, 1.7);
      Point3d p4 = new Point3d(3.2, 3.9, 1.8);
      double[][] interped = inquisitor.probeInterp((float)t, Arrays.asList(p1, p2, p3, p4));
      // Column 0 holds the time, followed by the probed values.
      double[][] toppedInterped = new double[interped.length][interped[0].length + 1];
      for (int ip = 0; ip < toppedInterped.length; ++ip) {
        toppedInterped[ip][0] = t;
        System.arraycopy(interped[ip], 0, toppedInterped[ip], 1, interped[ip].length);
      }
      for (double[] arr: toppedInterped) {
        String line = Arrays.toString(arr)
            .replace(']', ' ')
            .replace('[', ' ');
        System.out.println(line);
      }
    }
  }

  /**
   * Object for which time-space queries are answered.
   */
  private DataFinder d_source;

  /**
   * Last-modified time of d_source at its last update.
   */
  private long d_lastUpdate;

  /**
   * Memoization of previously requested vtk data objects.
   * 
   * Makes return objects as soft references, so that GC may collect
   * when it deems memory getting tight.
   */
  private transient Map<Integer, SoftReference<vtkDataObject>> d_memoGetVtkDataAt = new HashMap<>();

  private static final long serialVersionUID = 1L;
};
