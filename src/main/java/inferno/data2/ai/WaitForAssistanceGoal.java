package inferno.data2.ai;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

/**
 * Wait for an assistant to appear. This will stop the agent wherever it is
 * and never go anywhere.
 */
public class WaitForAssistanceGoal extends AIdleGoalInstance implements IIdleGoal,Serializable {
	/**
	 * Steering that holds the agent still: a zero vector and a zero-length seek curve at its own
	 * position.
	 */
	private class WaitSteeringBehavior implements ISteeringBehavior,Serializable {
		@Override
		public Steer steer(KB kb,OccAgent ag,SeekCurve curve,Predicate<OccAgent> filter) {
			// always do nothing
			return new Steer("meta",new Vector3d(),0.0,ag.getOcc().priority,0.0,Filters.acceptAll(),new OccAgent[0]);
		}
		@Override
		public PathFollow getPathFollow(OccAgent ag)  {
			return null;
		}
	    @Override
	    public SeekCurve generateSeekCurve(KB kb,OccAgent ag) throws LostException {
	    	// seek curve is just a point at this place
	    	// never goes anywhere
	        return Util.generateSeekCurve(kb,ag,  new LineSeg3D(ag.getPos(), ag.getPos()), EdgeFilters.rejectAllDoors());
	    }

	    public void doorCrossed(double time,OccAgent ag,DoorQueue queue) {
	      // Do nothing here
	    }
	  }
	@Override
	public IIdleGoalInstance begin(KB kb,OccAgent ag) {
		return this;
	}
	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb,OccAgent ag) {
		return new WaitSteeringBehavior();
	}
	@Override
	public IIdleGoal getGoal() {
		return this;
	}
	/**
	 * Only a vehicle can finish this goal, once it is fully occupied; any other agent waits
	 * forever.
	 */
	@Override
	public boolean isReached(KB kb,OccAgent ag) {
		if(!(ag instanceof VehicleAgent))
			return false;
		return ((VehicleAgent)ag).isFullyOccupied();
	}
	@Override
	public void doorCrossed(OccAgent ag,DoorQueue door) {
		// do nothing
	}

}
