// Stand-in for the outside library merlin: the translation hook.
package merlin;

/** Translation of user-visible text; this build has only the original language. */
public final class Intl {
	private Intl() {
	}

	/** The text unchanged. */
	public static String intl(String s) {
		return s;
	}
}
