// Stand-in for the outside library thunderheadeng.io: file name helpers.
package thunderheadeng.io;

/** File name helpers. */
public final class FilenameManager {
	private FilenameManager() {
	}

	/** {base, extension without the dot}; the extension is "" when there is none. */
	public static String[] splitFilename(String name) {
		int i = name.lastIndexOf('.');
		if (i <= Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')))
			return new String[] { name, "" };
		return new String[] { name.substring(0, i), name.substring(i + 1) };
	}
}
