package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Inverse-steering state carried from one steering step to the next in Steer.meta. Immutable.
 */
public class InvSteerMeta implements Serializable
{
	static final long serialVersionUID = 1L;

	/** End of the current raised-priority window (0 = none). */
	public final double tRaisedPriorityEnd;
	/** Earliest time of the next raised-priority attempt. */
	public final double tRaisedPriorityBegin;
	/** Occupants this agent has raised priority against; may be null. */
	public final Predicate<OccAgent> raisedPriorityFilter;
	/** Line-of-sight memory of the senses; may be null. */
	public final Senses.Memory senseMemory;
	/**
	 * Never null here: isValidMeta reads it unguarded. Pass Memento.DEFAULT when there is no
	 * state.
	 */
	public final Memento memento;

	public InvSteerMeta(double tRaisedPriorityEnd, double tRaisedPriorityBegin, Predicate<OccAgent> raisedPriorityFilter,
			Senses.Memory senseMemory, Memento memento)
	{
		this.tRaisedPriorityEnd = tRaisedPriorityEnd;
		this.tRaisedPriorityBegin = tRaisedPriorityBegin;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.senseMemory = senseMemory;
		this.memento = memento;
	}

	/**
	 * True if the meta holds anything the next step must see: a raised-priority window, a pending
	 * attempt time, remembered sightings or a separating state. Otherwise the defaults apply.
	 */
	public boolean isValidMeta(KB kb)
	{
		// The end time is tested against 0, not against the current time, so an ended window still
		// counts until it is reset to 0. A begin time counts only while it lies in the future.
		return tRaisedPriorityEnd != 0 || tRaisedPriorityBegin > kb.getCurrentSimTime() ||
			(senseMemory != null && !senseMemory.isEmpty()) || memento.separating;
	}

	/** State of the previous step that a new step's calcs read back. */
	public static class Memento implements Serializable
	{
		static final long serialVersionUID = 1L;

		/**
		 * Shared default state, not separating.
		 */
		public static final Memento DEFAULT = new Memento(false);

		/** Whether the agent was idle-separating. */
		public final boolean separating;

		public Memento(boolean separating)
		{
			this.separating = separating;
		}
	}
}
