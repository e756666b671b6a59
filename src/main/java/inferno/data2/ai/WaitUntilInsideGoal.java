/*
 * An idle goal, and its own instance, that ends once the agent's current node is one of the given
 * rooms. Until then the agent wanders toward those rooms.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;

import java.io.Serializable;
import java.util.Collection;

/** 
 * "Goal" for an agent to wait until they are inside any of the goal rooms.
 */
public class WaitUntilInsideGoal extends AIdleGoalInstance implements IIdleGoal,Serializable {
	static final long serialVersionUID = 1L;
	private final Collection<ANode> d_goals;
	public WaitUntilInsideGoal(Collection<ANode> rooms) {
		d_goals = rooms;
	}
	@Override
	public int hashCode() {
		return 2245153 + GoalUtil.setHashCode(d_goals); 
	}
	@Override
	public boolean equals(Object obj) {
		// Equality and the hash both go through GoalUtil's set helpers on the room collection.
		return (obj==this) || (obj instanceof WaitUntilInsideGoal && GoalUtil.setsEqual(d_goals,((WaitUntilInsideGoal)obj).d_goals));
	}
	@Override
	public IIdleGoal getGoal() {
		return this;
	}
	@Override
	public ISeekCalc getIdleSeek(KB kb, OccAgent ag) {
		// A throwaway RoomGoal over the same rooms supplies the wander area and its
		// LocallyQuickest planner, so idle movement matches RoomGoal's.
		RoomGoal roomGoal = new RoomGoal(getGoals());
		WanderRoom wander = new WanderRoom(kb, ag, roomGoal.getRooms());
		IPathPlanner planner = roomGoal.getPathPlanner(kb, ag);
		return new WanderRoomSafe(wander, roomGoal.getRooms(), planner);
	}
	public Collection<ANode> getGoals() {
		return d_goals;
	}
	@Override
	public IIdleGoalInstance begin(KB kb,OccAgent ag) {
		return this;
	}
	@Override
	public boolean isReached(KB kb,OccAgent ag) {
		for(ANode n:d_goals) {
			// Compares nodes by identity, where RoomGoal uses the collection's contains; an empty
			// collection never ends the wait.
			if(ag.getOcc().curNode==n)
				return true;
		}
		return false;
	}
	@Override
	public void doorCrossed(OccAgent ag,DoorQueue door) {
		// do nothing
	}
}
