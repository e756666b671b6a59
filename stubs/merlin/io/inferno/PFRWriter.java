// Stand-in for the outside library merlin.io.inferno: writes the results index for a run.
package merlin.io.inferno;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import inferno.sim.Param;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;

/** Writes targetDir/rootFn.pfr: a text index naming the output files the run writes. */
public final class PFRWriter {
	private PFRWriter() {
	}

	public static void createResultsFiles(MerlinData md, File targetDir, String rootFn, InfernoUtil.KBInfo info,
			Param param) throws IOException {
		// ParsePth has made its folder; a null targetDir is the working folder
		File f = new File(targetDir, rootFn + ".pfr");
		try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
			w.println("occupant_history " + param.out_occ_time_history);
			w.println("geometry_history " + param.out_geom_time_history);
			w.println("rooms " + param.out_room_usage);
			w.println("doors " + param.out_door_usage);
			w.println("summary " + param.out_summary);
			w.println("occupants " + param.out_occ_cumulative);
		}
	}
}
