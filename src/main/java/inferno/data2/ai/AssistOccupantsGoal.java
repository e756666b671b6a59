/*
 * Steers one agent through helping several vehicle agents in turn: it reserves a spot on a
 * vehicle, steers to attach, then runs a passive goal while attached. Each input pair becomes an
 * AssistSingleOccupantGoal in a priority queue ordered by input position or by path distance. A
 * cached simple steering per vehicle is used to measure that distance. preMove and update hand
 * work to each other through flag fields: preMove makes pending reservations and detects finished
 * sub-goals, and update ends sub-goals and settles reservations, possibly switching to a vehicle
 * that needs this agent more. When the queue empties, the agent waits until every vehicle it set
 * aside is ready to detach.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

public class AssistOccupantsGoal implements ISeekGoal, ISeekGoalInstance, Serializable
{
	/**
	 * With NONE, printState prints nothing; ALL prints every message and SELECTED prints only for
	 * a selected agent.
	 */
	private static final PrintState PRINT_STATE = PrintState.NONE;
	private OrderGoalsBy orderGoalsBy;
	private AssistSingleOccupantGoal currentGoal;
	private PriorityQueue<AssistSingleOccupantGoal> goals;
	private KB kb;
	private OccAgent agent;
	private boolean isFinished = false;
	/**
	 * One-shot flag, consumed by needsNewSteeringBehavior and raised whenever the goal being
	 * steered for or the finished state changes.
	 */
	private boolean needsNewSteering;
	/**
	 * True from the moment a reservation is made until update finds a spot and commits
	 * newCurrentGoal as currentGoal.
	 */
	private boolean checkingReservation;
	private VehicleAgent goToAgent;
	private AssistSingleOccupantGoal newCurrentGoal;
	private HashMap<VehicleAgent, ISteeringBehavior> steeringMap;
	private boolean endCurrentGoal = false;
	/**
	 * toReserveGoal and toCancelReservation defer a reservation switch to the next preMove, which
	 * releases the old vehicle before reserving the new one.
	 */
	private AssistSingleOccupantGoal toReserveGoal;
	private boolean turnPassive = false;
	private VehicleAgent toCancelReservation;
	private boolean includesSingleAgentGoals = true;
	/**
	 * Vehicles that are fully reserved or detaching; they stay out of the queue but still decide
	 * whether the team is finished.
	 */
	private ArrayList<AssistSingleOccupantGoal> teamGoals;
	private boolean teamIsFinished;
	private ISteeringBehavior waitGoalBehavior;
	private ArrayList<AssistSingleOccupantGoal> myReservations;
	/**
	 * Idle steering paired with the position it was built for, so it is rebuilt only after the
	 * agent moves.
	 */
	private Pair<Point3d, NavigateMesh> idleSeek;

	
	public AssistOccupantsGoal(ArrayList<Pair<IGoal, IGoal>> inputs, KB kb, OccAgent agent, OrderGoalsBy order)
	{
		this.kb = kb;
		this.agent = agent;
		this.orderGoalsBy = order;
		// steeringMap must exist, and kb and agent must be set, before createGoals runs, because
		// it fills the map and the inner goals begin their sub-goals with this kb and agent.
		steeringMap = new HashMap<>();
		teamGoals = new ArrayList<>();
		myReservations = new ArrayList<>();
		createGoals(inputs);
	}


	@Override
	public ISeekGoal getGoal()
	{
		return this;
	}
	
	
	private void createGoals(ArrayList<Pair<IGoal, IGoal>> inputs)
	{
		goals = new PriorityQueue<>();
		int i = 0;
		for (Pair<IGoal, IGoal> input : inputs)
		{
			// i is the input position and becomes the goal ID used by INPUT_PREFERENCE ordering.
			AssistSingleOccupantGoal goal = new AssistSingleOccupantGoal(input, orderGoalsBy, i);
			goals.add(goal);
			// The cast requires each first goal to begin as an AttachToAgentGoalInstance; its
			// simple steering is kept only to measure path distance in calcDistances and
			// getDistanceTo.
			steeringMap.put(goal.getGoToAgent(), ((AttachToAgentGoal.AttachToAgentGoalInstance) goal.attachToAgentGoal).getSimpleSteering(kb, agent));
			i++;
		}
	}


	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
	{
	    // The agent is out of its own goals, but some set-aside vehicle is not yet detaching, so
	    // it stands still with a wait-forever behavior that is built once and reused.
	    if (isFinished && !teamIsFinished)
		{
			if (waitGoalBehavior == null)
			{
				waitGoalBehavior = new WaitForeverGoal().generateSteeringBehavior(kb, agent);
			}
			return waitGoalBehavior;
		}
		
		if (currentGoal == null)
		{
			// epsilonEquals checks each coordinate within 1e-6, so the behavior holding the agent
			// at its own triangle and location is rebuilt only once it has moved.
			if (idleSeek == null || !idleSeek.v1.epsilonEquals(agent.getPos(), 1e-6))
			{
				PointGoal pg = new PointGoal(new TriPoint(agent.getOcc().tri, agent.getOcc().loc), 1);
				idleSeek = new Pair<Point3d, NavigateMesh>(agent.getPos(), new NavigateMesh(pg.getIdleSeek(kb, agent)));
			}
			return idleSeek.v2;
		}

		// Delegates to the attach or passive sub-goal, whichever the current goal's state selects.
		return currentGoal.getCurrentGoal().generateSteeringBehavior(kb, agent);
	}


	@Override
	public void end(KB kb, OccAgent agent)
	{
		printState("Agent "+agent.getOcc().name+" finished assisting occupants");
	}


	@Override
	public boolean isReached(KB kb, OccAgent agent)
	{
		// Reached only when the queue is exhausted and every set-aside vehicle reports
		// shouldDetach.
		return isFinished && teamIsFinished;
	}


	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent)
	{
		return IProgressNote.PROGRESSING;
	}


	@Override
	public void doorCrossed(OccAgent agent, DoorQueue doorQueue)
	{
		// Ignore
	}


	@Override
	public void preMove(OccAgent agent, double elapsedTime)
	{
		// A pending switch takes the whole call; cancelling first releases the agent from the old
		// vehicle before it reserves the new one.
		if (toReserveGoal != null)
		{
			if (toCancelReservation != null)
			{
				cancelReservation(toCancelReservation);
				toCancelReservation = null;
			}
			makeReservation(toReserveGoal);
			return;
		}
		
		if (currentGoal != null)
		{
			currentGoal.getCurrentGoal().preMove(agent, elapsedTime);
			// Reaching the attach goal means the agent is attached, so both flags are set and
			// update switches this goal to passive mode instead of discarding it.
			if (currentGoal.state.equals(AssistSingleOccupantGoalState.ATTACH_TO_AGENT) && currentGoal.getCurrentGoal().isReached(kb, agent))
			{
				printState("agent "+agent.getOcc().name+" is attached to "+currentGoal.getGoToAgent().getOcc().name+", turn passive mode on");
				endCurrentGoal = true;
				turnPassive  = true;
			}
			// Only a goal in passive mode can report reached, which makes update end it and drop
			// the vehicle.
			if (currentGoal.isReached(kb, agent))
			{
				endCurrentGoal = true;
			}
		}
		else
		{
			// Either marks the agent finished or reserves the head of the queue.
			getNewCurrentGoal();
		}
	}



	private void printState(String state)
	{
		if (PRINT_STATE.equals(PrintState.ALL))
		{
			System.out.println(kb.getCurrentSimTime()+" "+state);
		}
		else if (PRINT_STATE.equals(PrintState.SELECTED) && agent.isSelected())
		{
			System.out.println(kb.getCurrentSimTime()+" "+state);
		}
	}


	@Override
	public void update(OccAgent agent)
	{
		if (endCurrentGoal)
		{
			currentGoal.getCurrentGoal().end(kb, agent);
			endCurrentGoal = false;
			if (!turnPassive)
			{
				// Outside passive mode the vehicle is done: it leaves the queue, and clearing
				// currentGoal makes the next preMove choose another vehicle or finish.
				goals.remove(currentGoal);
				printState("Agent"+agent.getOcc().name+" turning active again after: "+currentGoal.getGoToAgent().getOcc().name);
				currentGoal = null;
			}
			else
			{
				currentGoal.state = AssistSingleOccupantGoalState.PASSIVE_MODE;
				turnPassive = false;
				printState("Agent"+agent.getOcc().name+" turning passive");
			}
		}
		
		updateGoals();

		// Any set-aside vehicle not ready to detach keeps the team unfinished. One that is also
		// not fully reserved reopens work by scheduling a reservation on it; if several qualify,
		// the last one in teamGoals wins.
		if (isFinished)
		{
			boolean teamIsFinished = true;
			for (AssistSingleOccupantGoal goal : teamGoals)
			{
				if (!goal.getGoToAgent().shouldDetach())
				{
					teamIsFinished = false;
					if (!goal.getGoToAgent().isFullyReserved())
					{
						isFinished = false;
						toReserveGoal = goal;
					}
				}
			}
			this.teamIsFinished = teamIsFinished;
			return;
		}
	
		// Follows makeReservation. A null spot means the vehicle has no room yet, so
		// checkingReservation stays set and the check repeats on the next update.
		if (checkingReservation)
		{
			printState("Agent "+agent.getOcc().name+" checking reservation: "+goToAgent.getOcc().name);
			Point3d reservedSpot = goToAgent.getReservedSpot(agent);
			if (reservedSpot == null)
			{
				needsNewSteering = true;
				printState("Agent "+agent.getOcc().name+" no free spot at: "+goToAgent.getOcc().name);
				return;
			}
			// On a vehicle still short of helpers, this looks for a better use of the agent:
			// another partially reserved vehicle first, else one missing a single reservation.
			if (goToAgent.isPartiallyReserved())
			{
				boolean considerSingleAgentGoal = false;
				AssistSingleOccupantGoal newGoal;
				newGoal = findClosestPartiallyOccupiedGoal();
				if (newGoal == null)
				{
					newGoal = findClosestSingleAgentGoal();
					if (newGoal != null)
					{
						toReserveGoal = newGoal;
						toCancelReservation = goToAgent;
						printState("Agent "+agent.getOcc().name+" will switch to single agent goal: "+newGoal.getGoToAgent().getOcc().name );
						return;
					}
					else
					{
						// No alternative exists, so the current reservation is kept and the
						// comparison below is skipped.
						considerSingleAgentGoal = true;
						printState("Agent "+agent.getOcc().name+" will assist a partially reserved agent: "+goToAgent.getOcc().name);
					}
				}
				if (!considerSingleAgentGoal)
				{
					printState("Agent "+agent.getOcc().name+" considering assisting: "+newGoal.getGoToAgent().getOcc().name);
					// Example: if the other vehicle misses 1 helper and the reserved one misses 2,
					// the agent switches to the other vehicle.
					if (newGoal.getGoToAgent().getMissingAttachedAgentsCount() < goToAgent.getMissingAttachedAgentsCount())
					{
						toReserveGoal = newGoal;
						toCancelReservation = goToAgent;
						printState("Agent "+agent.getOcc().name+" will switch to "+newGoal.getGoToAgent().getOcc().name);
						return;
					}
					else
					{
						// Otherwise it compares its own known path distance with the closest agent
						// already reserved there. Example: own 8.0 against 5.0 and 11.0 gives a
						// minimum of 5.0, so the agent stays; strictly closer switches, and equal
						// also stays.
						double myDistance = getDistanceTo(newGoal.getGoToAgent());
						Set<OccAgent> spots = newGoal.getGoToAgent().getReservedSpots();
						double minDistance = Double.MAX_VALUE;
						for (OccAgent spot : spots)
						{
							// Each reserving agent's current seek is cast to this class, so every
							// agent reserved on a vehicle is expected to run an
							// AssistOccupantsGoal.
							double dist = ((AssistOccupantsGoal) AiUtil.getCurrentSeek(spot)).getDistanceTo(newGoal.getGoToAgent());
							if (dist < minDistance)
							{
								minDistance = dist;
							}
						}
						printState("Agent "+agent.getOcc().name+" my dist: "+myDistance+" their dist: "+minDistance);
						if (myDistance > minDistance)
						{
							printState("Agent "+agent.getOcc().name+" will wait at "+goToAgent.getOcc().name);
						}
						else if (myDistance < minDistance)
						{
							toReserveGoal = newGoal;
							toCancelReservation = goToAgent;
							printState("Agent "+agent.getOcc().name+" will switch to "+newGoal.getGoToAgent().getOcc().name);
							return;
						}
					}
				}
			}
			// No switch was scheduled, so the reserved vehicle is committed as the current goal
			// and removed from the queue.
			if (toReserveGoal == null)
			{
				needsNewSteering = true;
				currentGoal = newCurrentGoal;
				goals.remove(currentGoal);
				printState("Agent "+agent.getOcc().name+" assisting: "+currentGoal.getGoToAgent().getOcc().name+" at spot: "+reservedSpot);
				checkingReservation = false;
			}
		}
	}


	/**
	 * Polls in priority order, so the first partially reserved vehicle other than the reserved one
	 * is the best-ranked. Every polled goal, the match included, is added back, leaving the
	 * queue's contents unchanged.
	 */
	private AssistSingleOccupantGoal findClosestPartiallyOccupiedGoal()
	{
		AssistSingleOccupantGoal result = null;
		ArrayList<AssistSingleOccupantGoal> temp = new ArrayList<>();
			
		while (!goals.isEmpty())
		{
			AssistSingleOccupantGoal goal = goals.poll();
			VehicleAgent goToAgent = goal.getGoToAgent();
			if (!goToAgent.equals(this.goToAgent))
			{
				if (goToAgent.isPartiallyReserved())
				{
					result = goal;
					temp.add(result);
					break;
				}
			}
			temp.add(goal);
		}
		goals.addAll(temp);
		return result;
	}
	
	
	/**
	 * Same scan, but for a vehicle missing exactly one reservation; it returns null at once when
	 * updateGoals found no queued vehicle requiring a single helper.
	 */
	private AssistSingleOccupantGoal findClosestSingleAgentGoal()
	{
		if (!includesSingleAgentGoals)
		{
			return null;
		}
		AssistSingleOccupantGoal result = null;
		ArrayList<AssistSingleOccupantGoal> temp = new ArrayList<>();
			
		while (!goals.isEmpty())
		{
			AssistSingleOccupantGoal goal = goals.poll();
			VehicleAgent goToAgent = goal.getGoToAgent();
			if (!goToAgent.equals(this.goToAgent))
			{
				if (goToAgent.getMissingReservationCount() == 1)
				{
					result = goal;
					temp.add(result);
					break;
				}
			}
			temp.add(goal);
		}
		goals.addAll(temp);
		return result;
	}
	
	
	/**
	 * Fully reserved or detaching vehicles move to teamGoals and return to the queue when they
	 * need helpers again, which takes a finished agent back to work. Also records whether any
	 * vehicle needs only one helper.
	 */
	private void updateGoals()
	{
		boolean includesSingleAgentGoals = false;
		Iterator<AssistSingleOccupantGoal> itr = goals.iterator();
		while (itr.hasNext())
		{
			AssistSingleOccupantGoal goal = itr.next();
			if (goal.getGoToAgent().isFullyReserved() || goal.getGoToAgent().shouldDetach())
			{
				itr.remove();
				teamGoals.add(goal);
			}
			else if (goal.getGoToAgent().getRequiredAttachedAgentsCount() == 1)
			{
				includesSingleAgentGoals = true;
			}
		}
		this.includesSingleAgentGoals = includesSingleAgentGoals;
		
		itr = teamGoals.iterator();
		while (itr.hasNext())
		{
			AssistSingleOccupantGoal goal = itr.next();
			if (!goal.getGoToAgent().isFullyReserved() && !goal.getGoToAgent().shouldDetach())
			{
				itr.remove();
				goals.add(goal);
				isFinished = false;
			}
		}
	}


	/**
	 * Distances are refreshed first so the head is the nearest vehicle under DISTANCE ordering;
	 * the head stays queued until update commits it.
	 */
	private void getNewCurrentGoal()
	{
		if (goals.isEmpty())
		{
			isFinished = true;
			needsNewSteering = true;
			return;
		}
		calcDistances();
		AssistSingleOccupantGoal goal = goals.peek();
		makeReservation(goal);
	}


	private void makeReservation(AssistSingleOccupantGoal goal)
	{
		goToAgent = ((AttachToAgentGoal.AttachToAgentGoalInstance)goal.attachToAgentGoal).getGoToAgent();
		printState("Agent "+agent.getOcc().name+" reserving spot: "+goToAgent.getOcc().name);
		goToAgent.reserveSpot(agent);
		// processLost cancels everything recorded here, and each reservation appends to it.
		myReservations.add(goal);
		checkingReservation  = true;
		toReserveGoal = null;
		newCurrentGoal = goal;
	}


	private void cancelReservation(VehicleAgent vehicle)
	{
		// The message is printed only when the vehicle confirms that a reservation was cancelled.
		if (vehicle.cancelReservation(this.agent))
		{
			printState("Agent "+this.agent.getOcc().name+" canceling reservation with "+vehicle.getOcc().name);
		}
	}
	
	
	private void calcDistances()
	{
		// The queue is rebuilt because a PriorityQueue does not reorder elements whose distance
		// changes after insertion.
		PriorityQueue<AssistSingleOccupantGoal> updatedGoals = new PriorityQueue<>();
		while(!goals.isEmpty())
		{
				AssistSingleOccupantGoal goal = goals.poll();
				ISteeringBehavior steeringBehavior = steeringMap.get(goal.getGoToAgent());
				try 
				{
					// A LostException is ignored, and the distance is still read from whatever
					// path the behavior holds.
					steeringBehavior.generateSeekCurve(kb, agent);
				}
				catch (LostException e) 
				{
				}
				// Example: remaining distances of 30.0 and 12.5 put the 12.5 vehicle at the head
				// under DISTANCE ordering.
				goal.distance = steeringBehavior.getPathFollow(agent).getRemainingDistance(agent, true);
				updatedGoals.add(goal);
		}
		goals = updatedGoals;
	}


	@Override
	public boolean contains(TriPoint triPoint)
	{
		if (currentGoal == null)
		{
			return false;
		}
		return currentGoal.contains(triPoint);
	}


	@Override
	public TriPoint getSeekPoint(KB kb, OccAgent agent)
	{
		if (currentGoal == null)
		{
			return null;
		}
		return currentGoal.getSeekPoint(kb, agent);
	}
	
	
	@Override
	public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
	{
		if (currentGoal == null)
		{
			return null;
		}
		return currentGoal.getIdleSeek(kb, agent);
	}
	
	
	@Override
	public boolean isUrgent(KB kb, OccAgent agent)
	{
		return false;
	}


	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent)
	{
		return this;
	}


	@Override
	public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
	{
		// A raised flag yields true exactly once because this call clears it; otherwise the
		// current sub-goal decides.
		if (needsNewSteering)
		{
			needsNewSteering = false;
			return true;
		}
		else
		{
			if (currentGoal == null)
			{
				return false;
			}
			else
			{
				return currentGoal.getCurrentGoal().needsNewSteeringBehavior(kb, agent);
			}
		}
	}
	
	
	/**
	 * Other agents call this to compare who is closer to a vehicle; the vehicle must be one of
	 * this goal's inputs, since steeringMap holds no others.
	 */
	public Double getDistanceTo(VehicleAgent vehicle)
	{
		ISteeringBehavior steeringBehavior = steeringMap.get(vehicle);
		return steeringBehavior.getPathFollow(agent).getRemainingKnownDistance(agent);
	}


	public enum AssistSingleOccupantGoalState
	{
		ATTACH_TO_AGENT,
		PASSIVE_MODE
	}
	
	public enum OrderGoalsBy
	{
		INPUT_PREFERENCE,
		DISTANCE
	}
	
	
	private enum PrintState
	{
		ALL,
		NONE,
		SELECTED
	}
	
	
	/**
	 * Pairs the attach goal and the passive goal for one vehicle and routes every call by state.
	 * In ATTACH_TO_AGENT it is never reached; in PASSIVE_MODE it exposes no seek point, idle seek
	 * or containment.
	 */
	public class AssistSingleOccupantGoal implements Serializable, Comparable
	{
		public double distance;
		private ISeekGoalInstance attachToAgentGoal;
		private IGoalInstance passiveModeGoal;
		private AssistSingleOccupantGoalState state;
		private OrderGoalsBy orderGoalsBy;
		private int goalID;
		private boolean isReachedByAny = false;
		
		
		public AssistSingleOccupantGoal(Pair<IGoal, IGoal> goals, OrderGoalsBy orderGoalsBy, int idCount)
		{
			this.orderGoalsBy = orderGoalsBy;
			goalID = idCount;
			assert(goals.v1 instanceof ISeekGoal);
			// Both sub-goals begin at construction, using the outer kb and agent.
			this.attachToAgentGoal = ((ISeekGoal) goals.v1).begin(kb, agent);
			this.passiveModeGoal = goals.v2.begin(kb, agent);
			state = AssistSingleOccupantGoalState.ATTACH_TO_AGENT;
		}


		public VehicleAgent getGoToAgent()
		{
			return ((AttachToAgentGoal.AttachToAgentGoalInstance)attachToAgentGoal).getGoToAgent();
		}


		public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
		{
			switch (state)
			{
			case ATTACH_TO_AGENT:
				return attachToAgentGoal.getIdleSeek(kb, agent);
			case PASSIVE_MODE:
				return null;
			}
			assert(false);
			return null;
		}


		public boolean isReached(KB kb, OccAgent agent)
		{
			switch (state)
			{
			case ATTACH_TO_AGENT:
				return false;
			case PASSIVE_MODE:
				boolean result = passiveModeGoal.isReached(kb, agent);
				if (result)
				{
					isReachedByAny = true;
				}
				return result;
			}
			assert(false);
			return false;
		}


		public TriPoint getSeekPoint(KB kb, OccAgent agent)
		{
			switch (state)
			{
			case ATTACH_TO_AGENT:
				return attachToAgentGoal.getSeekPoint(kb, agent);
			case PASSIVE_MODE:
				return null;
			}
			assert(false);
			return null;
		}
		

		public boolean contains(TriPoint triPoint)
		{
			switch (state)
			{
			case ATTACH_TO_AGENT:
				return attachToAgentGoal.contains(triPoint);
			case PASSIVE_MODE:
				return false;
			}
			assert(false);
			return false;
		}


		public IGoalInstance getCurrentGoal()
		{
			switch (state)
			{
			case ATTACH_TO_AGENT:
				return attachToAgentGoal;
			case PASSIVE_MODE:
				return passiveModeGoal;
			}
			assert(false);
			return null;
		}

		
		/**
		 * DISTANCE orders by the distance field set in calcDistances, INPUT_PREFERENCE by input
		 * position. Math.signum maps the difference to -1, 0 or 1; for example, goal IDs 0 and 3
		 * give -1, so the earlier input comes first.
		 */
		@Override
		public int compareTo(Object o)
		{
			AssistSingleOccupantGoal goal = (AssistSingleOccupantGoal) o;
			
			switch (orderGoalsBy)
			{
			case DISTANCE:
				return compareByDistance(goal);
			case INPUT_PREFERENCE:
				return orderByInputPreference(goal);
			}
			assert (false);
			return 0;
		}


		private int orderByInputPreference(AssistSingleOccupantGoal goal)
		{
			return (int) Math.signum(goalID - goal.goalID);
		}


		private int compareByDistance(AssistSingleOccupantGoal goal)
		{
			return (int) Math.signum(distance - goal.distance);
		}

		
		@Override
		public String toString()
		{
			return agent.getOcc().name+"->" + getGoToAgent().getOcc().name ;
		}
		
	}


	/**
	 * Same condition that selects the wait-forever steering.
	 */
	public boolean isWaiting()
	{			
		return isFinished && !teamIsFinished;
	}


	/**
	 * Cancels every recorded reservation, re-queues those goals without duplicating them, and
	 * clears currentGoal so the next preMove starts again from the queue.
	 */
	@Override
	public void processLost()
	{
		myReservations.forEach((goal) -> 
		{
			cancelReservation(goal.getGoToAgent());
			if (!goals.contains(goal))
			{
				goals.add(goal);
			}
		});
		currentGoal = null;
	}
	
}
