package inferno.data2;

import inferno.sim.KB;

/**
 * One level served by an elevator: the door into its car on that level, set on the door node. While
 * the door is closed it is also the estimate of when the car is next open there.
 */
public class ElevatorLevel implements ITimeEstimate
{
	static final long serialVersionUID = 1L;

	public final Elevator elevator;
	public final ANode door;
	/** floor height at the door (m) */
	public final double z;

	public ElevatorLevel(Elevator elevator, ANode door) {
		this.elevator = elevator;
		this.door = door;
		double z = 0;
		for (WingedEdge we : door.getDoorEdges())
			z += (we.p1().z + we.p2().z) / 2;
		// Mean height of the door edges' midpoints; a door without edges gives NaN.
		this.z = z / door.getDoorEdges().size();
	}

	/** The car's stop here, or its travel here after its current stop. */
	@Override
	public double getTime(KB kb) {
		Elevator e = elevator;
		// Car here: it is open now, or once it arrives.
		if (e.at == this) return Math.max(kb.getCurrentSimTime(), e.tArrive);
		// Elsewhere: the car leaves after its current stop (arrival plus openTime while moving,
		// else tClose), then travels. Example: now 10 s, car stopped with tClose 15 s, 6 m away at
		// 2 m/s gives 18 s.
		return Math.max(kb.getCurrentSimTime(), e.moving ? e.tArrive + e.openTime : e.tClose) + e.getTravelTime(e.at, this);
	}
}
