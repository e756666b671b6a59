package inferno.sim;

import inferno.data2.ANode;

import java.io.Serializable;

/**
 * How many persons per second may pass through a door.
 */
public interface IDoorFlowrate extends Serializable
{
	/**
	 * SFPE specific flow from the density of the room the persons leave: the peak flow, lower only
	 * where the room is crowded beyond the density of the peak
	 */
	IDoorFlowrate SFPE_FROM_DENSITY = Std.SFPE_FROM_DENSITY;
	/** SFPE maximum specific flow */
	IDoorFlowrate SFPE_SPECIFIC_FLOW = Std.SFPE_SPECIFIC_FLOW;
	/** {@link Param#specific_flowrate_max} times the door width */
	IDoorFlowrate SPECIFIC_FLOW = Std.SPECIFIC_FLOW;
	/** no limit: the door does not queue */
	IDoorFlowrate UNLIMITED = Std.UNLIMITED;

	/**
	 * @param from   the room the persons leave, null for outside
	 * @param width  the door width (m)
	 * @return the flow (persons/s)
	 */
	double getFlowrate(Param p, ANode from, double width);

	/** The standard flow rates (an enum, so they stay unique across snapshots). */
	enum Std implements IDoorFlowrate
	{
		SFPE_FROM_DENSITY {
			@Override
			public double getFlowrate(Param p, ANode from, double width) {
				// Persons coming from outside have no room density, so they get the maximum SFPE
				// flow.
				if (from == null) return SFPE_SPECIFIC_FLOW.getFlowrate(p, null, width);
				// a sparser crowd is limited by its walk to the door, not by the door
				double density = Math.max(from.getDensity(), SFPE_MAX_FLOW_DENSITY);
				// The density is floored at 1.88, so any sparser room gives the peak flow.
				return KnownFuncs.getSpecificFlow(density, KnownFuncs.kForNode(from),
						KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM) * effectiveWidth(width);
			}
		},
		SFPE_SPECIFIC_FLOW {
			@Override
			public double getFlowrate(Param p, ANode from, double width) {
				// For a 0.9 m door: the effective width is 0.9 - 0.3 = 0.6 m, and the flow is 1.32
				// × 0.6 ≈ 0.79 persons/s.
				return SFPE_MAX_SPECIFIC_FLOW * effectiveWidth(width);
			}
		},
		SPECIFIC_FLOW {
			@Override
			public double getFlowrate(Param p, ANode from, double width) {
				// The full width is used here, with no boundary layer taken off.
				return p.specific_flowrate_max * width;
			}
		},
		UNLIMITED {
			@Override
			public double getFlowrate(Param p, ANode from, double width) {
				// Infinite flow: DoorQueue.isQueueable is false for this rate.
				return Double.POSITIVE_INFINITY;
			}
		};

		/** SFPE maximum specific flow through doors (persons/(s·m) of effective width) */
		private static final double SFPE_MAX_SPECIFIC_FLOW = 1.32;
		/** density (persons/m²) at which the SFPE flow is greatest */
		private static final double SFPE_MAX_FLOW_DENSITY = 1.88;
		/** SFPE boundary layer on each side of a door (m) */
		private static final double SFPE_DOOR_BOUNDARY = 0.15;

		private static double effectiveWidth(double width) {
			// Doors 0.3 m wide or less get zero effective width and pass no one.
			return Math.max(0, width - 2 * SFPE_DOOR_BOUNDARY);
		}
	}
}
