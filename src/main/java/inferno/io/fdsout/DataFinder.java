package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import vtk.vtkDataObject;

/** A time series of spatial fields read from a fire simulation's output. */
public interface DataFinder {
  /** Re-reads the index of the source. */
  void update() throws IOException;

  /** Gets the quantities, in the source's order (VTK's probe gives their arrays sorted by name). */
  Quantity[] getQuantities();

  /** Gets the sorted output times in seconds. */
  Float[] getTimes();

  /** Gets the fields at the time getTimes()[timePos]. */
  vtkDataObject getVtkDataAt(int timePos);

  /** Gets the last-modified time of the source. */
  long getLastModified();

  /** Name and unit of an output quantity, equal by value. */
  public static class Quantity implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The long FDS name, e.g. "CARBON DIOXIDE VOLUME FRACTION". */
    public final String fdsName;
    /** The short name. */
    public final String friendlyName;
    public final String unit;

    public Quantity(String fdsName, String friendlyName, String unit) {
      this.fdsName = fdsName;
      this.friendlyName = friendlyName;
      this.unit = unit;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Quantity))
        return false;
      Quantity q = (Quantity) o;
      // Equal only if all three fields match. The fields of this instance must be non-null, or
      // equals throws.
      return fdsName.equals(q.fdsName) && friendlyName.equals(q.friendlyName) && unit.equals(q.unit);
    }

    @Override
    public int hashCode() {
      // Hashes the same three fields as equals, so lookups by value, as in List.contains and hash
      // maps, agree.
      return Objects.hash(fdsName, friendlyName, unit);
    }
  }
}
