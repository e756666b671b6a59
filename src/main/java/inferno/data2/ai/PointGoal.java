/*
 * Describes the goal of reaching a point from an ITpSource within a radius. The object is its own
 * goal instance, because begin and getGoal return this. Active steering picks a planner by a flag,
 * and idle seeking uses a Seek that knows the radius. isReached joins the radius test with a clear
 * straight path to the point.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Arrays;

import thunderheadeng.util.theUtil;

public class PointGoal implements ISeekGoal,ISeekGoalInstance,Serializable {
	static final long serialVersionUID = 1L;
	public final ITpSource ptSrc;
	public final double radius;
	private boolean useShortestPlanner = false;
	public PointGoal(ITpSource ptSrc,double radius) {
		this.ptSrc = ptSrc;
		this.radius = radius;
	}
	/**
	 * A fixed point is wrapped in a constant source, so it is read the same way as a moving one.
	 */
	public PointGoal(TriPoint pt,double radius) {
		this(new ITpSource.ConstTpSource(pt),radius);
	}
	public PointGoal(ITpSource ptSrc,double radius,boolean useShortestPlanner) {
		this(ptSrc,radius);
		this.useShortestPlanner = useShortestPlanner;
	}
	@Override
	public int hashCode() {
		// Hashes the point the source gives now plus the radius, as equals does; the planner flag
		// is left out of both.
		return 1714717917+ptSrc.getTriPoint().hashCode()+theUtil.hashCode(radius);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==this) return true;
		if(!(obj instanceof PointGoal)) return false;
		PointGoal o = (PointGoal)obj;
		return 
				ptSrc.getTriPoint().equals(o.ptSrc.getTriPoint())
				&& radius==o.radius;
	}
	@Override
	public ISeekGoal getGoal() {
		return this;
	}
	@Override
	public boolean isUrgent(KB kb,OccAgent ag) {
		return false;
	}
	@Override
	public TriPoint getSeekPoint(KB kb,OccAgent ag) {
		return ptSrc.getTriPoint(); 
	}

	@Override
	public ISteeringBehavior generateSteeringBehavior(KB simulation,OccAgent ag) {
		IPathPlanner planner;
		// The flag chooses Shortest toward the source, or LocallyQuickest with a queue-size time
		// estimate toward the same source.
		if (useShortestPlanner) {
		      PathGen.PointGoal target = new PathGen.PointGoal(ptSrc);
		      planner = new Shortest(target);
	    } else {
	      planner = new LocallyQuickest(ag, new LocalTimeEstimate.QueueSizes(), new PointTarget(ptSrc));
	    }
		if (simulation.getParams().reactive_steering) {
	      // Reactive steering runs the planner through a Seek with a NaN radius inside mesh
	      // navigation.
	      return new NavigateMesh(new Seek(simulation, ag, planner, Double.NaN));
	    } 
		  
	    return new MoveToGoal(simulation, ag, planner);
	}
	@Override
	public void end(KB kb,OccAgent ag) {
		// nothing to do here
	}
	@Override
	public boolean isReached(KB kb,OccAgent ag) {
		// Being within the radius is not enough: the straight line from the agent to the point
		// must also be unobstructed on the mesh.
		return contains(ag.getLoc()) && !kb.getMesh().isPathObstructed(ag.getLoc(), ptSrc.getTriPoint(), 0.0, EdgeFilters.acceptAll());
	}
	@Override
	public void doorCrossed(OccAgent ag,DoorQueue door) {
		// nothing to do here
	}
	@Override
	public boolean contains(TriPoint pt) {
		// Comparing squared lengths avoids a square root, and the edge counts as inside: a radius
		// of 0.5 at a distance of 0.5 gives 0.25 <= 0.25.
		return pt.p.distanceSquared(ptSrc.getTriPoint().p)<=radius*radius;
	}
	@Override
	public ISeekCalc getIdleSeek(KB kb, OccAgent ag) {
		PathGen.PointGoal goal = new PathGen.PointGoal(getSeekPoint(kb,ag));
		Shortest planner = new Shortest(Arrays.asList(goal)); 
		return new Seek(kb,ag,planner,radius);
	}
	@Override
    public IProgressNote getProgress(KB simulation,OccAgent ag) {
	    return GoalUtil.getSeekProgress(simulation, ag);
	}
	@Override
	public ISeekGoalInstance begin(KB kb,OccAgent ag) {
		return this;
	}
}
