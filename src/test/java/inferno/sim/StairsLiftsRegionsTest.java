package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.data2.Occupant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ObjDoubleConsumer;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Stairs and ramps, an elevator and a density region, from the text input. */
public class StairsLiftsRegionsTest {
	/**
	 * Each test's input, and the outputs written beside it, go in a fresh folder that JUnit
	 * removes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Room a (z 0), a 4 m flight up to room b (z H), exits at both ends; TERRAIN on the flight. */
	static final String STAIR = "room a\nstair s 0.18 0.28\nroom b\n"
			+ "v 0 0 0\nv 4 0 0\nv 4 2 0\nv 0 2 0\nv 8 0 H\nv 8 2 H\nv 12 0 H\nv 12 2 H\n"
			+ "tri a 0 1 2\ntri a 0 2 3\ntri s 1 4 5 TERRAIN\ntri s 1 5 2 TERRAIN\ntri b 4 6 7\ntri b 4 7 5\n"
			+ "door d1 a s 1 2\ndoor d2 s b 4 5\ndoor exa a outside 3 0\ndoor exb b outside 6 7\n";

	/**
	 * Ground floor g (z 0, 6 x 4 m, exit ex in its west wall) with the 2 x 2 m lift car east of it
	 * behind discharge door e0, and floor u right above it (z 4) whose door e1 in its east wall leads
	 * into the car.
	 */
	public static String lift() {
		// Floor outline in plan. The west-wall gap from (0, 2.5) to (0, 1.5) is exit ex (vertices
		// 7 and 6). The east-wall gap from (6, 1) to (6, 3) is where the car attaches (vertices 2
		// and 3).
		double[][] xy = { { 0, 0 }, { 6, 0 }, { 6, 1 }, { 6, 3 }, { 6, 4 }, { 0, 4 }, { 0, 2.5 }, { 0, 1.5 } };
		int[][] tris = { { 0, 1, 2 }, { 0, 2, 7 }, { 7, 2, 3 }, { 7, 3, 6 }, { 6, 3, 4 }, { 6, 4, 5 } };
		StringBuilder in = new StringBuilder("room g\nroom u\nroom lift\n");
		for (int z = 0; z <= 4; z += 4) {
			for (double[] p : xy)
				in.append("v ").append(p[0]).append(' ').append(p[1]).append(' ').append(z).append('\n');
			// The car's two far corners are added only at z 0. They become vertices 8 and 9, so
			// floor u's copies start at index 10.
			in.append(z == 0 ? "v 8 1 0\nv 8 3 0\n" : "");
		}
		// k shifts g's triangles by 10 to reuse them for floor u, given the ten vertices written
		// at z 0.
		for (int k = 0; k <= 10; k += 10)
			for (int[] t : tris)
				in.append("tri ").append(k == 0 ? "g" : "u").append(' ').append(t[0] + k).append(' ').append(t[1] + k).append(' ')
						.append(t[2] + k).append('\n');
		// e1 spans 12 and 13, floor u's copies of vertices 2 and 3, so the car's door on u lies
		// straight over e0.
		return in.append("tri lift 2 8 9\ntri lift 2 9 3\ndoor ex g outside 7 6\ndoor e0 g lift 2 3\ndoor e1 u lift 12 13\n")
				.append("elevator lift 1.0 2 5 e0 e1\n").toString();
	}

	/** Runs the input (saved as a file, outputs beside it) to maxTime with all outputs written. */
	SimDriver run(String input, double maxTime, ObjDoubleConsumer<SimDriver> afterStep) throws Throwable {
		// newFile only reserves a unique name. The input is written to that name plus .txt, so
		// outputs derived from its path also land in the temporary folder.
		File f = tmp.newFile();
		File in = new File(f.getPath() + ".txt");
		Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
		SimDriver sim = SimDriver.load(in);
		// Set before init and run so that every step reaches the callback.
		sim.afterStep = t -> afterStep.accept(sim, t);
		// Called before init. summaryRow and the region CSV read the files this turns on.
		sim.writeOutputs();
		sim.init();
		sim.run(maxTime);
		sim.finish();
		return sim;
	}

	/**
	 * Finds the first summary line that starts with the node name and a space. The tests read
	 * columns 1 and 2 as times and column 3 as the number of occupants through the node.
	 */
	static String[] summaryRow(SimDriver sim, String node) throws Exception {
		for (String l : Files.readAllLines(new File(sim.param.out_summary).toPath()))
			if (l.startsWith(node + " "))
				return l.trim().split("\\s+");
		throw new AssertionError("no summary row for " + node);
	}

	@Test
	public void stairAndRampSpeedsFollowKnownFuncsUpAndDownAndTheSummaryListsTheStair() throws Throwable {
		// Rise over run: 0.18 / 0.28 = 0.643. The flight's 4 m run gives a sloped length of 4 ×
		// 1.189 = 4.76 m.
		double slope = 0.18 / 0.28, len = 4 * Math.sqrt(1 + slope * slope), vel = 1.0;
		for (String terrain : new String[] { "stair", "ramp" }) {
			double factor = (terrain.equals("stair") ? KnownFuncs.SFPE_STAIR_FUNCTION : KnownFuncs.SFPE_RAMP_FUNCTION).get(slope);
			for (String occ : new String[] { "occ up 2 1 0 maxVel=1.0\ngoal exit exb\n", "occ down 10 1 H maxVel=1.0\ngoal exit exa\n" }) {
				// H is replaced both in room b's vertices and in the down occupant's z, so b sits
				// at 4 × 0.643 = 2.57 m and that occupant starts on its floor.
				SimDriver sim = run((STAIR + occ).replace("TERRAIN", terrain).replace("H", "" + 4 * slope), 60, (s, t) -> {});
				assertTrue(sim.kb.getOccs().get(0).isDone());
				String[] row = summaryRow(sim, "s");
				// Exactly one occupant passed over the flight, in either direction.
				assertEquals(terrain + " " + occ, 1, Integer.parseInt(row[3]));
				// the speed holds along the sloped floor: time on the flight = its length / speed
				assertEquals(terrain + " " + occ, len / (vel * factor), Double.parseDouble(row[2]) - Double.parseDouble(row[1]), 0.25);
			}
		}
	}

	/**
	 * Floor U (z 2.16) over floor G, a 3 m stair S from U down to G, whose exit ExE lies under U, and a
	 * longer ramp RP from U down to room W with exit ExW.
	 */
	static String twoStoreys() throws Exception {
		return new String(StairsLiftsRegionsTest.class.getResourceAsStream("twostorey.txt").readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void theStairFootLeadsOnUnderTheUpperFloor() throws Throwable {
		// the path turns back under U at the stair foot
		SimDriver sim = run(twoStoreys() + "occ p 3.0 0.75 2.16 maxVel=1.4\ngoal exit\n", 60, (s, t) -> {});
		// A slope of 0.72 over the 3 m run is U's height, 2.16. Along the slope that is 3 × 1.232
		// = 3.70 m.
		double len = 3 * Math.sqrt(1 + 0.72 * 0.72), vel = 1.4 * KnownFuncs.SFPE_STAIR_FUNCTION.get(0.72);
		String[] row = summaryRow(sim, "S");
		assertEquals(len / vel, Double.parseDouble(row[2]) - Double.parseDouble(row[1]), 0.4);
		assertTrue(sim.kb.getOccs().get(0).isDone());
	}

	@Test
	public void whoCannotUseStairsTakesTheRampOrHasNoRoute() throws Throwable {
		// p starts on U. q starts on G at z 0 and wants to reach U.
		SimDriver sim = run(twoStoreys() + "occ p 1.5 2.5 2.16 canUseStairs=false\ngoal exit\n"
				+ "occ q 8 0.5 0 canUseStairs=false\ngoal room U\n", 60, (s, t) -> {});
		// p left by ExW, the exit reached only by the ramp.
		assertEquals(1, EvacuationTest.door(sim.kb, "ExW").getExitedVia());
		assertEquals("none on S", "0", summaryRow(sim, "S")[3]);
		// The test expects q, having no route, to get no agent at all.
		assertFalse("q has no way up but S", sim.kb.getAgents().stream().anyMatch(a -> a.getOcc().name.equals("q")));
	}

	@Test
	public void elevatorCarriesTheWaitingOccupantsDownAndTheyWalkOnToTheExit() throws Throwable {
		// The lift must work with reactive steering both on and off.
		for (String mode : new String[] { "true", "false" }) {
			StringBuilder in = new StringBuilder(lift()).append("param reactive_steering ").append(mode).append('\n');
			// Three occupants on floor u (z 4) at x 2, y 1..3, all headed for ex on the ground.
			for (int y = 1; y <= 3; y++)
				in.append("occ p").append(y).append(" 2 ").append(y).append(" 4\ngoal exit\n");
			Map<String, Double> boarded = new HashMap<>();
			List<Integer> load = new ArrayList<>();
			SimDriver sim = run(in.toString(), 120, (s, t) -> {
				int n = 0;
				for (Occupant o : s.kb.getOccs())
					if (o.curNode != null && o.curNode.name.equals("lift")) {
						n++;
						// putIfAbsent keeps the first step time at which each occupant was seen in
						// the car.
						boarded.putIfAbsent(o.name, t);
					}
				load.add(n);
			});
			KB kb = sim.kb;
			for (Occupant o : kb.getOccs())
				assertTrue(mode + " " + o.name, o.isDone() && o.loc.z == 0);
			assertEquals(3, EvacuationTest.door(kb, "ex").getExitedVia());
			for (String n : new String[] { "e0", "e1", "lift" })
				assertEquals(mode + " " + n, "3", summaryRow(sim, n)[3]);
			// the car (capacity 2) first has to come up 4 m at 1 m/s, then takes two and must go down
			// and up again for the third
			assertTrue(load.stream().allMatch(n -> n <= 2));
			List<Double> ts = new ArrayList<>(boarded.values());
			ts.sort(null);
			// The car needs 4 s to come up 4 m at 1 m/s before the first boarding. The third
			// boards at least 8 s after the second: 4 s down plus 4 s back up.
			assertTrue(mode + " " + ts, ts.get(0) >= 4 && ts.get(2) >= ts.get(1) + 8);
			// the riders leave the car only once it is down: 4 s after boarding
			assertTrue(Double.parseDouble(summaryRow(sim, "e0")[1]) >= ts.get(0) + 4);
		}
	}

	@Test
	public void occupantsWaitingForTheCarStandAtTheLevelDoor() throws Throwable {
		StringBuilder in = new StringBuilder(lift());
		for (int y = 1; y <= 3; y++)
			in.append("occ p").append(y).append(" 2 ").append(y).append(" 4\ngoal exit\n");
		Map<String, Point3d> atDoor = new HashMap<>();
		double[] paced = { 0 };
		SimDriver sim = run(in.toString(), 120, (s, t) -> {
			// Waiting means standing still within 1 m of u's east wall (x > 5). Once recorded, an
			// occupant is followed until it leaves u, and paced holds the largest drift from where
			// it first stood.
			for (Occupant o : s.kb.getOccs())
				if (o.curNode != null && o.curNode.name.equals("u") && (atDoor.containsKey(o.name) || o.loc.x > 5 && o.vel.length() == 0))
					paced[0] = Math.max(paced[0], atDoor.computeIfAbsent(o.name, n -> new Point3d(o.loc)).distance(o.loc));
		});
		// All three were seen waiting on u.
		assertEquals(3, atDoor.size());
		assertTrue("once at e1, stand until the car takes them: " + paced[0], paced[0] < 0.05);
		// each walks about 4 m to e1 and 6 m from the car to the exit
		for (Occupant o : sim.kb.getOccs())
			assertTrue(o.name + " " + o.totalDistanceMeters, o.isDone() && o.totalDistanceMeters < 11.5);
	}

	@Test
	public void regionDensityCsvOnAnUpperFloorIsOccupantsPerArea() throws Throwable {
		// a 4 x 3 m room at z 3 with 6 standing occupants; r1 covers it (any height), r2 the same
		// plan at z 0..1 where nobody is
		StringBuilder in = new StringBuilder("room a\nv 0 0 3\nv 4 0 3\nv 4 3 3\nv 0 3 3\ntri a 0 1 2\ntri a 0 2 3\n");
		in.append("region r1 0 0 4 3\nregion r2 0 0 4 3 0 1\n");
		for (int i = 0; i < 6; i++)
			in.append("occ p").append(i).append(' ').append(0.7 + 1.3 * (i % 3)).append(' ').append(i < 3 ? 0.8 : 2.2).append(" 3\ngoal wait_forever\n");
		SimDriver sim = run(in.toString(), 3, (s, t) -> {});
		List<String> lines = Files.readAllLines(new File(sim.param.out_snapshot_base + "_measurement-regions.csv").toPath());
		assertTrue(lines.get(0).contains("\"r1\"") && lines.get(0).contains("\"r2\""));
		assertTrue(lines.size() >= 3 + 3);
		for (String l : lines.subList(3, lines.size())) {
			String[] c = l.split(",\\s*");
			// r1: 6 occupants / 12 m² = 0.5 per m². Column 3 is read as r2, which must stay 0
			// because nobody stands at z 0..1.
			assertEquals(l, 6 / 12.0, Double.parseDouble(c[1]), 0.005);
			assertEquals(l, 0, Double.parseDouble(c[3]), 0);
		}
	}
}
