package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

/** Per-occupant debug values, kept only while debugging is on. */
public interface IProps
{
	/** @return true when this instance stores nothing */
	boolean isNull();

	/** @return the value stored under key, evaluating a stored supplier; null if none */
	Serializable getDbgObj(Occupant occ, String key);

	/**
	 * Like getDbgObj, but for a stored point; null when the key holds nothing.
	 */
	Point3d getDbgP3D(Occupant occ, String key);

	/** Stores value under key; null removes it. */
	void setDbg(Occupant occ, String key, Serializable value);

	/** Stores a value that is computed only when asked for. */
	void setDbgFunc(Occupant occ, String key, Supplier<?> func);
}
