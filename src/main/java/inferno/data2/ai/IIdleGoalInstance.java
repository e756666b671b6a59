package inferno.data2.ai;

/**
 * A goal with no particular location, which we are not actively seeking. 
 */
public interface IIdleGoalInstance extends IGoalInstance {

    /**
     * Idle goal instances return an idle goal.
     */
    public IIdleGoal getGoal();


}
