/*
 * Starts a timed wait that ends at the next multiple of the interval strictly after the current
 * simulation time.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * Wait until a certain interval, i.e. the "time of day" is a multiple of some number.
 */
public class WaitIntervalGoal implements IIdleGoal,Serializable {
	static final long serialVersionUID = 1L;
	private final double d_interval;
	public WaitIntervalGoal(double waitInterval) {
		d_interval = waitInterval;
	}
	@Override
	public int hashCode() {
		return -1842135061+theUtil.hashCode(d_interval); 
	}
	@Override
	public boolean equals(Object obj) {
		return (obj==this) || (obj instanceof WaitIntervalGoal && ((WaitIntervalGoal)obj).d_interval==d_interval);
	}
	@Override
	public IIdleGoalInstance begin(KB kb,OccAgent ag) {
	    double curTime = kb.getCurrentSimTime();
		// For an interval of 10 at time 23 this gives ceil(2.3)*10 = 30. At exactly 30 the result
		// equals now, so 10 is added and the wait ends at 40.
		double end = Math.ceil(curTime/d_interval)*d_interval;
		if(end==curTime)
			end += d_interval;
		return new WaitGoalInstance(this,end);
	}
}
