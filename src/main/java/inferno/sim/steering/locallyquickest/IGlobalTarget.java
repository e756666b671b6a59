package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.path.Estimate;

import java.io.Serializable;

/**
 * The final target of a {@link LocallyQuickest} planner.
 */
public interface IGlobalTarget extends Serializable {
	/** The global estimates toward this target, through stair nodes only if <code>stairs</code>. */
	Estimate.Table getTable(KB kb, boolean stairs);

	/** True if being in <code>node</code> means the target is reached. */
	boolean contains(ANode node);

	/** The target point if it lies in <code>node</code>, else null. */
	TriPoint getPointIn(ANode node);
}
