package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;

/**
 * Multipliers NavigateMesh applies to each cost term; 0 disables a term.
 */
public class BehaviorWeights
{
	public final double seek;
	public final double seekSep;
	public final double seekWallSep;
	public final double pass;
	public final double avoidWalls;
	public final double avoidOccs;
	public final double laneBehavior;
	public final double cornerBehavior;

	/**
	 * Pedestrians weigh every term equally (the lane cost, an angle, is scaled to [0,1]). Polygon
	 * bodies (vehicles) only seek and avoid walls and occupants: the crowd terms assume people.
	 */
	public BehaviorWeights(IAgentBodyShape body)
	{
		// Any body that is not a PolygonShape counts as a pedestrian, a null body included, since
		// instanceof is false for null.
		boolean ped = !(body instanceof PolygonShape);
		seek = 1;
		avoidWalls = 1;
		avoidOccs = 1;
		seekSep = ped ? 1 : 0;
		seekWallSep = ped ? 1 : 0;
		pass = ped ? 1 : 0;
		// The lane angle is at most pi, so 1/pi scales it to at most 1, the same top as the other
		// terms.
		laneBehavior = ped ? 1 / Math.PI : 0;
		cornerBehavior = ped ? 1 : 0;
	}
}
