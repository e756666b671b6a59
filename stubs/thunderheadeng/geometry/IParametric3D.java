// Stand-in for the outside library thunderheadeng.geometry: a parametric 3-D curve.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Curve over t in [0,1]. */
public interface IParametric3D extends Serializable {
	/** New point at t. */
	Point3d get(double t);

	/** New, unnormalised derivative dP/dt at t. */
	Vector3d getTangent(double t);

	double length();
}
