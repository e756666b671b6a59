// Stand-in for the outside library thunderheadeng.util: the application preferences store.
package thunderheadeng.util;

import java.io.Serializable;

/** Application preferences; this code reads none of them. */
public class TeciProps implements Serializable {
	private static final long serialVersionUID = 1L;

	public TeciProps() {
	}
}
