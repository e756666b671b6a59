package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A lift. Its car is a room of its own, lying beside the discharge door on the discharge level.
 * The other level doors lead from their floors into the car; occupants wait at them, board when
 * the car has come and its doors are open, and leave the car through the discharge door once the
 * car is back on the discharge level. The car's state is updated by ElevatorControl.
 */
public class Elevator implements Serializable
{
	static final long serialVersionUID = 1L;

	/** the car's room */
	public final ANode car;
	/** the levels, the discharge level first */
	public final List<ElevatorLevel> levels;
	/** vertical speed of the car (m/s) */
	public final double speed;
	/** most occupants in the car */
	public final int capacity;
	/** how long the doors stay open at a stop (s) */
	public final double openTime;

	/** the level the car is at, or travels to */
	public ElevatorLevel at;
	/** whether the car is on its way to {@link #at} */
	public boolean moving = false;
	/** when the car reaches {@link #at}, and when its doors there close */
	public double tArrive = 0, tClose = 0;

	/**
	 * Sets the levels on the door nodes and closes the doors.
	 *
	 * @param doors the level doors, the discharge door first
	 */
	public Elevator(ANode car, List<ANode> doors, double speed, int capacity, double openTime) {
		// Each door is given its level and closed with that level as the estimate of when it opens
		// again.
		this.car = car;
		this.speed = speed;
		this.capacity = capacity;
		this.openTime = openTime;
		List<ElevatorLevel> levels = new ArrayList<>();
		for (ANode door : doors) {
			ElevatorLevel l = new ElevatorLevel(this, door);
			door.setElevatorLevel(l);
			door.setClosed(l);
			levels.add(l);
		}
		this.levels = Collections.unmodifiableList(levels);
		// The car starts at the discharge level, not moving, with both times zero. An empty doors
		// list makes get(0) throw.
		at = levels.get(0);
	}

	/** @return the door through which riders leave the car */
	public ANode getDischargeNode() {
		return levels.get(0).door;
	}

	/** @return the time (s) the car takes from level a to level b */
	public double getTravelTime(ElevatorLevel a, ElevatorLevel b) {
		// Order of a and b does not matter. Example: levels at z 0 and 6 m with speed 2 m/s give 3
		// s.
		return Math.abs(a.z - b.z) / speed;
	}
}
