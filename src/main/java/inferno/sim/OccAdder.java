package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.ai.IGoal;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class OccAdder {
	private final List<Occupant> d_occs = new ArrayList<>();
	private final Mesh d_mesh;

	public OccAdder( Mesh mesh) {
		d_mesh = mesh;
	}

	public Occupant add(String name, String kind, List<IGoal> goals,
			Point3d location) {
		// The method returns null when the location does not project onto the mesh, and the
		// occupant is then not kept.
		Occupant occ = null;

		// Add to occupants vector if they have valid meshes from the
		// floor

		TriPoint startTri = projectToMeshConsistent( location );

		if (startTri == null || startTri.tri == null) {
			System.err.println(String
					.format("Invalid occupant, \"%s\", being added to simulation at location %s.",
							name, location.toString()));
		} else {
			// The id equals the occupant's index in d_occs, and stays unique only while occupants
			// are never removed.
			occ = new Occupant(d_occs.size(), name, kind, goals,
					startTri.tri, startTri.p );

			d_occs.add(occ);
		}

		return occ;
	}

	/**
	 * Projects point onto mesh. Then projects projected point back onto mesh. Thus
	 * the returned point is consistent, as it was determined from the mesh.
	 * 
	 * @param p3d - a point in 3D space.
	 * @return a tri point object. p3d contains foot location if in mesh, null
	 *         otherwise.
	 */
	private TriPoint projectToMeshConsistent(Point3d p3d) {
		TriPoint tp = d_mesh.projectToMesh(p3d);

		// A second projection makes the stored point agree with the mesh's own projection of it.
		if (tp == null || tp.tri == null)
			return null;
		else if (tp.p.equals(p3d))
			return tp;
		else
			return d_mesh.projectToMesh(tp.p);
	}

	public void finish(KB kb) {
		// Occupants are handed to the KB in the order they were added.
		for (Occupant occ : d_occs)
			kb.addOcc(occ);
	}

}
