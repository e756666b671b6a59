/*
 * Holds shared static preference properties: one Long created with "sid" and 10000L, and three
 * Boolean ones created with their own strings and true.
 */
package inferno;

import thunderheadeng.util.TextProp;

public class InfernoPrefs
{
	public static final TextProp<Long> SID_OVERRIDE = new TextProp<Long>("sid", 10000L);
	
	public static final TextProp<Boolean> INCLUDE_POUT = new TextProp<Boolean>("pout", true);
	public static final TextProp<Boolean> INCLUDE_TOUT = new TextProp<Boolean>("tout", true);
	public static final TextProp<Boolean> INCLUDE_SNAPSHOT = new TextProp<Boolean>("snapshotout", true);
}
