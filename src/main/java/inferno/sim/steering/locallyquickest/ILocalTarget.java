package inferno.sim.steering.locallyquickest;

import java.io.Serializable;

/**
 * A target inside the agent's current node that leads toward the global target: a door to leave
 * through, or the global target point itself. Compared by value.
 */
public interface ILocalTarget extends Serializable {
}
