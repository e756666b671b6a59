/*
 * Runs small models through SimDriver and checks goal lists, AI cores, scheduled events,
 * controlled agents and vehicle agents. Most tests track each agent's place, goal index and room
 * after every step and read that track. The pause and pushed-op tests drive the engine from a
 * second thread. The vehicle tests change the static VehicleAgent.percentage or IS_ATTACHABLE and
 * restore it in finally, and the last two call preMove, update and the vehicle updates by hand in
 * a fixed order to reach a given reservation state. run(t) runs up to time t, not for t seconds.
 */
package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AttachToAgentGoal;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PassiveModeGoal;
import inferno.sim.ai.DefaultAiCore;
import inferno.sim.ai.LostAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import thunderheadeng.util.Pair;

/** Goal lists, AI cores, scheduled events, controlled and vehicle agents. */
public class GoalsAiEventsTest {
	/** examples/two_rooms.txt without its occupants: exit1 in room b's east wall (x 10.2, y 1.5..2.5). */
	static String model() throws Exception {
		// Removes everything from the first occupant line to the end, so any events after it are
		// dropped too.
		return EvacuationTest.example().replaceAll("(?s)\nocc .*", "\n");
	}

	/** The same with a second exit, exit0, the whole west wall of room a (x 0). */
	static String twoExits() throws Exception {
		return model() + "door exit0 a outside 0 7\n";
	}

	/** Per occupant name, after each step: {t, x, y, goal index, 1 if in a room else 0}. */
	static Map<String, List<double[]>> track(SimDriver sim) {
		Map<String, List<double[]>> h = new HashMap<>();
		// Sets afterStep, replacing any hook already there. The map fills as the run goes, and an
		// agent gets its list at its first sampled step.
		sim.afterStep = t -> {
			for (OccAgent a : sim.kb.getAgents())
				h.computeIfAbsent(a.getOcc().name, n -> new ArrayList<>())
						.add(new double[] { t, a.getPos().x, a.getPos().y, a.getGoalIx(), a.getOcc().curNode == null ? 0 : 1 });
		};
		return h;
	}

	/** The sample at the first step ending at or after t. */
	static double[] at(List<double[]> h, double t) {
		for (double[] s : h)
			if (s[0] >= t - 1e-9)
				return s;
		throw new AssertionError("no sample at " + t);
	}

	/** The time the goal index first reached ix. */
	static double reached(List<double[]> h, int ix) {
		for (double[] s : h)
			if (s[3] >= ix)
				return s[0];
		throw new AssertionError("goal " + ix + " never reached");
	}

	static double dist(double[] s, double x, double y) {
		return Math.hypot(s[1] - x, s[2] - y);
	}

	static Occupant occ(KB kb, String name) {
		for (Occupant o : kb.getOccs())
			if (o.name.equals(name))
				return o;
		throw new AssertionError(name);
	}

	static OccAgent agent(KB kb, String name) {
		// Uses getAllAgentsEver so later checks can still reach an agent after it has left, as
		// with req below.
		for (OccAgent a : kb.getAllAgentsEver())
			if (a.getOcc().name.equals(name))
				return a;
		throw new AssertionError(name);
	}

	/** A helper's AssistOccupantsGoal over the vehicles, each met where it stands. */
	static AssistOccupantsGoal assist(KB kb, OccAgent helper, AssistOccupantsGoal.OrderGoalsBy order, VehicleAgent... vehicles) {
		// Each pair is an attach goal at the vehicle's current triangle and place, followed by a
		// passive-mode goal for that vehicle.
		ArrayList<Pair<IGoal, IGoal>> goals = new ArrayList<>();
		for (VehicleAgent v : vehicles)
			goals.add(new Pair<>(new AttachToAgentGoal(v, new TriPoint(v.getOcc().tri, v.getPos()), 1, kb), new PassiveModeGoal(v, kb)));
		return new AssistOccupantsGoal(goals, kb, helper, order);
	}

	@Test
	public void goalListsRunInOrder() throws Exception {
		// g1's goals have indices 0 to 5: point, wait 3, room b, wait_until 20, wait_interval 10,
		// exit. Reaching index k means goal k-1 is done.
		SimDriver sim = new SimDriver(twoExits()
				+ "occ g1 1 2 0\ngoal point 4 1 0\ngoal wait 3\ngoal room b\ngoal wait_until 20\ngoal wait_interval 10\ngoal exit\n"
				+ "occ g2 2 2 0\ngoal exit exit1\n" // the far exit, as chosen
				+ "occ g3 2 3 0\ngoal exit\n" // the near one
				+ "occ g4 3 1 0\ngoal wait_inside b\ngoal exit\n" // never in b: waits
				+ "occ g5 7 1 0\ngoal wait_inside b\ngoal wait_forever\n"
				+ "occ g6 9.5 2 0\ngoal room b\ngoal wait 5\ngoal exit\n"); // faces the exit while waiting
		Map<String, List<double[]>> h = track(sim);
		sim.init();
		sim.run(40);
		double dt = sim.param.dt_init;

		List<double[]> g1 = h.get("g1");
		// tPoint, tWaited and tRoom are the times goals 0, 1 and 2 finished.
		double tPoint = reached(g1, 1), tWaited = reached(g1, 2), tRoom = reached(g1, 3);
		assertTrue(dist(at(g1, tPoint), 4, 1) < 0.6);
		assertEquals("waited 3 s", 3, tWaited - tPoint, 2 * dt);
		assertTrue("stood while waiting", dist(at(g1, tWaited), 4, 1) < 0.6);
		assertTrue("in room b", at(g1, tRoom)[1] > 5.2);
		// wait_interval 10 starts at 20 and runs to the next multiple of 10, so index 5 comes at
		// 30.
		assertEquals("until time 20", 20, reached(g1, 4), 2 * dt);
		assertEquals("until the next multiple of 10", 30, reached(g1, 5), 2 * dt);
		// From reaching room b until the exit goal, every sample must be inside b (x past 5.2) and
		// in a room node.
		for (double[] s : g1)
			if (s[0] >= tRoom && s[3] < 5)
				assertTrue("waits inside the room it sought", s[1] > 5.2 && s[4] == 1);
		// g6 starts in b, so its room goal ends at once; during its first 5 s it must stay in a
		// room.
		for (double[] s : h.get("g6"))
			assertTrue("waits in the room", s[0] > 5 || s[4] == 1);
		assertTrue(occ(sim.kb, "g6").getFinishTime() > 5);
		Occupant o1 = occ(sim.kb, "g1");
		assertTrue(o1.isDone() && o1.getFinishTime() > 30);

		// g2 walks to the far exit it names and arrives more than 3 s after g3, which takes the
		// near west exit.
		assertTrue(occ(sim.kb, "g2").getFinishTime() > occ(sim.kb, "g3").getFinishTime() + 3);
		assertTrue("g2 by exit1", occ(sim.kb, "g2").loc.x > 10);
		assertTrue("g3 by exit0", occ(sim.kb, "g3").loc.x < 0.5);
		assertEquals("g1, g2, g3 and g6", 4, EvacuationTest.door(sim.kb, "exit0").getExitedVia()
				+ EvacuationTest.door(sim.kb, "exit1").getExitedVia());

		// g4 starts in room a and never enters b, so wait_inside b never ends: its goal index
		// stays 0 and it stays within 0.2 m of (3, 1).
		List<double[]> g4 = h.get("g4");
		assertFalse(occ(sim.kb, "g4").isDone());
		assertEquals(0, g4.get(g4.size() - 1)[3], 0);
		assertTrue("stays put", dist(g4.get(g4.size() - 1), 3, 1) < 0.2);
		// g5 starts at (7, 1), already in b, so its first goal ends within two steps; wait_forever
		// then keeps it from finishing.
		assertTrue("already inside: on at once", reached(h.get("g5"), 1) <= 2 * dt);
		assertFalse(occ(sim.kb, "g5").isDone());
		// g4 and g5 never finish, so the run lasts its full 40 s.
		assertEquals(40, sim.engine.t(), 0.1);
	}

	@Test
	public void everyWaitStandsStillInSteeringMode() throws Exception {
		// At 3.9 s all five waits are still running. w1 waits 4 s, w2 waits until time 4, and w3
		// waits until the next multiple of 4. w4 is in room a and never in b, and w5 waits
		// forever.
		SimDriver sim = new SimDriver(model() + "occ w1 1 1 0\ngoal wait 4\ngoal exit\nocc w2 1 3 0\ngoal wait_until 4\n"
				+ "occ w3 3 1 0\ngoal wait_interval 4\nocc w4 3 3 0\ngoal wait_inside b\nocc w5 8 3 0\ngoal wait_forever\n");
		Map<String, List<double[]>> h = track(sim);
		sim.init();
		sim.run(3.9);
		// Each sample is compared with the agent's first one; 0.03 m is the drift allowed.
		for (List<double[]> w : h.values())
			for (double[] s : w)
				assertTrue("stands, alone: t=" + s[0], dist(s, w.get(0)[1], w.get(0)[2]) < 0.03);
		assertEquals(5, h.size());
		assertEquals(0, occ(sim.kb, "w5").totalDistanceMeters, 0.03);
	}

	@Test
	public void aiCoresSetByEvents() throws Exception {
		// The events at time 0 set the cores. relate at 1 gives req its helper, and hurt returns
		// to the default core at 8. req2 is related to helper2 at 1 and unrelated at 2.
		SimDriver sim = new SimDriver(model()
				+ "occ lost 2 1 0\ngoal exit\n"
				+ "occ hurt 2 3 0\ngoal exit\n"
				+ "occ req 7 1 0\ngoal exit\n"
				+ "occ helper 6 3 0\ngoal wait 3\ngoal exit\n"
				+ "occ req2 3 2 0\ngoal exit\n"
				+ "occ helper2 4 3 0\ngoal exit\n"
				+ "event 0 ai lost lost\nevent 0 ai severe_injury hurt\nevent 0 ai req_assisted req req2\n"
				+ "event 1 relate req helper\nevent 8 ai default hurt\n"
				+ "event 1 relate req2 helper2\nevent 2 unrelate req2 helper2\n");
		Map<String, List<double[]>> h = track(sim);
		sim.init();
		sim.run(30);

		// Agents that are done or outside any room add nothing. The total must equal the sum of
		// occupants over room nodes, which shows that cores set before init left the room counts
		// intact.
		int inRooms = 0; // cores set at time zero, before agent init: the rooms still count them
		for (OccAgent a : sim.kb.getAgents())
			inRooms += a.isDone() || a.getOcc().curNode == null ? 0 : 1;
		assertEquals(inRooms, sim.kb.getNodes().stream().mapToInt(n -> n.isDoor() ? 0 : n.getNumOccupants()).sum());
		assertTrue(agent(sim.kb, "lost").getAiCore() instanceof LostAiCore);
		assertFalse("a lost occupant waits forever", occ(sim.kb, "lost").isDone());

		List<double[]> hurt = h.get("hurt");
		// At 7.9 s, still before the event at 8, hurt has not moved from (2, 3).
		assertTrue("stands still while injured", dist(at(hurt, 7.9), 2, 3) < 1e-6);
		assertTrue(occ(sim.kb, "hurt").isDone() && occ(sim.kb, "hurt").getFinishTime() > 8);

		List<double[]> req = h.get("req");
		// Before the relate event at 1, req stands at (7, 1). By 2.9 s it is within 1 m of (6, 3),
		// where helper spends its 3 s wait.
		assertTrue("no helper yet: stands still", dist(at(req, 0.9), 7, 1) < 1e-6);
		assertTrue("follows the helper", dist(at(req, 2.9), 6, 3) < 1);
		double tHelper = occ(sim.kb, "helper").getFinishTime(), tReq = occ(sim.kb, "req").getFinishTime();
		// req leaves after helper, but within 3 s of it.
		assertTrue(tHelper < tReq && tReq < tHelper + 3);
		OccAgent reqA = agent(sim.kb, "req");
		// Once out, req is back on the default core, and neither side keeps the relation.
		assertTrue("handed back once at the exit", reqA.getAiCore() instanceof DefaultAiCore);
		assertNull(reqA.getRelation(IRelation.AssistedBy.class));
		assertNull(agent(sim.kb, "helper").getRelation(IRelation.Assisting.class));

		List<double[]> req2 = h.get("req2");
		// Helped from 1 to 2 s, req2 moves more than 0.3 m. After the unrelate it stands still
		// from 3 s to 29 s, still on its assisted core.
		assertTrue("moved while helped", dist(at(req2, 2), 3, 2) > 0.3);
		assertTrue("unrelated: stands again", dist(at(req2, 3), at(req2, 29)[1], at(req2, 29)[2]) < 1e-6);
		assertTrue(agent(sim.kb, "req2").getAiCore() instanceof ReqAssistedByAiCore);
		assertNull(agent(sim.kb, "helper2").getRelation(IRelation.Assisting.class));
	}

	@Test
	public void eventsChangeRoutes() throws Exception {
		// A heads for the near exit0, which is closed from 1 to 3 s. B, at 0.5 m/s, faces a
		// blockage of tris 4 and 5 from 4 to 7 s. C walks at a quarter of its speed over tris 6 to
		// 11 from time 0.
		SimDriver sim = new SimDriver(twoExits()
				+ "occ A 3 2 0\ngoal exit\nevent 1 close exit0\nevent 3 open exit0\n"
				+ "occ B 2 1 0 maxVel=0.5\ngoal exit exit1\nevent 4 block pass 4 5\nevent 7 unblock pass\n"
				+ "occ C 7 3 0\ngoal exit exit1\nevent 0 speed 0.25 6 7 8 9 10 11\n");
		Map<String, List<double[]>> h = track(sim);
		sim.init();
		sim.run(60);

		List<double[]> a = h.get("A"), b = h.get("B");
		double x1 = at(a, 1)[1];
		assertTrue("first west", x1 < 2.2);
		// Between 1 and 3 s A turns east and gains more than 1 m of x; after the reopening it
		// still leaves by exit0.
		assertTrue("closed: turns to the other exit", at(a, 3)[1] > x1 + 1);
		assertEquals("reopened: back to it", 1, EvacuationTest.door(sim.kb, "exit0").getExitedVia());

		// At 4 s B has not yet reached x 4.5, so the blockage lies ahead of it; from 4.2 to 6.9 s
		// it stays within 0.01 m.
		assertTrue(at(b, 4)[1] < 4.5);
		assertTrue("blocked: stands", dist(at(b, 4.2), at(b, 6.9)[1], at(b, 6.9)[2]) < 0.01);
		assertTrue("unblocked: on", at(b, 9)[1] > at(b, 7)[1] + 0.5);
		assertTrue(occ(sim.kb, "B").isDone());

		Occupant c = occ(sim.kb, "C");
		// The straight line from (7, 3) to the exit at (10.2, 2) is about 3.35 m less the radius.
		// At a quarter of maxVel, even 90 % of that time is a lower bound for the finish.
		double straight = new Point3d(7, 3, 0).distance(new Point3d(10.2, 2, 0)) - c.radius;
		assertTrue("a quarter of the speed", c.getFinishTime() > 0.9 * straight / (0.25 * c.maxVel));
	}

	@Test
	public void eventsOnAgents() throws Exception {
		// D is idle from 1 to 3 s. F is made to leave by exit1 at 5 s. E is added at 4 s with its
		// own goal line.
		SimDriver sim = new SimDriver(model()
				+ "occ D 1 1 0\ngoal exit\nevent 1 idle true\nevent 3 idle false\n"
				+ "occ F 1 3 0\ngoal exit\nevent 5 leave F exit1\n"
				+ "event 4 add E 3 3 0 maxVel=1.5\ngoal exit\n");
		Map<String, List<double[]>> h = track(sim);
		sim.init();
		sim.run(60);

		List<double[]> d = h.get("D");
		assertTrue("held idle", dist(at(d, 1.05), at(d, 2.95)[1], at(d, 2.95)[2]) < 1e-6);
		assertTrue("moves again", dist(at(d, 4), at(d, 3)[1], at(d, 3)[2]) > 0.5);

		Occupant f = occ(sim.kb, "F");
		// leave finishes F at 5 s while it is still short of x 9, far from exit1.
		assertEquals("left at once, from afar", 5, f.getFinishTime(), 0.1);
		assertTrue(at(h.get("F"), 4.9)[1] < 9);

		List<double[]> e = h.get("E");
		// E's first sample comes at 4 s at its given place, and it takes index 2, after D and F.
		assertEquals("added at 4", 4, e.get(0)[0], 0.1);
		assertTrue(dist(e.get(0), 3, 3) < 0.1);
		assertEquals(3, sim.kb.getOccs().size());
		assertEquals("its index in the KB", 2, occ(sim.kb, "E").id);
		assertTrue(occ(sim.kb, "E").isDone());
		assertEquals("D, E and F", 3, EvacuationTest.door(sim.kb, "exit1").getExitedVia());
	}

	@Test
	public void leavingByAnExitTheGoalDoesNotNameFinishesToo() throws Exception {
		// g's goal names exit0 and w only waits, yet each event makes it leave by the door the
		// event names, at exactly 1 s and 2 s.
		SimDriver sim = new SimDriver(twoExits() + "occ g 3 2 0\ngoal exit exit0\nocc w 7 2 0\ngoal wait_forever\n"
				+ "event 1 leave g exit1\nevent 2 leave w exit0\n");
		sim.init();
		sim.run(10);
		assertEquals(1, occ(sim.kb, "g").getFinishTime(), 1e-9);
		assertEquals(2, occ(sim.kb, "w").getFinishTime(), 1e-9);
		assertEquals(1, EvacuationTest.door(sim.kb, "exit0").getExitedVia());
		assertEquals(1, EvacuationTest.door(sim.kb, "exit1").getExitedVia());
	}

	@Test
	public void aBlockageIsAWallForTheWalker() throws Exception {
		// tris 6 and 7: room b below y 1.5
		SimDriver sim = new SimDriver(model() + "occ p 1 1 0\ngoal wait_forever\nevent 0 block low 6 7\n");
		sim.init();
		// The controlled agent starts at (6, 2.5) and is steered due south. It must stop 1 m on,
		// at y 1.5, the edge of the blockage.
		OccAgent c = sim.kb.addControlledAgent("c", "", new Point3d(6, 2.5, 0), 0.25, 1.2, new Vector3d(0, -1, 0));
		((ControlledOccGoal.Controls) c.getAiCore().getSteering(c)).set(new Vector3d(0, -1, 0), 0);
		sim.run(3);
		assertEquals("stopped at the blockage", 1.5, c.getPos().y, 0.01);
	}

	/** PauseEngine: Engine.checkPause then holds the engine thread until resume(). */
	@Test(timeout = 60000)
	public void pauseEventHoldsTheEngineUntilResumed() throws Exception {
		SimDriver sim = new SimDriver(model() + "occ p 1 2 0\ngoal exit\nevent 2 pause\n");
		sim.init();
		Throwable[] err = { null };
		// run blocks while the engine is paused, so it goes on another thread; any throwable is
		// kept and checked after join.
		Thread th = new Thread(() -> {
			try {
				sim.run(60);
			} catch (Throwable t) {
				err[0] = t;
			}
		});
		th.start();
		// Once paused, the time must not change over 300 ms and must equal the event's 2 s. resume
		// then lets run finish and p leave.
		while (!sim.engine.isPaused())
			Thread.sleep(10);
		Thread.sleep(300);
		double t = sim.engine.t();
		Thread.sleep(300);
		assertEquals("held", t, sim.engine.t(), 0);
		assertEquals(2, t, 0.1);
		assertTrue(th.isAlive());
		sim.engine.resume();
		th.join();
		assertNull(err[0]);
		assertTrue(occ(sim.kb, "p").isDone());
	}

	/** EngineOp pushed with wait from another thread: the engine runs it, then the caller goes on. */
	@Test(timeout = 20000)
	public void opPushedWithWaitRunsOnTheNextStep() throws Exception {
		SimDriver sim = new SimDriver(model() + "occ p 1 2 0\ngoal wait_forever\n");
		sim.init();
		boolean[] ran = { false };
		// pushOp with wait true blocks the pusher until the engine runs the op. Waiting for
		// WAITING makes sure the op is queued before run is called. The thread is a daemon, so a
		// hang cannot keep the JVM alive.
		Thread pusher = new Thread(() -> sim.engine.pushOp(engine -> ran[0] = true, true));
		pusher.setDaemon(true);
		pusher.start();
		while (pusher.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		// Running to time 0 is enough for the engine to run the queued op and release the pusher.
		sim.run(0);
		pusher.join();
		assertTrue(ran[0]);
	}

	/** showVis from a thread that is not the event thread opens the debug window. */
	@Test(timeout = 30000)
	public void showVisFromAnotherThreadOpensTheDebugWindow() throws Exception {
		SimDriver sim = new SimDriver(model() + "occ p 1 2 0\ngoal wait_forever\n");
		// Called from the test thread, not the event thread; the window must be showing on return.
		sim.engine.showVis();
		assertTrue(sim.param.show_vis && sim.engine.getGLView().isShowing());
		// Disposed on the event thread, and this thread waits until that is done.
		EventQueue.invokeAndWait(sim.engine.getGLView()::dispose);
	}

	@Test
	public void controlledAgentMovesWhereSteered() throws Exception {
		SimDriver sim = new SimDriver(model() + "occ p 1 1 0\ngoal wait_forever\n");
		sim.init();
		// Starts at (6, 2) facing +x. With its controls unset it must not move during the first
		// second.
		OccAgent c = sim.kb.addControlledAgent("c", "", new Point3d(6, 2, 0), 0.25, 1.2, new Vector3d(1, 0, 0));
		assertSame(ControlledOccGoal.INSTANCE, c.getCurrentGoal());
		ControlledOccGoal.Controls ctl = (ControlledOccGoal.Controls) c.getAiCore().getSteering(c);
		sim.run(1);
		assertTrue("no controls: stands", c.getPos().distance(new Point3d(6, 2, 0)) < 1e-6);
		// Pointed north, it covers 1 m from t 1 to 2 while keeping x at 6. It is then pointed east
		// and slightly south, and must leave through exit1 by t 10.
		ctl.set(new Vector3d(0, 1, 0), Math.PI / 2);
		sim.run(2);
		assertEquals("north at 1 m/s", 3, c.getPos().y, 0.1);
		assertEquals(6, c.getPos().x, 0.05);
		ctl.set(new Vector3d(1, -0.25, 0), 0);
		sim.run(10);
		assertTrue("steered out through exit1", c.isDone());
		assertEquals(1, EvacuationTest.door(sim.kb, "exit1").getExitedVia());
	}

	@Test
	public void vehicleAgentsMoveToTheExitWithTheirBodies() throws Exception {
		double old = VehicleAgent.percentage;
		// A static shared by all tests. Setting it to 1 makes every occupant here a vehicle, so
		// the casts below hold; finally restores the old value.
		VehicleAgent.percentage = 1;
		try {
			SimDriver sim = new SimDriver(model() + "occ v1 7 1 0\ngoal exit\nocc v2 2 2 0\ngoal exit\n");
			sim.init();
			for (OccAgent a : sim.kb.getAgents()) {
				VehicleAgent v = (VehicleAgent) a;
				assertEquals(0.38, v.getOcc().radius, 1e-9);
				assertEquals("a pushed wheelchair: 1.72 m long", 1.72, v.getPoints()[0].distance(v.getPoints()[1]), 1e-9);
			}
			sim.run(60);
			for (OccAgent a : sim.kb.getAllAgentsEver()) {
				VehicleAgent v = (VehicleAgent) a;
				assertTrue(v.getOcc().name, v.isDone());
				// the body went with it: centred on its last position, along its heading
				Point3d mid = new Point3d();
				for (Point3d p : v.getPoints())
					mid.add(p);
				mid.scale(1.0 / v.getPoints().length);
				assertEquals(0, mid.distance(v.getPos()), 1e-6);
				assertTrue(v.getPos().x > 9.5);
				Vector3d along = new Vector3d(v.getPoints()[1]);
				along.sub(v.getPoints()[0]);
				along.normalize();
				assertEquals(1, Math.abs(along.dot(new Vector3d(v.getOcc().orient))) / v.getOcc().orient.length(), 1e-6);
			}
			assertEquals(2, EvacuationTest.door(sim.kb, "exit1").getExitedVia());
		} finally {
			VehicleAgent.percentage = old;
		}
	}

	@Test
	public void aReservedSpotMovesWithTheVehicleAndIsFreedWhenItsHelperDetaches() throws Exception {
		double old = VehicleAgent.percentage;
		VehicleAgent.percentage = 1;
		try {
			SimDriver sim = new SimDriver(model() + "occ v 2 2 0\ngoal exit\nocc h1 1 1 0\ngoal wait_forever\nocc h2 1 3 0\ngoal wait_forever\n");
			sim.init();
			VehicleAgent v = (VehicleAgent) agent(sim.kb, "v");
			OccAgent h1 = agent(sim.kb, "h1"), h2 = agent(sim.kb, "h2");
			// h1 reserves before any step. After 2 s v has moved past x 2.5, and attaching h1 at
			// the reserved spot must succeed there.
			v.reserveSpot(h1);
			sim.run(2);
			assertTrue("moved on", v.getPos().x > 2.5);
			Point3d spot = v.getReservedSpot(h1);
			assertTrue(v.attachAgent(h1, spot));
			assertEquals(spot, v.getAttachedAgentsPos(h1));
			// the pushed wheelchair's only spot: free again for h2 once h1 detaches
			v.detachAgent(h1);
			v.reserveSpot(h2);
			// Runs up to the present time; after that, h2 must hold the spot h1 freed.
			sim.run(sim.engine.t());
			assertNotNull(v.getReservedSpot(h2));
		} finally {
			VehicleAgent.percentage = old;
		}
	}

	@Test
	public void anAttachableBodyWithNoInnerOutlineKeepsItsOuterOne() throws Exception {
		SimDriver sim = new SimDriver(model() + "occ v 2 2 0\ngoal exit\n");
		// A static flag, reset in finally so other tests keep the default.
		VehicleAgent.IS_ATTACHABLE = true;
		try {
			VehicleAgent v = new VehicleAgent(occ(sim.kb, "v"), sim.kb, VehicleAgent.BodyType.BED);
			assertEquals("a bed: 2.15 m long", 2.15, v.getPoints()[0].distance(v.getPoints()[1]), 1e-9);
		} finally {
			VehicleAgent.IS_ATTACHABLE = false;
		}
	}

	/**
	 * a, on bed v1, weighs a switch to bed v2, where b (helping v2 alone) holds a spot: b's distance
	 * to v2 counts; a, nearer to v2, switches to it.
	 */
	@Test
	public void aHelperSwitchesToThePartlyReservedVehicleItIsNearerToThanItsHelper() throws Exception {
		SimDriver sim = new SimDriver(model() + "occ v1 1 1 0\ngoal wait_forever\nocc v2 4 3 0\ngoal wait_forever\n"
				+ "occ a 3.5 2.5 0\ngoal wait_forever\nocc b 8 2 0\ngoal wait_forever\n");
		VehicleAgent v1 = new VehicleAgent(occ(sim.kb, "v1"), sim.kb, VehicleAgent.BodyType.BED_WITH_2_NURSES);
		VehicleAgent v2 = new VehicleAgent(occ(sim.kb, "v2"), sim.kb, VehicleAgent.BodyType.BED_WITH_2_NURSES);
		OccAgent a = agent(sim.kb, "a"), b = agent(sim.kb, "b");
		AssistOccupantsGoal goalA = assist(sim.kb, a, AssistOccupantsGoal.OrderGoalsBy.INPUT_PREFERENCE, v1, v2);
		AssistOccupantsGoal goalB = assist(sim.kb, b, AssistOccupantsGoal.OrderGoalsBy.DISTANCE, v2);
		b.getOcc().goal.add(0, goalB);
		sim.init();
		v1.init(sim.kb, sim.param);
		v2.init(sim.kb, sim.param);
		double dt = sim.param.dt_init;
		// One round is done by hand in this order: preMove, vehicle updates, then goal updates.
		// a's second preMove and v2's update then settle the switch. a is about 0.71 m from v2 at
		// (4, 3) and b about 4.12 m, so a is nearer and its reservation moves from v1 to v2.
		goalA.preMove(a, dt);
		goalB.preMove(b, dt);
		v1.update(sim.kb, sim.param, dt);
		v2.update(sim.kb, sim.param, dt);
		goalB.update(b);
		goalA.update(a);
		goalA.preMove(a, dt);
		v2.update(sim.kb, sim.param, dt);
		assertNull(v1.getReservedSpot(a));
		assertNotNull(v2.getReservedSpot(a));
	}

	/** A helper whose vehicles were all reserved by others goes back to one that needs it again. */
	@Test
	public void aFinishedHelperTakesUpAVehicleThatNeedsHelpAgain() throws Exception {
		SimDriver sim = new SimDriver(model() + "occ v 4 3 0\ngoal wait_forever\nocc a 2 2 0\ngoal wait_forever\nocc b 1 3 0\ngoal wait_forever\n");
		VehicleAgent v = new VehicleAgent(occ(sim.kb, "v"), sim.kb, VehicleAgent.BodyType.WHEELCHAIR_PUSHED);
		OccAgent a = agent(sim.kb, "a"), b = agent(sim.kb, "b");
		AssistOccupantsGoal goalA = assist(sim.kb, a, AssistOccupantsGoal.OrderGoalsBy.DISTANCE, v);
		sim.init();
		v.init(sim.kb, sim.param);
		double dt = sim.param.dt_init;
		// v's only spot goes to b, so after one update round a's goal is waiting.
		v.reserveSpot(b);
		v.update(sim.kb, sim.param, dt);
		// b holds v's only spot: a has nothing left to do
		goalA.update(a);
		goalA.preMove(a, dt);
		goalA.update(a);
		assertTrue(goalA.isWaiting());
		// Once the spot is freed, for the next two rounds a's goal takes v up, is not reached, and
		// has a seek point toward v.
		v.cancelReservation(b);
		for (int i = 0; i < 2; i++) {
			goalA.preMove(a, dt);
			v.update(sim.kb, sim.param, dt);
			goalA.update(a);
			assertFalse(goalA.isReached(sim.kb, a));
		}
		assertNotNull("on its way to v", goalA.getSeekPoint(sim.kb, a));
	}
}
