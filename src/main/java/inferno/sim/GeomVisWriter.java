package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Obscuration;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Writes the geometry time history (.pfg): a plain text file, one record a line.
 * <pre>
 * PFG 1
 * door index "name"                (header: every door, index in KB.getDoorNodes())
 * anim id "name"                   (header: every animated node)
 * frame t                          (then:)
 * closed index...                  (the doors closed at t)
 * anim id ox oy oz qx qy qz qw     (each animated node: offset, rotation)
 * obscurations id...               (active obscurations)
 * appearance id...                 (active appearance mods)
 * </pre>
 * The file is opened on first use and reopened (appending) after a snapshot restore.
 */
public class GeomVisWriter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final SerializedOutputStream d_stream;
	private transient PrintStream d_out;

	public GeomVisWriter(String path)
	{
		d_stream = new SerializedOutputStream(path);
	}

	private PrintStream out() throws FileNotFoundException
	{
		// d_out is transient, so after a snapshot restore it is null and is reopened here.
		if (d_out == null)
			d_out = Output.openTxtStream(d_stream);
		return d_out;
	}

	public void writeHeader(KB kb) throws FileNotFoundException
	{
		// out() must open the stream first, because the later lines use d_out directly.
		out().println("PFG 1");

		List<ANode> doors = kb.getDoorNodes();
		// The door index is the position in kb.getDoorNodes(). The closed lines of every frame use
		// the same indices, so that list must keep its order.
		for (int i = 0; i < doors.size(); i++)
			d_out.printf("door %d \"%s\"%n", i, doors.get(i).name);

		for (ANode n : kb.getAnimNodes().values())
			d_out.printf("anim %d \"%s\"%n", n.getAnimationId(), n.name);

		d_out.flush();
	}

	public void writeFrame(KB kb, double t) throws FileNotFoundException
	{
		// Locale.ENGLISH keeps '.' as the decimal separator in whatever default locale is set.
		out().printf(Locale.ENGLISH, "frame %.3f%n", t);

		d_out.print("closed");
		List<ANode> doors = kb.getDoorNodes();
		for (int i = 0; i < doors.size(); i++)
		{
			if (doors.get(i).isClosed())
				d_out.print(" " + i);
		}
		d_out.println();

		for (ANode n : kb.getAnimNodes().values())
		{
			Vector3d o = n.getAnimOffset();
			Quat4d q = n.getAnimRot();
			d_out.printf(Locale.ENGLISH, "anim %d %.4f %.4f %.4f %.6f %.6f %.6f %.6f%n",
					n.getAnimationId(), o.x, o.y, o.z, q.x, q.y, q.z, q.w);
		}

		d_out.print("obscurations");
		for (Obscuration o : kb.getObscurations())
			d_out.print(" " + o.id);
		d_out.println();

		d_out.print("appearance");
		for (AppearanceMod a : kb.getAppearanceMods())
			d_out.print(" " + a.id);
		d_out.println();

		d_out.flush();
	}

	public void close()
	{
		Output.close(d_out);
		// Set to null so the next write opens the stream again.
		d_out = null;
	}
}
