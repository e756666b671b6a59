package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * Goal instances with a location that can be checked for containment and sought.
 */
public interface ISeekGoalInstance extends IGoalInstance {



    /**
     * Seek goal instances return a seek goal.
     */
    public ISeekGoal getGoal();

    /**Returns true if the item of interest is, at least currently, in the vicinity. */
    public boolean contains(TriPoint pt);

    /**Returns the actual point of interest */
    public TriPoint getSeekPoint(KB kb, OccAgent me);

    /**Returns whether reaching this seek point is urgent. */
    public boolean isUrgent(KB kb, OccAgent me);



}
