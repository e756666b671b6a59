package inferno.data2;

/** Direction in which a one-way door may be crossed, relative to its (r1, r2) rooms. */
public enum DoorDir
{
	/**
	 * Enums serialize by constant name, so renaming one breaks saved data.
	 */
	POSITIVE, NEGATIVE;
}
