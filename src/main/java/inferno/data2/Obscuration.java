package inferno.data2;

import java.io.Serializable;

/** A visual obscuration (e.g. smoke) in the model, identified by a unique id. */
public class Obscuration implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * The only state; the object is identified by this id.
	 */
	public final int id;

	public Obscuration(int id) {
		this.id = id;
	}
}
