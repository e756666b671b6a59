package inferno.data2;

/** Something with an integer id. */
public interface IIdentifiable
{
	/**
	 * Nothing here enforces that ids are unique or non-negative.
	 */
	int getId();
}
