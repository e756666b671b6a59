package inferno.io.fdsout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Gives the simulation access to fire output data through its sensors. */
public class KbLink implements Serializable {
  private static final long serialVersionUID = 1L;

  private final DataInquisitor d_data;
  private final List<SensorInfo> d_sensors = new ArrayList<>();

  public KbLink(DataInquisitor data) {
    d_data = data;
  }

  public void addSensor(SensorInfo sensor) {
    d_sensors.add(sensor);
  }

  public List<SensorInfo> getSensors() {
    // The live list, not a copy.
    return d_sensors;
  }

  /**
   * Gets the column of the quantity in query results, or -1 if the data lacks it. VTK's probe
   * gives the arrays (named "short name (unit)", see DataFinderSmvPlot3d) sorted by name.
   */
  public int getQuanityIndex(DataFinder.Quantity quantity) {
    // A quantity the data lacks returns -1 before any names are built.
    if (!Arrays.asList(d_data.getQuantities()).contains(quantity))
      return -1;
    TreeSet<String> names = new TreeSet<>();
    for (DataFinder.Quantity q : d_data.getQuantities())
      names.add(arrayName(q));
    // The count of names sorting strictly before this one is its column in the name-sorted probe
    // result. With "CO (ppm)", "Temp (C)" and "Vis (m)", "Temp (C)" gets 1. Quantities with the
    // same short name and unit share one name and one column.
    return names.headSet(arrayName(quantity)).size();
  }

  private static String arrayName(DataFinder.Quantity q) {
    return String.format("%s (%s)", q.friendlyName, q.unit);
  }

  /**
   * Gets the values at time t.
   * @return [location][quantity index]; empty when there are no locations
   */
  public double[][] query(double t, List<Vector3d> locations) {
    // With no locations, it returns before the native libraries are loaded.
    if (locations.isEmpty())
      return new double[0][];
    // The native libraries must be loaded before probing.
    VtkLibLoader.loadReq();
    List<Point3d> points = new ArrayList<>(locations.size());
    for (Vector3d v : locations)
      points.add(new Point3d(v));
    // The time is narrowed to float for the probe.
    return d_data.probeInterp((float) t, points);
  }

  /** Gets the last data time in seconds. */
  public double getEndTime() {
    // Element 1 of the time range is its end.
    return d_data.getTimeRange()[1];
  }

  /** A quantity tracked for occupants, with its output label. */
  public static class SensorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public final DataFinder.Quantity quantity;
    public final String label;

    public SensorInfo(DataFinder.Quantity quantity, String label) {
      this.quantity = quantity;
      this.label = label;
    }
  }
}
