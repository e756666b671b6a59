package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The queue of a thin door between rooms r1 and r2 (either null for outside):
 * agents that reach the door ask to pass ({@link #requestPass}) and are let
 * through in order of arrival, as fast as the door's flow rate and the room
 * capacity on the other side allow.
 * <p>
 * An agent stays queued only while it keeps asking every step; one released by
 * {@link #updateQueue} passes when it asks on the next step.
 */
public class DoorQueue implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * tArrive is fixed at the first request and orders the queue. tLast is refreshed on every
	 * request.
	 */
	private static class Entry implements Serializable
	{
		static final long serialVersionUID = 1L;
		final OccAgent oa;
		final DoorDir dir;
		final double tArrive;
		double tLast;

		Entry(OccAgent oa, DoorDir dir, double t) {
			this.oa = oa;
			this.dir = dir;
			tArrive = tLast = t;
		}
	}

	/** arrival order, ties by occupant id */
	private static final Comparator<Entry> ORDER = Comparator.<Entry>comparingDouble(e -> e.tArrive)
			.thenComparingInt(e -> e.oa.getId());

	private final Param d_param;
	private final ANode d_node, d_r1, d_r2;
	private final IDoorFlowrate d_flow;
	private final double d_width;

	/** waiting agents, sorted by {@link #ORDER} at the start of each update */
	private final List<Entry> d_queue = new ArrayList<>();
	private final Map<OccAgent, Entry> d_waiting = new IdentityHashMap<>();
	/** agents released to pass, with the time of release */
	private final Map<OccAgent, Double> d_released = new IdentityHashMap<>();
	/** persons that may still pass (fractions carry over) */
	private double d_budget = 1;
	/** sim time of the step last updated */
	private double d_stepT = Double.NaN;

	/**
	 * @param door           the door node
	 * @param r1             room on one side, null for outside
	 * @param r2             room on the other side, null for outside
	 * @param flow           the flow rate (used in both directions)
	 * @param width          door width (m)
	 */
	public DoorQueue(Param params, ANode door, ANode r1, ANode r2, IDoorFlowrate flow, double width) {
		d_param = params;
		d_node = door;
		d_r1 = r1;
		d_r2 = r2;
		d_flow = flow;
		d_width = width;
	}

	public ANode getNode() { return d_node; }
	public ANode getR1() { return d_r1; }
	public ANode getR2() { return d_r2; }

	public boolean isExitDoor() {
		return d_r1 == null || d_r2 == null;
	}

	/** @return POSITIVE when coming from r1, NEGATIVE otherwise */
	public DoorDir getDir(ANode from) {
		// The comparison is by identity: a null from (outside) gives POSITIVE only when r1 is null
		// too.
		return from == d_r1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
	}

	/** A door limits the flow in a direction unless its flow rate is unlimited. */
	public boolean isQueueable(KB kb, DoorDir dir) {
		// Depends only on the flow rate, so both directions give the same answer.
		return d_flow != IDoorFlowrate.UNLIMITED;
	}

	/** @return current flow rate (persons/s) for agents coming from the given side */
	public synchronized double getFlowrate(DoorDir dir) {
		// The rate is asked of the room being left: r1 when coming from r1 (POSITIVE), r2
		// otherwise.
		return d_flow.getFlowrate(d_param, dir == DoorDir.POSITIVE ? d_r1 : d_r2, d_width);
	}

	/** @return the number of agents waiting to pass in the given direction */
	public synchronized int getQueueSize(DoorDir dir) {
		int n = 0;
		for (Entry e : d_queue)
			if (e.dir == dir) n++;
		return n;
	}

	/**
	 * Called by an agent whose move this step would cross the door, coming from
	 * its current node. Doors that do not queue always let it pass.
	 *
	 * @return true if it may cross now; false if it must stop before the door (it is queued)
	 */
	public synchronized boolean requestPass(KB kb, OccAgent oa) {
		// A door the KB does not queue lets every agent through without queueing it.
		if (!kb.isQueueingDoor(d_node)) return true;
		// A release is used up by this one pass. Crossing again means queueing again.
		if (d_released.remove(oa) != null) return true;
		double t = kb.getCurrentSimTime();
		Entry e = d_waiting.get(oa);
		if (e == null) {
			// The direction is fixed at the first request, from the node the agent stands on.
			e = new Entry(oa, getDir(oa.getOcc().curNode), t);
			d_waiting.put(oa, e);
			d_queue.add(e);
		}
		// startStep drops entries whose last request is older than the step's time.
		e.tLast = t;
		return false;
	}

	/**
	 * Lets at most one agent pass; called repeatedly each step until it returns true.
	 *
	 * @return false if an agent was released, true when no one more can pass this step
	 */
	public synchronized boolean updateQueue(KB kb, double trueDt) {
		double t = kb.getCurrentSimTime();
		// startStep runs once per sim time, on the first call of the step. Later calls in the same
		// step only release agents.
		if (t != d_stepT) {
			d_stepT = t;
			startStep(trueDt);
		}
		// A budget below 1 holds less than one whole person, so no one more passes this step.
		if (d_node.isClosed() || d_budget < 1) return true;

		for (Entry e : d_queue) {
			// Agents that obey one-way doors skip entries against the door's one-way direction.
			// Agents that do not may pass either way.
			if (e.dir != d_node.getOnewayDir() && d_node.getOnewayDir() != null && e.oa.getOcc().obeyOnewayDoors)
				continue;
			ANode from = (e.dir == DoorDir.POSITIVE ? d_r1 : d_r2);
			ANode to = (e.dir == DoorDir.POSITIVE ? d_r2 : d_r1);
			// A full room on the far side skips only this entry, so a later entry heading
			// elsewhere may still pass.
			if (to != null && to != from && !to.hasRoomForOneMore(kb)) continue;
			// Removing inside the for-each works only because the method returns right after it.
			d_queue.remove(e);
			d_waiting.remove(e.oa);
			d_released.put(e.oa, t);
			d_budget -= 1;
			// The enter and exit are booked at release, before the agent moves, so the next
			// hasRoomForOneMore already counts it.
			if (to != null) to.willEnter(e.oa.getOcc());
			if (from != null) from.willExit(e.oa.getOcc());
			return false;
		}
		return true;
	}

	/** Drops agents that stopped asking, orders the queue and adds this step's flow. */
	private void startStep(double dt) {
		// Releases granted at an earlier time than this step's are dropped.
		d_released.values().removeIf(tRelease -> tRelease < d_stepT);
		// Entries that were not asked for at this step's time leave the queue, and so do those of
		// finished agents.
		d_queue.removeIf(e -> e.tLast < d_stepT || e.oa.isDone());
		// Keeps d_waiting to the agents still queued. Entry does not override equals, so this
		// matches by identity.
		d_waiting.values().retainAll(d_queue);
		// Release order is arrival order, with ties broken by occupant id.
		d_queue.sort(ORDER);
		// A closed door's budget is neither refilled nor reset while it stays closed.
		if (d_node.isClosed()) return;

		// The rate comes from the direction of the head of the queue, or from r1's side when the
		// queue is empty. Example with budget 0.7, rate 1.32 and dt 0.5: 0.7 + 0.66 = 1.36, under
		// the cap of 1.66, so one agent passes and 0.36 carries over. With an empty queue the
		// budget is capped at 1.
		double rate = getFlowrate(d_queue.isEmpty() ? DoorDir.POSITIVE : d_queue.get(0).dir);
		// an idle door holds one person's worth; a busy one carries fractions over
		d_budget = Math.min(d_budget + rate * dt, d_queue.isEmpty() ? 1 : 1 + rate * dt);
	}
}
