package inferno.sim;

import inferno.data2.Occupant;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Writes the per-occupant summary CSV (_occupants.csv) at the end of a run, in the style of
 * OccDataWriter: a row of quoted column names, a row of quoted units, then one row per occupant.
 */
public class OccDataCumulativeWriter
{
	private OccDataCumulativeWriter()
	{
	}

	public static PrintStream open(Param param) throws FileNotFoundException
	{
		// Opening replaces any former content of the file at this path.
		return Output.openTxtStream(param.out_occ_cumulative);
	}

	public static void writeHeader(PrintStream out)
	{
		out.println("\"id\",\"name\",\"exited\",\"exit time\",\"distance\",\"location\"");
		out.println("\"\",\"\",\"\",\"s\",\"m\",\"\"");
		out.flush();
	}

	/** One row per occupant; the exit time is left empty for occupants that have not exited. */
	public static void writeData(PrintStream out, KB kb, OccStats stats)
	{
		for (Occupant occ : kb.getOccs())
		{
			// Occupants not done get an empty field, so every row keeps six columns.
			String exitTime = occ.isDone() ? String.format(Locale.ENGLISH, "%f", occ.getFinishTime()) : "";
			String location = (occ.curNode == null ? "" : occ.curNode.name);
			// Locale.ENGLISH keeps the decimal point a '.', so a number cannot be split into two
			// CSV columns by a ',' separator. The exited column is 1 or 0.
			out.printf(Locale.ENGLISH, "%d,\"%s\",%d,%s,%f,\"%s\"%n",
					occ.id, occ.name, occ.isDone() ? 1 : 0, exitTime, occ.totalDistanceMeters, location);
		}
		out.flush();
	}

	public static void close(PrintStream out)
	{
		Output.close(out);
	}
}
