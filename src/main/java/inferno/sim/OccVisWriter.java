package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Writes the occupant time history (.pfd): a plain text file, one record a line.
 * <pre>
 * PFD 1
 * occ id radius height rrggbb "name"      (once per occupant, before its first state)
 * frame t n                               (then n state lines)
 * id x y z vx vy vz fx fy fz done         (position, velocity, facing; done 0/1)
 * </pre>
 * The file is opened on first use and reopened (appending) after a snapshot restore.
 */
public class OccVisWriter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final SerializedOutputStream d_stream;
	/**
	 * Not serialized, so it is null after a restore and out() reopens through d_stream.
	 */
	private transient PrintStream d_out;

	/** Ids of the occupants already described by an "occ" line. */
	private final BitSet d_described;

	public OccVisWriter(String path)
	{
		d_stream = new SerializedOutputStream(path);
		// Saved along with the writer, so occupants described before a snapshot are not described
		// again after a restore.
		d_described = new BitSet();
	}

	private PrintStream out() throws FileNotFoundException
	{
		if (d_out == null)
			d_out = Output.openTxtStream(d_stream);
		return d_out;
	}

	public void writeHeader(KB kb) throws FileNotFoundException
	{
		out().println("PFD 1");
		for (OccAgent oa : kb.getAgents())
			describe(oa);
		// d_out was opened by the out() call above.
		d_out.flush();
	}

	private void describe(OccAgent oa)
	{
		// Each occupant gets exactly one "occ" line, which comes before its first state line.
		if (d_described.get(oa.getId()))
			return;
		d_described.set(oa.getId());

		Occupant occ = oa.getOcc();
		d_out.printf(Locale.ENGLISH, "occ %d %.3f %.3f %06x \"%s\"%n",
				oa.getId(), occ.radius, occ.height, occ.visColor, occ.name);
	}

	public void writeFrame(KB kb, double t, List<OccAgent> agents) throws FileNotFoundException
	{
		// Called only to make sure d_out is open, because describe and the lines below use the
		// field directly.
		out();
		for (OccAgent oa : agents)
			describe(oa);

		// n must equal the number of state lines written below.
		d_out.printf(Locale.ENGLISH, "frame %.3f %d%n", t, agents.size());
		for (OccAgent oa : agents)
		{
			Point3d p = oa.getPos();
			Vector3d v = oa.getVel();
			Vector3d f = oa.getDirFacing();
			d_out.printf(Locale.ENGLISH, "%d %.3f %.3f %.3f %.3f %.3f %.3f %.3f %.3f %.3f %d%n",
					oa.getId(), p.x, p.y, p.z, v.x, v.y, v.z, f.x, f.y, f.z, oa.isDone() ? 1 : 0);
		}
		d_out.flush();
	}

	public void close()
	{
		Output.close(d_out);
		// Reset so that the next write opens the stream again.
		d_out = null;
	}
}
