/*
 * Builds small simulations from the text input of ROOM plus a few occupants, calls init without
 * running them, and probes single parts of the reactive steering: the occupant-avoidance cost
 * term, the speed cap from InvSteerUtil.getMaxVel, and the seek curve of a vehicle. The helpers
 * find an agent by occupant name and wrap it in an OccInfo with a chosen current speed. The
 * vehicle test changes the static VehicleAgent.percentage, so it restores the old value in a
 * finally block.
 */
package inferno.sim.steering.inverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import inferno.SimDriver;
import inferno.geom.SeekCurve;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

import org.junit.Test;

import thunderheadeng.util.Filters;

/** The cost terms and speed limits of the reactive steering. */
public class SteeringTest {
	/** A 12 x 6 m room with a 1 m exit in its east wall (y 2.5..3.5). */
	static final String ROOM = "room a\nv 0 0 0\nv 12 0 0\nv 12 2.5 0\nv 12 3.5 0\nv 12 6 0\nv 0 6 0\n"
			+ "tri a 0 1 2\ntri a 0 2 3\ntri a 0 3 5\ntri a 3 4 5\ndoor exit1 a outside 2 3\n";

	/**
	 * Linear search over the KB's agents by occupant name; it fails the test instead of returning
	 * null when no name matches.
	 */
	static OccAgent agent(SimDriver sim, String name) {
		for (OccAgent a : sim.kb.getAgents())
			if (a.getOcc().name.equals(name))
				return a;
		throw new AssertionError(name);
	}

	/**
	 * Takes the radius and priority from the agent, accepts every filter id and rejects none, and
	 * passes currVel as the current speed in the cached data.
	 */
	static OccInfo info(OccAgent a, double currVel) {
		return new OccInfo(a, a.getRadius(), a.getOcc().priority, Filters.acceptAll(), Filters.rejectAll(),
				new OccInfo.CachedData(1, currVel));
	}

	@Test
	public void avoidOccsThatReportsNoCostHasNoOpinionButListsTheBlocker() throws Exception {
		// Occupant b stands 1 m east of a on the line y = 3, between a and the exit.
		SimDriver sim = new SimDriver(ROOM + "occ a 2 3 0\ngoal exit\nocc b 3 3 0\ngoal exit\n");
		sim.init();
		OccAgent a = agent(sim, "a");
		SeekCurve curve = a.getAiCore().getSteering(a).generateSeekCurve(sim.kb, a);
		Vector3d east = new Vector3d(1, 0, 0);
		OccInfo oi = info(a, 0);
		SeekInfo si = new SeekInfo(curve, east, true);
		// Sense range 5, with one agent filter under the AvoidOccs id that accepts all agents
		// within 5 and an angle of Math.PI.
		Senses senses = new Senses(sim.kb, new Senses.Memory(), a, curve.curve, curve.wallSlider, 5,
				Collections.singletonList(new Senses.AgentFilter(AvoidOccs.FILTERID, Filters.acceptAll(), 5, Math.PI)));
		List<OccAgent> blocking = new ArrayList<>();
		// A null cost means no opinion; the blocking list is still filled, here with b alone.
		assertNull(new AvoidOccs(sim.kb, oi, senses, si, 0, false).getCost(sim.kb, oi, senses, si, east, false, 0, blocking));
		assertEquals(Collections.singletonList(agent(sim, "b")), blocking);
	}

	@Test
	public void maxVelBelowTheCurrentSpeedSlowsTheOccupant() throws Exception {
		SimDriver sim = new SimDriver(ROOM + "occ a 2 3 0 maxVel=1 accelFactor=1\ngoal exit\n");
		sim.init();
		// at 1 m/s, 0.1 m ahead, accelerating and stopping at 1 m/s2: v^2 = 0.1 + 1/2
		assertEquals(Math.sqrt(0.6), InvSteerUtil.getMaxVel(sim.kb, info(agent(sim, "a"), 1), 1, 1, 0.1), 1e-9);
	}

	@Test
	public void vehicleSeekCurveReachesBackOneAndAHalfBodyLengths() throws Exception {
		// The field is static and shared by every test in the JVM, so its value is saved first.
		double old = VehicleAgent.percentage;
		VehicleAgent.percentage = 1;
		try {
			SimDriver sim = new SimDriver(ROOM + "occ v 4 3 0\ngoal exit\n");
			sim.init();
			OccAgent v = agent(sim, "v");
			SeekCurve curve = v.getAiCore().getSteering(v).generateSeekCurve(sim.kb, v);
			// the control point lies the reach-back behind the seek point: the end tangent is twice that
			double length = v.getOcc().bodyShape.getLength();
			assertEquals(2 * 1.5 * length, curve.curve.getTangent(1).length(), 1e-6);
		} finally {
			// Restored even when an assertion fails, so later tests see the old value.
			VehicleAgent.percentage = old;
		}
	}
}
