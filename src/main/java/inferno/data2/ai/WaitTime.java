/*
 * Waits until a fixed absolute simulation time, held in one WaitGoalInstance built at
 * construction.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * "Goal" for an agent to do nothing until a certain time.
 */
public class WaitTime implements IIdleGoal,Serializable {
	static final long serialVersionUID = 1L;
	private final WaitGoalInstance d_instance;
	public WaitTime(double tEnd) {
		d_instance = new WaitGoalInstance(this,tEnd);
	}
	@Override
	public int hashCode() {
		return -290479310+theUtil.hashCode(d_instance.getTEnd()); 
	}
	@Override
	public boolean equals(Object obj) {
		return (obj==this) || (obj instanceof WaitTime && ((WaitTime)obj).d_instance.getTEnd()==d_instance.getTEnd());
	}
	@Override
	public IIdleGoalInstance begin(KB kb,OccAgent ag) {
		// Every begin call hands back that same instance, so agents share it, and the end time
		// does not shift with when the wait starts.
		return d_instance;
	}
	
}
