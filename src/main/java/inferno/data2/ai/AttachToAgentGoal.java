/*
 * Drives an occupant to board a vehicle agent in two phases: it first seeks a fixed approach point
 * near the vehicle, then seeks the spot the vehicle has reserved for it, and attaches there when
 * the goal ends. The outer goal holds the vehicle, the approach point goal and the KB. Each call
 * to begin makes a new instance that reaches those through its inner-class reference. Each preMove
 * call moves the instance to the second phase once the approach point is reached, and from then on
 * rebuilds the spot goal. Steering, seek point, containment and idle seek all delegate to the
 * point goal for the current phase.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class AttachToAgentGoal implements ISeekGoal, Serializable {

	/**
	 * Per-agent state: the phase flag, the spot goal built in the second phase, a step counter and
	 * a cancel flag.
	 */
	public class AttachToAgentGoalInstance implements ISeekGoalInstance, Serializable {
		/**
		 * Cap on preMove calls counted once a spot goal exists; after 200 counted steps isReached
		 * reports true even if the spot itself was not reached.
		 */
		private static final double MAX_SPOT_SEEK_TIME_STEPS=200; 

		private AttachToAgentGoal attachToAgentGoal;
		private PointGoal goToSpotGoal;
		private boolean approachingAgent=true;

		private int timeSpent=0;
		private boolean isCanceled=false;

		public AttachToAgentGoalInstance(AttachToAgentGoal attachToAgentGoal) {
			this.attachToAgentGoal=attachToAgentGoal;
		}

		@Override
		public ISeekGoal getGoal() {
			return attachToAgentGoal;
		}


		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent me) {
			
			if (approachingAgent ) return goToAgentPointGoal.generateSteeringBehavior(kb, me);
			
			 
			return goToSpotGoal.generateSteeringBehavior(kb, me);
		}

		public ISteeringBehavior getSimpleSteering(KB kb, OccAgent me) {
			//Go directly to the leader, which is roughly the right thing
			return new PointGoal(goToAgentPointGoal.ptSrc, goToAgentPointGoal.radius, true).generateSteeringBehavior(kb, me);
		}
		
		
		@Override
		public void preMove(OccAgent me, double dt) {
			// kb here is the outer goal's field, not a parameter; once the approach point is
			// reached the phase flag never returns to true.
			if (approachingAgent &&  goToAgentPointGoal.isReached(kb, me)) {
				approachingAgent=false;
				
			}

			if (!approachingAgent)  {
				// The reserved spot is queried on every step, so the spot goal follows it if the
				// vehicle moves.
				Point3d spot = goToAgent.getReservedSpot(me);

				// No spot reserved for this occupant cancels the instance, and isReached then
				// returns true at once.
				if (spot==null){
					//Give up
					isCanceled=true;
					return;
				}

				TriPoint ptSpot = new TriPoint(kb.getMesh().getTri(spot), spot);

				goToSpotGoal = new PointGoal(ptSpot, me.getRadius());
			}
			
			// Steps are counted only after the first spot goal exists; with the cap of 200, the
			// 201st counted step makes isReached true.
			if (goToSpotGoal!=null) timeSpent++;
		}
		



		public VehicleAgent getGoToAgent() {
			return goToAgent;
		}
		@Override
		public void end(KB kb, OccAgent me) {
			// A canceled instance skips attachment, so a vehicle that had no spot or filled up
			// never receives this occupant.
			if (this.isCanceled) return;
			goToAgent.attachAgent(me, goToSpotGoal.ptSrc.getTriPoint().p);

		}

		@Override
		public boolean isReached(KB kb, OccAgent me) {
			
			if (isCanceled) return true;
			// A vehicle that fills up during either phase cancels the instance.
			if (goToAgent.isFullyOccupied()) {
				//Someone beat us

				isCanceled=true;
				return true;
			}

			return !approachingAgent 
					&& goToSpotGoal!=null && (goToSpotGoal.isReached(kb, me) || timeSpent>MAX_SPOT_SEEK_TIME_STEPS); //reached the reserved spot, or gave up seeking it
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent me) {
			return IProgressNote.PROGRESSING;
		}

		@Override
		public void doorCrossed(OccAgent me, DoorQueue dq) {


		}


		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent me) {
			if (approachingAgent) return goToAgentPointGoal.getIdleSeek(kb, me);
			return goToSpotGoal.getIdleSeek(kb, me);
		}


		@Override
		public boolean isUrgent(KB kb, OccAgent me) {
			return false;
		}


		@Override
		public boolean contains(TriPoint pt) {
			if (approachingAgent) return goToAgentPointGoal.contains(pt);
			return goToSpotGoal.contains(pt);
		}

		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent me) {
			if (approachingAgent) return goToAgentPointGoal.getSeekPoint(kb, me);
			return goToSpotGoal.getSeekPoint(kb, me);
		}


		/**
		 * Fresh steering is requested on every step of the second phase because preMove replaces
		 * the spot goal each step.
		 */
		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent me) {
			return !approachingAgent;
		}




	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent me) {
		return new AttachToAgentGoalInstance(this);
	}



	private VehicleAgent goToAgent; 
	private PointGoal goToAgentPointGoal;
	private KB kb;



	/**
	 * The approach phase seeks ptSrc within radius; the vehicle supplies the spot for the second
	 * phase.
	 */
	public AttachToAgentGoal(VehicleAgent agent, TriPoint ptSrc, double radius, KB kb) {
		this.kb=kb;
		this.goToAgentPointGoal=new PointGoal(ptSrc, radius);
		this.goToAgent=agent; 
	}








}
