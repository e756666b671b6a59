// Stand-in for the outside library merlin: the licence manager. No licence is available, so it
// always refuses.
package merlin;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TextProp;

/** The licence manager. It never finds a licence and never authorises. */
public class PathfinderLM {
	public PathfinderLM() {
	}

	/** Always false: no licence can be started. */
	public boolean startFromPrefs(TeciProps prefs, TextProp<String> dirKey, TextProp<String> serverKey) {
		return false;
	}

	public String getDescription() {
		return "No licence was found.";
	}

	/** Always false. */
	public boolean isAuthorized() {
		return false;
	}

	public void closeLM() {
	}
}
