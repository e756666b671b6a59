/*
 * Makes an occupant that is attached to a vehicle agent move with it. Each step the instance
 * computes the velocity that would carry the occupant to its attached position within that step.
 * It passes that velocity, with the vehicle's facing, to a steering object whose steer returns
 * exactly those values. begin creates an instance and a steering object tied to the vehicle. The
 * instance returns the same steering object each time but asks for it to be requested again every
 * step. The instance ends when the vehicle wants to detach or no longer holds this occupant,
 * clearing the passive flag and detaching it.
 */
package inferno.data2.ai;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/** Used by an agent that is attached to another. Adjusts steering behavior so it matches the active agent
 */
public class PassiveModeGoal implements IIdleGoal, Serializable {


	public class PassiveModeGoalInstance extends AIdleGoalInstance{
		private final PassiveModeGoal goal;
		/**
		 * preMove writes velocity and orientation into this shared object and steer reads them;
		 * both stay null until the first preMove.
		 */
		private PassiveModeSteering passiveModeSteering;
		public PassiveModeGoalInstance(PassiveModeGoal goal, PassiveModeSteering passiveModeSteering) {
			this.goal=goal;
			this.passiveModeSteering = passiveModeSteering;
		
		}
		
			@Override
			public IIdleGoal getGoal() {
		
				return goal;
			}
			
			@Override
			public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent me) {
		
				return passiveModeSteering;
			}
			
			@Override
			public boolean needsNewSteeringBehavior(KB kb, OccAgent me) {
		
				// Always true, so the engine fetches the steering again each step and picks up the
				// values preMove just wrote.
				return true;
			}
			
			@Override
			public void end(KB kb, OccAgent me) {
				me.getOcc().isPassive=false;
				// activeAgent here is the outer goal's field.
				activeAgent.detachAgent(me);
		
			}
			
			@Override
			public boolean isReached(KB kb, OccAgent me) {
		
		
				// Reached when the vehicle asks to detach or this occupant is no longer attached.
				return activeAgent.shouldDetach() || !activeAgent.isAttached(me);
			
			
		
			}
			
			@Override
			public void doorCrossed(OccAgent me, DoorQueue dq) {
		
			}
			
			@Override
			public void preMove(OccAgent me, double dt) {
				
				Point3d passiveModePos = me.getPos();
				Point3d leadingAgentPos = activeAgent.getAttachedAgentsPos(me);
				// Only the horizontal gap is used; z is set to zero.
				Vector3d vel= new Vector3d(leadingAgentPos.x-passiveModePos.x, leadingAgentPos.y- passiveModePos.y, 0); 
				// Gaps shorter than 1e-6 are treated as zero, which avoids normalizing a
				// zero-length vector.
				if (theUtil.le0(vel.length(), 1e-06)){
					passiveModeSteering.setVel(vel); //Totally at the same place. Just set as the same
					passiveModeSteering.setOrient(activeAgent.getDirFacing() ); //Use same orientation.
						
				} else {
					//Move in that direction
					double speed = vel.length()/dt;
					vel.normalize(); vel.scale(speed);
					passiveModeSteering.setVel(vel); 
					passiveModeSteering.setOrient(activeAgent.getDirFacing() );
				}
		
			}
			
			
		}

	public class PassiveModeSteering implements ISteeringBehavior, Serializable {
		
		/**
		 * Used only to find the attached position when building the seek curve.
		 */
		private VehicleAgent activeAgent;

		public void setOrient(Vector3d orient) {
			this.orient=orient;
		}

		public void setVel(Vector3d vel) {
			 this.vel=vel;			
		}

		public PassiveModeSteering(VehicleAgent activeAgent) {
			this.activeAgent = activeAgent;	
		}
		private Vector3d vel;
		private  Vector3d orient;
		@Override
		public void doorCrossed(double time, OccAgent me, DoorQueue dq) {
		}

		@Override
		public SeekCurve generateSeekCurve(KB kb, OccAgent me) throws LostException {
			Predicate accept =	Filters.acceptAll();
			WallSlider ws=	Util.getWallSlider(kb, me, accept);
			// The seek curve runs from the occupant toward its attached position, adjusted by the
			// wall slider, and accepts all agents.
			IParametric3D initLine = Util.adjustSeekCurve(new LineSeg3D(me.getPos(), activeAgent.getAttachedAgentsPos(me)), ws); //line to the attached position, adjusted by the wall slider
			return new SeekCurve(
					initLine,
					ws,
					accept);
		}

		@Override
		public PathFollow getPathFollow(OccAgent me) {
			return null;
		}

		@Override
		public Steer steer(KB kb, OccAgent me, SeekCurve seekCurve, Predicate<OccAgent> agentIgnoreFilter) {
			
			// Returns the stored velocity and orientation with the agent's priority and squeeze
			// factor, a collision filter that rejects all agents, and the label "meta".
			return new Steer("meta", vel, orient , me.getPriority(kb), me.getOcc().squeezeFactor, Filters.rejectAll(), new OccAgent[0]);
			
		}
		
	}

	public PassiveModeGoal(VehicleAgent activeAgent, KB kb) {
		this.activeAgent=activeAgent; 
		this.kb=kb;
	}



	private VehicleAgent activeAgent;
	private KB kb;


	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent me) {
		// Each instance gets its own steering object bound to the same vehicle.
		return new PassiveModeGoalInstance(this, new PassiveModeSteering(activeAgent));
	} 






}
