// Stand-in for the outside library thunderheadeng.util: number formatting for display.
package thunderheadeng.util;

import java.util.Locale;

/** Display formatting. */
public final class Global {
	private Global() {
	}

	/** Short text for a number: at most three decimals, trailing zeros dropped. */
	public static String format(double d) {
		String s = String.format(Locale.ROOT, "%.3f", d).replaceAll("\\.?0+$", "");
		return s.equals("-0") ? "0" : s;
	}
}
