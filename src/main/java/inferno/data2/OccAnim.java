package inferno.data2;

/** Animation state of an occupant for one step. */
public enum OccAnim
{
	/**
	 * Serialized by constant name, so renaming a value breaks saved data.
	 */
	IDLE_STAND, WALK;
}
