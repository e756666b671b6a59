package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

/** A named box in which occupant density is measured. */
public class Region implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Both fields are fixed once the region is built.
	 */
	public final String name;
	public final AABox area;

	public Region(String name, AABox area) {
		this.name = name;
		this.area = area;
	}
}
