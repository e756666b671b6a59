package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * "Goal" for an agent to do nothing for a certain amount of time.
 */
public class WaitGoal implements IIdleGoal,Serializable {
	static final long serialVersionUID = 1L;
	public final double time;
	/**
	 * @param time time to wait, relative to when wait starts
	 */
	public WaitGoal(double time) {
		this.time = time;
	}
	@Override
	public int hashCode() {
		return 54521850+theUtil.hashCode(time); 
	}
	@Override
	public boolean equals(Object obj) {
		return (obj==this) || (obj instanceof WaitGoal && ((WaitGoal)obj).time==time);
	}
	@Override
	public IIdleGoalInstance begin(KB kb,OccAgent ag) {
		// The end time is fixed when the wait starts, so each begin makes a new instance with its
		// own deadline.
		return new WaitGoalInstance(this,kb.getCurrentSimTime()+time);
	}
}
