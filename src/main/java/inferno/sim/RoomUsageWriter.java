package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

/**
 * Writes the room usage CSV (_rooms.csv): the number of occupants in each room (non-door node)
 * over time. Same layout as DensityWriter: fixed-width right-justified cells, each followed by
 * ", "; three header rows (names, quantities, units).
 */
public class RoomUsageWriter implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final int MIN_LEN_HEADER = 8;
	private static final String QUANTITY = "Occupants";

	private final List<ANode> d_rooms;

	/** Column widths: time first, then one per room. */
	private final int[] d_widths;

	public RoomUsageWriter(KB kb)
	{
		d_rooms = new ArrayList<>();
		for (ANode n : kb.getNodes())
		{
			// Rooms are all non-door nodes in getNodes order. The column order is fixed here for
			// the life of the writer.
			if (!kb.getDoorNodes().contains(n))
				d_rooms.add(n);
		}
		// Widths are computed once, so the header rows and the frames line up.
		d_widths = widths(d_rooms, QUANTITY);
	}

	public void writeHeader(PrintStream out)
	{
		writeHeader(out, d_rooms, d_widths, QUANTITY);
	}

	public void writeFrame(PrintStream out, double t)
	{
		writeFrame(out, t, d_rooms, d_widths, ANode::getNumOccupants);
	}

	/** Widths of the time column and one column per node: the quoted labels, at least 8. */
	static int[] widths(List<ANode> nodes, String quantity)
	{
		int[] w = new int[nodes.size() + 1];
		// Fits the quoted "Time" (6 characters) and times up to 99999.99. A longer value widens
		// its cell.
		w[0] = MIN_LEN_HEADER;
		for (int i = 0; i < nodes.size(); i++)
			w[i + 1] = Math.max(MIN_LEN_HEADER, Math.max(nodes.get(i).name.length(), quantity.length()) + 2);
		return w;
	}

	static void writeHeader(PrintStream out, List<ANode> nodes, int[] widths, String quantity)
	{
		cell(out, widths[0], "Time");
		for (int i = 0; i < nodes.size(); i++)
			cell(out, widths[i + 1], nodes.get(i).name);
		out.println();

		cell(out, widths[0], "Time");
		for (int i = 0; i < nodes.size(); i++)
			cell(out, widths[i + 1], quantity);
		out.println();

		cell(out, widths[0], "s");
		for (int i = 0; i < nodes.size(); i++)
			cell(out, widths[i + 1], "pers");
		out.println();
		out.flush();
	}

	private static void cell(PrintStream out, int width, String label)
	{
		// The quotes are added before padding, so the width counts them. Labels are
		// right-justified.
		out.printf(Locale.ENGLISH, "%" + width + "s, ", '"' + label + '"');
	}

	static void writeFrame(PrintStream out, double t, List<ANode> nodes, int[] widths,
			ToIntFunction<ANode> value)
	{
		// Locale.ENGLISH keeps a '.' decimal point, which cannot be confused with the ", "
		// separators.
		out.printf(Locale.ENGLISH, "%" + widths[0] + ".2f, ", t);
		for (int i = 0; i < nodes.size(); i++)
			out.printf(Locale.ENGLISH, "%" + widths[i + 1] + "d, ", value.applyAsInt(nodes.get(i)));
		// Like the header rows, each row ends with a trailing ", " before the newline.
		out.println();
		out.flush();
	}
}
