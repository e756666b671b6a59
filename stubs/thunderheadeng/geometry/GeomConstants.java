// Stand-in for the outside library thunderheadeng.geometry: shared constants.
package thunderheadeng.geometry;

import javax.vecmath.Vector3d;

/** Shared geometry constants. */
public final class GeomConstants {
	private GeomConstants() {
	}

	/** Shared zero vector; never modify it. */
	public static final Vector3d VEC3D_ZERO = new Vector3d();
}
