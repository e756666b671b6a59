package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;

import javax.vecmath.Point3d;

import org.junit.Test;

/** The rules an evacuation rests on: route choice, door queues, mesh location, crowds. */
public class CoreRulesTest {
	/** A 10 x 6 m room with 1 m exits in its east wall (y 2.5..3.5) and north wall (x 4.5..5.5). */
	static final String TWO_EXITS = "room a\n"
			+ "v 0 0 0\nv 10 0 0\nv 10 2.5 0\nv 10 3.5 0\nv 10 6 0\nv 5.5 6 0\nv 4.5 6 0\nv 0 6 0\n"
			+ "tri a 0 1 2\ntri a 0 2 3\ntri a 0 3 4\ntri a 0 4 5\ntri a 0 5 6\ntri a 0 6 7\n"
			+ "door east a outside 2 3\ndoor north a outside 5 6\n";

	static Occupant occ(KB kb, String name) {
		for (Occupant o : kb.getOccs())
			if (o.name.equals(name))
				return o;
		throw new AssertionError(name);
	}

	/** The exit the occupant left by, from where it finished. */
	static String exitOf(Occupant o) {
		assertTrue(o.name + " finished", o.isDone());
		// Where an occupant finished shows its exit: x past 9.9 is the east wall, y past 5.9 the
		// north wall.
		return o.loc.x > 9.9 ? "east" : o.loc.y > 5.9 ? "north" : "none";
	}

	@Test
	public void routeChoiceTakesTheQuickerExitUnlessOneIsChosen() throws Exception {
		SimDriver sim = new SimDriver(TWO_EXITS
				+ "occ e 8 2 0\ngoal exit\n"              // 2 m from east, 4.6 m from north
				+ "occ n 3 4 0\ngoal exit\n"              // 2.5 m from north, 7 m from east
				+ "occ chosen 4 5 0\ngoal exit east\n");  // north is 1 m away, east 6 m
		sim.init();
		sim.run(60);
		assertEquals("east", exitOf(occ(sim.kb, "e")));
		assertEquals("north", exitOf(occ(sim.kb, "n")));
		// A named goal exit overrides the quicker exit.
		assertEquals("east", exitOf(occ(sim.kb, "chosen")));
	}

	@Test
	public void closedDoorHoldsEveryoneAndReleasesThemInArrivalOrder() throws Exception {
		// a 2 m exit (y 1..3) in the east wall of a 6 x 4 m room; a arrives first, c last
		SimDriver sim = new SimDriver("param reactive_steering false\nroom r\n"
				+ "v 0 0 0\nv 6 0 0\nv 6 1 0\nv 6 3 0\nv 6 4 0\nv 0 4 0\n"
				+ "tri r 0 1 2\ntri r 0 2 3\ntri r 0 3 5\ntri r 3 4 5\ndoor exit1 r outside 2 3\n"
				+ "occ c 1 3 0\ngoal exit\nocc b 3 1.3 0\ngoal exit\nocc a 5 2 0\ngoal exit\n");
		ANode exit = EvacuationTest.door(sim.kb, "exit1");
		// The door is closed from time 0 and reopened by the event at 6.
		sim.kb.addEvent(0.0, new EngineOp.SetDoorClosed(exit, kb -> 6.0));
		sim.kb.addEvent(6.0, new EngineOp.SetDoorClosed(exit, null));
		sim.init();
		// At 5.5 the door is still closed, so all three must be waiting in its positive-direction
		// queue.
		sim.run(5.5);
		assertEquals("all queued", 3, exit.doorQueue.getQueueSize(DoorDir.POSITIVE));
		for (Occupant o : sim.kb.getOccs())
			assertFalse(o.name + " held", o.isDone());
		sim.run(60);
		// Starting at 6 means no one may finish before the reopening. After that, a, b and c must
		// finish in that order, strictly one after another.
		double prev = 6;
		for (String n : new String[] { "a", "b", "c" }) {
			Occupant o = occ(sim.kb, n);
			assertTrue(n + " released after reopening", o.isDone() && o.getFinishTime() > prev);
			prev = o.getFinishTime();
		}
	}

	@Test
	public void meshLocationByHeight() throws Exception {
		// floor lo at z 0, beside it room side, and above it a ramp hi (z 3..4)
		SimDriver sim = new SimDriver("room lo\nroom side\nroom hi\n"
				+ "v 0 0 0\nv 4 0 0\nv 4 4 0\nv 0.3 4 0\nv 4 8 0\nv 0 0 3\nv 4 0 3\nv 4 4 4\nv 0 4 4\n"
				+ "tri lo 0 1 2\ntri lo 0 2 3\ntri side 3 2 4\ntri hi 5 6 7\ntri hi 5 7 8\n"
				+ "door out lo outside 1 2\ndoor d lo side 2 3\n");
		Mesh mesh = sim.kb.getMesh();
		// The points (1,1,0) and (1,1,3) share x and y; only the height separates lo from hi.
		ANode lo = mesh.getTri(new Point3d(1, 1, 0)).node, hi = mesh.getTri(new Point3d(1, 1, 3)).node;
		assertEquals("lo", lo.name);
		assertEquals("hi", hi.name);
		// At y 2 the ramp hi is at z 3.5. A point 0.9 above lo or 0.9 below hi is located on that
		// floor; 1.6 above lo and 1.9 below hi matches neither.
		assertSame(lo, mesh.getTri(new Point3d(1, 2, 0.9)).node);
		assertSame(hi, mesh.getTri(new Point3d(1, 2, 2.6)).node);
		assertNull("between the floors", mesh.getTri(new Point3d(1, 2, 1.6)));
		assertNull("outside", mesh.getTri(new Point3d(5, 1, 0)));
		TriPoint tp = mesh.projectToMesh(new Point3d(1, 2, 3.2));
		assertSame(hi, tp.tri.node);
		// A point 0.3 below the ramp is projected up onto it at 3.5.
		assertEquals(3.5, tp.p.z, 1e-9);
		assertEquals(0, mesh.projectToMesh(new Point3d(1, 2, 0.5)).p.z, 0);
		assertNull(mesh.projectToMesh(new Point3d(1, 2, 1.6)));
		// The edge of lo from vertex 0 to vertex 3 passes x ≈ 0.29 at y 3.9, so (0.1,3.9) lies
		// outside the mesh.
		assertNull(mesh.projectToMesh(new Point3d(0.1, 3.9, 0)));

	}

	@Test
	public void steeringCrowdLeavesThroughOneNarrowExit() throws Exception {
		// 40 people in an 8 x 8 m room with one 1 m exit: the jam takes the steering's free passes
		StringBuilder in = new StringBuilder("room a\nv 0 0 0\nv 8 0 0\nv 8 3.5 0\nv 8 4.5 0\nv 8 8 0\nv 0 8 0\n"
				+ "tri a 0 1 2\ntri a 0 2 3\ntri a 0 3 5\ntri a 3 4 5\ndoor exit1 a outside 2 3\n");
		for (int i = 0; i < 40; i++)
			in.append("occ p").append(i).append(' ').append(1 + i / 8).append(' ').append(0.6 + i % 8 * 0.97).append(" 0\ngoal exit\n");
		SimDriver sim = new SimDriver(in.toString());
		sim.init();
		sim.run(90);
		double first = Double.POSITIVE_INFINITY, last = 0;
		for (Occupant o : sim.kb.getOccs()) {
			assertTrue(o.name + " finished", o.isDone());
			first = Math.min(first, o.getFinishTime());
			last = Math.max(last, o.getFinishTime());
		}
		// no more than 2.5 persons/s through 1 m, and no long stall
		assertTrue("took " + (last - first), last - first > 39 / 2.5 && last < 60);
	}

	@Test
	public void onewayDoorRefusesTheOtherDirection() throws Exception {
		// d1 lets people only from b into a; the exit is in b
		String in = EvacuationTest.example().replaceAll("(?s)\nocc .*", "\n").replace("door d1 a b 3 4", "door d1 b a 3 4 oneway")
				+ "occ obeys 2 2 0\ngoal exit\nocc ignores 2 1 0 obeyOnewayDoors=false\ngoal exit\n";
		for (String mode : new String[] { "true", "false" }) {
			SimDriver sim = new SimDriver("param reactive_steering " + mode + "\n" + in);
			sim.init();
			sim.run(40);
			assertFalse(mode, occ(sim.kb, "obeys").isDone());
			// Under either steering mode, "obeys" must stay in the node at (2,2,0).
			assertSame(mode, sim.kb.getMesh().getTri(new Point3d(2, 2, 0)).node, occ(sim.kb, "obeys").curNode);
			assertTrue(mode, occ(sim.kb, "ignores").isDone());
		}
	}
}
