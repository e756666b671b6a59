// Stand-in for the outside library merlin.actions: turns an imported model into engine input.
package merlin.actions;

import java.io.File;
import java.util.List;

import inferno.sim.KB;
import inferno.sim.Param;
import merlin.data.MerlinData;

/** Builds the engine's Param and KB from a MerlinData. */
public final class InfernoUtil {
	private InfernoUtil() {
	}

	/** The built knowledge base. */
	public static class KBInfo {
		public final KB kb;

		KBInfo(KB kb) {
			this.kb = kb;
		}
	}

	/** The file name without its extension. */
	public static String rootFn(String fn) {
		int i = fn.lastIndexOf('.');
		return i > Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) ? fn.substring(0, i) : fn;
	}

	/**
	 * The model's Param, with the output files placed in targetDir under rootFn. The first and
	 * last arguments have no use for text models.
	 */
	public static Param mkInfernoParam(Object owner, MerlinData md, File targetDir, String rootFn, boolean flag)
			throws Exception {
		Param p = md.getParser().getParam();
		String base = new File(targetDir, rootFn).getPath();
		p.out_occ_time_history = base + ".pfd";
		p.out_geom_time_history = base + ".pfg";
		p.out_room_usage = base + "_rooms.csv";
		p.out_door_usage = base + "_doors.csv";
		p.out_summary = base + "_summary.txt";
		p.out_performance = base + "_performance.txt";
		p.out_snapshot_base = base;
		p.out_occ_cumulative = base + "_occupants.csv";
		p.out_occ_individual = base + "_occupant_{id}.csv";
		p.out_results = base + ".pfr";
		return p;
	}

	/**
	 * The model's KB, not yet initialised (the caller runs kb.init()); its Param is the one
	 * mkInfernoParam returned. Text models carry no annotations.
	 */
	public static KBInfo mkInfernoKB(MerlinData md, Param param, Boolean annotate, List<?> errFilters) throws Exception {
		return new KBInfo(md.getParser().getKB(false));
	}
}
