package inferno.data2;

import java.io.Serializable;

/** A change in the appearance of the model, identified by a unique id. */
public class AppearanceMod implements Serializable
{
	/**
	 * Serialization version; data saved under another value no longer loads.
	 */
	static final long serialVersionUID = 1L;

	public final int id;

	public AppearanceMod(int id) {
		this.id = id;
	}
}
