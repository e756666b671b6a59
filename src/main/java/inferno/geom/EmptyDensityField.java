/*
 * Stateless singleton density field; readResolve swaps deserialized copies for the shared
 * INSTANCE.
 */
package inferno.geom;

/** No density information. */
public final class EmptyDensityField implements IDensityField
{
	static final long serialVersionUID = 1L;

	public static final EmptyDensityField INSTANCE = new EmptyDensityField();

	private EmptyDensityField() { }

	private Object readResolve() {
		return INSTANCE;
	}
}
