/*
 * Describes the goal of being inside any room of a collection of nodes, and the object is its own
 * goal instance. getPathPlanner builds a LocallyQuickest planner toward those rooms, and both
 * active steering and the idle wander reuse it. isReached and contains only test room membership.
 * The collection is kept by reference and getRooms hands it out without a copy.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class RoomGoal implements ISeekGoal,ISeekGoalInstance,Serializable {
	private static final long serialVersionUID = 3650842319151241671L;
	private final Collection<ANode> d_rooms;
	public RoomGoal(Collection<ANode> rooms) {
		d_rooms = rooms;
	}
	public int hashCode() {
		return -1883596+GoalUtil.setHashCode(d_rooms); 
	}
	@Override
	public boolean equals(Object obj) {
		if(obj==this) return true;
		if(!(obj instanceof RoomGoal)) return false;
		RoomGoal o = (RoomGoal)obj;
		return GoalUtil.setsEqual(d_rooms,o.d_rooms);
	}
	@Override
	public ISeekGoal getGoal() {
		return this;
	}
	@Override
	public boolean isUrgent(KB kb,OccAgent ag) {
		for(ANode r:d_rooms) {
			// Any room with an elevator level marks the goal as urgent.
			if(r.getElevatorLevel()!=null)
				return true;
		}
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb,OccAgent ag) {
		return this;
	}
	public Collection<ANode> getRooms() {
		return d_rooms;
	}
	@Override
	public TriPoint getSeekPoint(KB kb,OccAgent ag) {
		ANode r;
		// Prefers the room the agent is in, and otherwise takes the first room by iteration, so an
		// empty collection makes next() throw NoSuchElementException.
		if(d_rooms.contains(ag.getOcc().curNode))
			r = ag.getOcc().curNode;
		else r = d_rooms.iterator().next();
		if(r==null) return null;
		List<Tri> mesh = r.getMesh();
		if(mesh.isEmpty()) return null;
		// The seek point is the centre of the room's first mesh triangle, not a point near the
		// agent; null comes back when the room or its mesh is missing.
		Tri t = mesh.get(0);
		return new TriPoint(t,t.center);
	}
	public IPathPlanner getPathPlanner(KB kb,OccAgent ag) {
		RoomTarget t = new RoomTarget(d_rooms);
		return new LocallyQuickest(ag, new LocalTimeEstimate.QueueSizes(), t);
	}
	@Override
	public ISteeringBehavior generateSteeringBehavior(KB simulation,OccAgent ag) {
		IPathPlanner planner = getPathPlanner(simulation,ag);
		if (simulation.getParams().reactive_steering) {
		      return new NavigateMesh(new Seek(simulation, ag, planner, Double.NaN));
		 }
		 return new MoveToGoal(simulation, ag, planner);
	}
	@Override
	public void end(KB kb,OccAgent ag) {
		// do nothing
	}
	@Override
	public boolean isReached(KB kb,OccAgent ag) {
		// Membership alone counts here, with no line-of-sight check as in PointGoal.
		return d_rooms.contains(ag.getOcc().curNode);
	}
	@Override
	public void doorCrossed(OccAgent ag,DoorQueue door) {
		// do nothing
	}
	@Override
	public ISeekCalc getIdleSeek(KB kb, OccAgent ag) {
		// The agent wanders inside the goal rooms, and WanderRoomSafe also gets a planner toward
		// them.
		WanderRoom  wander = new WanderRoom(kb,ag,getRooms());
		IPathPlanner planner = getPathPlanner(kb,ag);
		return new WanderRoomSafe(wander,getRooms(),planner);
	}
	@Override
	public boolean contains(TriPoint pt) {
		return d_rooms.contains(pt.tri.node);
	}
	@Override
    public IProgressNote getProgress(KB simulation,OccAgent ag) {
	    return GoalUtil.getSeekProgress(simulation, ag);
	}
}
