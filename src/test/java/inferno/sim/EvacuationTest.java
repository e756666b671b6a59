package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.data2.ANode;
import inferno.data2.Occupant;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

/** A model evacuates in steering mode and in SFPE mode. */
public class EvacuationTest {
	/** One 6 x 4 m room with a 1 m exit in its east wall (y 1.5..2.5). */
	static final String ONE_ROOM = "room a\n"
			+ "v 0 0 0\nv 6 0 0\nv 6 1.5 0\nv 6 2.5 0\nv 6 4 0\nv 0 4 0\n"
			+ "tri a 0 1 2\ntri a 0 2 3\ntri a 0 3 5\ntri a 3 4 5\n"
			+ "door exit1 a outside 2 3\n";

	static String example() throws Exception {
		return new String(Files.readAllBytes(Paths.get("examples/two_rooms.txt")), "UTF-8");
	}

	static ANode door(KB kb, String name) {
		for (ANode d : kb.getDoorNodes())
			if (d.name.equals(name))
				return d;
		throw new AssertionError(name);
	}

	@Test
	public void steeringModeEveryoneWalksThroughTheDoorToTheExit() throws Exception {
		// same speed, no waiting, in a row at growing distances from the exit: two in room a, two in b
		StringBuilder in = new StringBuilder(example().replaceAll("(?s)\nocc .*", "\n"));
		// x 1 and 3.5 lie in room a, 6.5 and 9 in room b, all on y 2, the exit's centre line.
		double[] xs = { 1, 3.5, 6.5, 9 };
		for (int i = 0; i < xs.length; i++)
			in.append("occ p").append(i).append(' ').append(xs[i]).append(" 2 0\ngoal exit\n");
		SimDriver sim = new SimDriver(in.toString());
		assertTrue(sim.param.reactive_steering);
		sim.init();
		sim.run(120);

		Point3d exit = new Point3d(10.2, 2, 0);
		List<Occupant> occs = sim.kb.getOccs();
		for (int i = 0; i < occs.size(); i++) {
			Occupant o = occs.get(i);
			assertTrue(o.name + " finished", o.isDone());
			assertTrue(o.name + " walked at least the straight line",
					o.totalDistanceMeters >= exit.distance(new Point3d(xs[i], 2, 0)) - o.radius);
			if (i > 0)
				assertTrue("exit times shrink with distance", o.getFinishTime() < occs.get(i - 1).getFinishTime());
		}
		// Only the two starting in room a pass d1.
		assertEquals(2, door(sim.kb, "d1").getTotalUsage());
		assertEquals(4, door(sim.kb, "exit1").getExitedVia());
	}

	@Test
	public void sfpeModeExitQueueHoldsTheFlowRate() throws Exception {
		StringBuilder in = new StringBuilder("param reactive_steering false\n").append(ONE_ROOM);
		for (int x = 1; x <= 4; x++)
			for (int y = 1; y <= 3; y++)
				in.append("occ p").append(x).append(y).append(' ').append(x).append(' ').append(y).append(" 0\ngoal exit\n");
		SimDriver sim = new SimDriver(in.toString());
		sim.init();
		sim.run(60);

		List<Double> times = new ArrayList<>();
		for (Occupant o : sim.kb.getOccs()) {
			assertTrue(o.name, o.isDone());
			times.add(o.getFinishTime());
		}
		Collections.sort(times);
		// SFPE: 1.32 persons/s per metre of effective width (1 m less 0.15 m on each side)
		double flow = 1.32 * (1 - 0.3);
		for (int i = 1; i < times.size(); i++)
			assertTrue("gap " + i, times.get(i) - times.get(i - 1) >= 1 / flow - sim.param.dt_init);
		// and the queue really was the limit: the last one left no later than the flow allows
		assertEquals((times.size() - 1) / flow, times.get(times.size() - 1) - times.get(0), 0.5);
	}

	@Test
	public void doorFlowFromDensitySlowsOnlyACrowdDenserThanThePeakFlow() throws Exception {
		// b reaches the door alone, after a: the rule holds it no longer than the default one
		double[] b = new double[2];
		for (int i = 0; i < 2; i++) {
			// b[0] is taken with the density rule on, b[1] with it off.
			SimDriver sim = new SimDriver("param reactive_steering false\nparam door_flow_from_density " + (i == 0) + "\n"
					+ ONE_ROOM + "occ a 5.5 2 0\ngoal exit\nocc b 2 2 0\ngoal exit\n");
			sim.init();
			sim.run(60);
			b[i] = sim.kb.getOccs().get(1).getFinishTime();
		}
		assertEquals(b[1], b[0], 1e-9);
		// 18 in a 3 x 2 m room (3 /m²) with a 1 m exit: once the first is out, the SFPE flow at 17 / 6 m²
		StringBuilder in = new StringBuilder("param reactive_steering false\nparam door_flow_from_density true\nroom a\n"
				+ "v 0 0 0\nv 3 0 0\nv 3 0.5 0\nv 3 1.5 0\nv 3 2 0\nv 0 2 0\n"
				+ "tri a 0 1 2\ntri a 0 2 3\ntri a 0 3 5\ntri a 3 4 5\ndoor exit1 a outside 2 3\n");
		for (int i = 0; i < 18; i++)
			in.append("occ p").append(i).append(' ').append(0.25 + 0.5 * (i / 3)).append(' ').append(0.33 + 0.67 * (i % 3)).append(" 0\ngoal exit\n");
		SimDriver sim = new SimDriver(in.toString());
		sim.init();
		sim.run(60);
		List<Double> times = new ArrayList<>();
		for (Occupant o : sim.kb.getOccs())
			times.add(o.getFinishTime());
		Collections.sort(times);
		// After the first leaves, 17 remain in the 6 m² room; the 0.7 m effective width is applied
		// as above.
		double flow = KnownFuncs.getSpecificFlow(17 / 6.0, KnownFuncs.kForOpen(), KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM) * (1 - 0.3);
		// Only the first gap is checked, to two steps.
		assertEquals(1 / flow, times.get(1) - times.get(0), 2 * sim.param.dt_init);
	}
}
