package inferno.data2;

import java.io.Serializable;

/** Description of a named view camera. */
public class Camera implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * The camera is identified by this name alone; nothing else is stored.
	 */
	public final String name;

	public Camera(String name) {
		this.name = name;
	}
}
