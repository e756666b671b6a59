package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;

public interface IGoalInstance {



    /**This goal has finished. Do any finalisation to ensure correct emergent behaviour. */
    public void end(KB kb, OccAgent me);

    public IGoal getGoal();

    /**If the steering behavior isn't invalid, we don't bother asking for a new one*/
    public default boolean needsNewSteeringBehavior(KB kb, OccAgent me) {
        return false;
    }

    /**
     * Returns a role-appropriate steering behavior instance.
     */
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent me); 

    public boolean isReached(KB kb, OccAgent me);

    /**Seek used when not seeking an actual goal (e.g., there isn't one yet).
     */
    public ISeekCalc getIdleSeek(KB kb, OccAgent me);

    /**
     * Returns a note describing the progress towards this goal.
     */
    public IProgressNote getProgress(KB kb, OccAgent me);

    /**Called after a door is crossed.
     * @param dq may be null if no information about the door is available.
     */
    public void doorCrossed(OccAgent me, DoorQueue dq);

    /**
     * Before any stepping or movement takes place, the role may wish to check various status items.
     */
    public default void preMove(OccAgent me, double dt) {

    }

    /** Called after the agent has moved.
     * */
    public default void update(OccAgent me) {

    }

    /**
     * Called if the agent loses track of itself.
     */
    default void processLost() {
    }

}
