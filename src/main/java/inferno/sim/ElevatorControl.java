package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The elevator scheduler: knows the elevators of the model, found through the
 * elevator levels of its nodes. Level nodes are plain rooms to the occupants;
 * the model holds no car timing, so there is nothing to schedule per step.
 */
public class ElevatorControl implements Serializable
{
	static final long serialVersionUID = 1L;

	private final List<Elevator> d_elevators = new ArrayList<>();

	public ElevatorControl() {
	}

	public void init(KB kb) {
		d_elevators.clear();
		for (ANode n : kb.getNodes()) {
			if (n.getElevatorLevel() != null && !d_elevators.contains(n.getElevatorLevel().elevator))
				d_elevators.add(n.getElevatorLevel().elevator);
		}
	}

	public void update(KB kb) {
	}

	public List<Elevator> getElevators() {
		return d_elevators;
	}
}
