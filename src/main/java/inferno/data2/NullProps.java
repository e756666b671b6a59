/*
 * Implements IProps with no storage: isNull reports true, both getters return null and both
 * setters drop what they receive.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

/** Debugging off: stores nothing. */
public class NullProps implements IProps
{
	@Override public boolean isNull() { return true; }
	@Override public Serializable getDbgObj(Occupant occ, String key) { return null; }
	@Override public Point3d getDbgP3D(Occupant occ, String key) { return null; }
	/**
	 * A later getDbgObj on the same key still returns null.
	 */
	@Override public void setDbg(Occupant occ, String key, Serializable value) { }
	@Override public void setDbgFunc(Occupant occ, String key, Supplier<?> func) { }
}
