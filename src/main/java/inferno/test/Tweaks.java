package inferno.test;

import inferno.sim.KB;

/** Holder for the hook that adjusts a KB after it is loaded. */
public class Tweaks {
	/** Applied to the freshly loaded KB, before any results files are written. */
	public interface ITweak {
		void tweak(KB kb);
	}
}
