package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the door usage CSV (_doors.csv): the cumulative number of occupants that used each door
 * over time, in the layout of RoomUsageWriter.
 */
public class DoorUsageWriter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String QUANTITY = "Usage";

	private final List<ANode> d_doors;
	private final int[] d_widths;

	public DoorUsageWriter(KB kb)
	{
		// The door list is copied once, so the column order and widths stay those of the header.
		d_doors = new ArrayList<>(kb.getDoorNodes());
		d_widths = RoomUsageWriter.widths(d_doors, QUANTITY);
	}

	public void writeHeader(PrintStream out)
	{
		RoomUsageWriter.writeHeader(out, d_doors, d_widths, QUANTITY);
	}

	public void writeFrame(PrintStream out, double t)
	{
		// Each frame writes the door's running total from getTotalUsage, not the usage since the
		// previous frame.
		RoomUsageWriter.writeFrame(out, t, d_doors, d_widths, ANode::getTotalUsage);
	}
}
