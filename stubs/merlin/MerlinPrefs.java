// Stand-in for the outside library merlin: application preference keys.
package merlin;

import thunderheadeng.util.TextProp;

/** Preference keys with their defaults. */
public final class MerlinPrefs {
	private MerlinPrefs() {
	}

	/** Directory holding the licence. */
	public static final TextProp<String> KEY_LICENSEDIR_PROP = new TextProp<String>("license_dir", "");
	/** Licence server address. */
	public static final TextProp<String> KEY_LICENSEDSERVER_PROP = new TextProp<String>("license_server", "");
	/** Annotate the imported model. */
	public static final TextProp<Boolean> KEY_ANNOTATE = new TextProp<Boolean>("annotate", false);
}
