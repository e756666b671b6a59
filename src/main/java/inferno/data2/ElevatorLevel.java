package inferno.data2;

import java.io.Serializable;

/** One level served by an elevator; set on the node that represents it. */
public class ElevatorLevel implements Serializable
{
	static final long serialVersionUID = 1L;

	public final Elevator elevator;

	public ElevatorLevel(Elevator elevator) {
		this.elevator = elevator;
	}
}
