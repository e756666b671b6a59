/*
 * Debug values for each occupant live in its dbgProps map, and every map access locks on the
 * occupant. A stored Supplier is called on each read, outside the lock, so getters return its
 * current value rather than a snapshot. Null values remove their key.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

/** Debugging on: values live in each occupant's dbgProps map. */
public class Props implements IProps
{
	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public Serializable getDbgObj(Occupant occ, String key) {
		Object v;
		synchronized (occ) {
			if (occ.dbgProps == null) return null;
			v = occ.dbgProps.get(key);
		}
		if (v instanceof Supplier) v = ((Supplier<?>)v).get();
		return (Serializable)v;
	}

	@Override
	public Point3d getDbgP3D(Occupant occ, String key) {
		Serializable v = getDbgObj(occ, key);
		return (v instanceof Point3d) ? (Point3d)v : null;
	}

	@Override
	public void setDbg(Occupant occ, String key, Serializable value) {
		put(occ, key, value);
	}

	@Override
	public void setDbgFunc(Occupant occ, String key, Supplier<?> func) {
		put(occ, key, func);
	}

	private static void put(Occupant occ, String key, Object value) {
		synchronized (occ) {
			// With no map, debugging is off for this occupant and the value is dropped silently.
			if (occ.dbgProps == null) return;
			if (value == null) occ.dbgProps.remove(key);
			else occ.dbgProps.put(key, value);
		}
	}
}
