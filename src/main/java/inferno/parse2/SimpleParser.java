package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.Elevator;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Region;
import inferno.data2.SpeedModifier;
import inferno.data2.SphereShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitForeverGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitTime;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.ai.DefaultAiCore;
import inferno.sim.ai.LostAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;
import inferno.sim.ai.SevereInjuryAiCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * Reads the line-based text input of a simulation into a KB.
 * <p>
 * One statement per line; words are separated by blanks; {@code #} starts a comment.
 * <pre>
 * param NAME VALUE                 a Param field (Param.set)
 * room NAME                        a room
 * stair NAME RISE RUN              a stair, with the rise and run of a step (m)
 * v X Y Z                          a vertex, numbered from 0
 * tri NODE V0 V1 V2 [TERRAIN]      a triangle of a room or stair, vertices counter-clockwise from
 *                                  above; TERRAIN open, stair or ramp (default: stair on stairs)
 * door NAME R1 R2 VA VB [VC..] [oneway]
 *                                  a thin door on the mesh edges VA-VB(-VC..) between rooms R1
 *                                  and R2 ("outside" for an exit); its width is their length;
 *                                  oneway: only from R1 to R2
 * occ NAME X Y Z [FIELD=VALUE..]   an occupant; FIELD is an Occupant field (maxVel, radius, ..)
 *                                  or group
 * goal KIND [ARGS]                 the next goal of the last occupant: exit [DOOR..],
 *                                  room ROOM.., point X Y Z [R], wait T, wait_until T,
 *                                  wait_interval T, wait_inside ROOM.., wait_forever
 * elevator CAR SPEED CAPACITY OPEN DISCHARGE_DOOR DOOR..
 *                                  a lift: room CAR (its floor beside DISCHARGE_DOOR) carries
 *                                  up to CAPACITY occupants at SPEED (m/s) from the levels of
 *                                  the other DOORs (on walls of their floors, leading into CAR)
 *                                  to the discharge level; its doors stay open OPEN s at a stop
 * region NAME X0 Y0 X1 Y1 [Z0 Z1]  a box in which the occupant density is measured (written to
 *                                  the measurement-regions CSV); Z default: all heights
 * event T KIND [ARGS]              an EngineOp run at time T (s); OCC names an occupant, TRI the
 *                                  index of a tri line. KIND: close DOOR [T_OPEN] (expected
 *                                  reopening time, default never), open DOOR, block NAME TRI..,
 *                                  unblock NAME, speed FACTOR TRI.., idle true|false, pause,
 *                                  add NAME X Y Z [FIELD=VALUE..] (its goal lines follow),
 *                                  leave OCC DOOR, ai CORE OCC.. (CORE default, lost,
 *                                  severe_injury or req_assisted), relate OCC HELPER (OCC is
 *                                  assisted by HELPER), unrelate OCC HELPER
 * </pre>
 * Names must be declared before they are used. The mesh is built once all lines are read; the
 * door edges and occupants are then set up.
 */
public class SimpleParser
{
	/**
	 * Reserved: addNode refuses it as a name, and room() maps it to null.
	 */
	private static final String OUTSIDE = "outside";

	private final BufferedReader d_in;
	/**
	 * The KB owns the Param, and param lines change it in place.
	 */
	private final KB d_kb = new KB(new Param());
	private final Map<String, ANode> d_nodes = new HashMap<>();
	private final List<Vertex> d_verts = new ArrayList<>();
	private final List<Tri> d_tris = new ArrayList<>();
	private final Set<ANode> d_doors = new HashSet<>();
	/** door and occ lines (with their goals), handled once the mesh exists */
	private final List<Line> d_deferred = new ArrayList<>();
	/** elevator lines, handled once the doors exist */
	private final List<Line> d_lifts = new ArrayList<>();
	/** event lines, handled after the occupants */
	private final List<Line> d_events = new ArrayList<>();
	private final Set<String> d_occNames = new HashSet<>();
	private Line d_lastOcc = null;
	private boolean d_initDone = false;

	private int d_lineN = 0;
	private String d_line = null;

	public SimpleParser(InputStream in) {
		d_in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public int getLastLineN() { return d_lineN; }
	public String getLastLine() { return d_line; }

	/** The parameters: the KB's own Param. */
	public Param getParam() {
		return d_kb.getParams();
	}

	/** @return the KB, initialised (kb.init() runs on the first call) */
	public KB getKB() {
		return getKB(true);
	}

	/**
	 * @param init whether to run kb.init() (only once) before returning the KB; false leaves it
	 *             to the caller
	 */
	public KB getKB(boolean init) {
		if (init && !d_initDone) {
			d_kb.init();
			d_initDone = true;
		}
		return d_kb;
	}

	/** Reads the whole input. */
	public void run() throws Exception {
		// Blank and comment-only lines are skipped but still counted, so line numbers match the
		// file.
		for (String line; (line = d_in.readLine()) != null;) {
			d_lineN++;
			d_line = line;
			int hash = line.indexOf('#');
			String text = (hash < 0 ? line : line.substring(0, hash)).trim();
			// After trimming, w[0] is the keyword. Runs of blanks count as one separator.
			if (!text.isEmpty()) parseLine(text, text.split("\\s+"));
		}

		// The mesh is built only after every line is read. Vertex indices in door lines are
		// checked only against the full list.
		Mesh mesh = new Mesh(d_verts.toArray(new Vertex[0]), d_tris.toArray(new Tri[0]));
		d_kb.setMesh(mesh);
		for (Line l : d_deferred)
			if (l.goals == null) addDoorEdges(mesh, at(l));
		for (Line l : d_lifts)
			addElevator(at(l));
		OccAdder adder = new OccAdder(mesh);
		for (Line l : d_deferred) {
			if (l.goals == null) continue;
			// Goals are parsed only now, because point goals project onto the mesh.
			for (Line g : l.goals)
				g.goal = parseGoal(mesh, at(g));
			addOcc(adder, mesh, at(l), l.goals, -1);
		}
		// nOccs is taken after finish, so occupants added by events get ids that follow the file's
		// occupants.
		adder.finish(d_kb);
		int nOccs = d_kb.getOccs().size();
		for (Line l : d_events) {
			for (Line g : l.goals)
				g.goal = parseGoal(mesh, at(g));
			// Each add event takes the next id in file order, whatever its time. Other events pass
			// -1.
			addEvent(mesh, at(l), l.goals, l.w[2].equals("add") ? nOccs++ : -1);
		}
	}

	/** A line handled after the mesh is built. */
	private static class Line
	{
		/**
		 * Line number and text let at() point errors found after reading at the right line.
		 */
		final int n;
		final String text;
		final String[] w;
		/** an occ or event line's goal lines, null for a door */
		final List<Line> goals;
		IGoal goal;

		Line(int n, String text, String[] w, List<Line> goals) {
			this.n = n;
			this.text = text;
			this.w = w;
			this.goals = goals;
		}
	}

	/** makes l the line being parsed */
	private String[] at(Line l) {
		d_lineN = l.n;
		d_line = l.text;
		return l.w;
	}

	private void parseLine(String text, String[] w) throws Exception {
		switch (w[0]) {
		case "param":
			count(w, 3, Integer.MAX_VALUE);
			// The value is the rest of the line, so it may contain blanks. The limit of 3 keeps it
			// whole.
			getParam().set(w[1], text.split("\\s+", 3)[2]);
			break;
		case "room":
			count(w, 2, 2);
			addNode(w[1]);
			break;
		case "stair":
			count(w, 4, 4);
			addNode(w[1]).createStairData(d_kb, num(w[2]), num(w[3]));
			break;
		case "v":
			count(w, 4, 4);
			d_verts.add(new Vertex(new Point3d(num(w[1]), num(w[2]), num(w[3]))));
			break;
		case "tri": {
			count(w, 5, 6);
			ANode n = room(w[1]);
			if (n == null) throw new IOException("a triangle needs a room");
			// Terrain words are upper-cased to match the constants. An unknown word throws
			// IllegalArgumentException, not IOException.
			Tri.Terrain t = (w.length > 5 ? Tri.Terrain.valueOf(w[5].toUpperCase())
					: n.stairData != null ? Tri.Terrain.STAIR : Tri.Terrain.OPEN);
			if (t.isStair() && n.stairData == null) throw new IOException("stair terrain needs a stair node: " + n.name);
			// A tri's index is its position among the tri lines, which is the number event lines
			// use.
			d_tris.add(new Tri(d_tris.size(), n, t, vert(w[2]), vert(w[3]), vert(w[4])));
			break;
		}
		case "elevator":
			count(w, 7, Integer.MAX_VALUE);
			// Names are checked now, so one used before it is declared fails on this line. The
			// lift itself is built once the door queues exist.
			room(w[1]);
			for (int i = 5; i < w.length; i++)
				door(w[i]);
			d_lifts.add(new Line(d_lineN, d_line, w, null));
			break;
		case "door":
			count(w, 6, Integer.MAX_VALUE);
			// Both rooms must already be declared. Being in d_doors makes room() refuse the door's
			// name.
			room(w[2]);
			room(w[3]);
			d_doors.add(addNode(w[1]));
			d_deferred.add(new Line(d_lineN, d_line, w, null));
			break;
		case "occ":
			count(w, 5, Integer.MAX_VALUE);
			// Goal lines that follow attach to this occupant.
			d_lastOcc = new Line(d_lineN, d_line, w, new ArrayList<>());
			d_deferred.add(d_lastOcc);
			d_occNames.add(w[1]);
			break;
		case "event": {
			count(w, 3, Integer.MAX_VALUE);
			Line ev = new Line(d_lineN, d_line, w, new ArrayList<>());
			d_events.add(ev);
			// add needs NAME X Y Z (7 words), and the goal lines that follow attach to it.
			if (w[2].equals("add")) {
				count(w, 7, Integer.MAX_VALUE);
				d_lastOcc = ev;
				d_occNames.add(w[3]);
			}
			break;
		}
		case "region":
			count(w, 6, 8);
			// Seven words means Z0 without Z1. This count always fails then, giving the error.
			if (w.length == 7) count(w, 8, 8); // Z0 needs Z1
			d_kb.addDensityRegion(new Region(w[1], new AABox(num(w[2]), num(w[3]),
					w.length > 6 ? num(w[6]) : Double.NEGATIVE_INFINITY, num(w[4]), num(w[5]),
					w.length > 6 ? num(w[7]) : Double.POSITIVE_INFINITY)));
			break;
		case "goal":
			count(w, 2, Integer.MAX_VALUE);
			// A goal needs a preceding occ line or add event.
			if (d_lastOcc == null) throw new IOException("goal before any occ");
			d_lastOcc.goals.add(new Line(d_lineN, d_line, w, null));
			break;
		default:
			throw new IOException("unknown statement: " + w[0]);
		}
	}

	/** The elevator of an elevator line; each level door must lead into its car. */
	private void addElevator(String[] w) throws IOException {
		ANode car = room(w[1]);
		List<ANode> doors = nodes(Arrays.copyOfRange(w, 5, w.length));
		for (ANode d : doors)
			if (d.doorQueue.getR1() != car && d.doorQueue.getR2() != car)
				throw new IOException("door " + d.name + " does not lead into " + car.name);
		new Elevator(car, doors, num(w[2]), Integer.parseInt(w[3]), num(w[4]));
	}

	/** Creates the door queue and marks the door's mesh edges. */
	private void addDoorEdges(Mesh mesh, String[] w) throws IOException {
		ANode door = d_nodes.get(w[1]);
		boolean oneway = w[w.length - 1].equals("oneway");
		// Vertex words follow "door NAME R1 R2", less the oneway flag. "door d a b 3 4 5 oneway"
		// has 8 words, so nv = 3, giving edges 3-4 and 4-5.
		int nv = w.length - 4 - (oneway ? 1 : 0);
		double width = 0;
		for (int i = 4; i < 4 + nv - 1; i++) {
			Vertex a = vert(w[i]), b = vert(w[i + 1]);
			WingedEdge edge = null;
			// Either direction of the edge matches, and the last match found is used.
			for (WingedEdge we : mesh.getEdges())
				if ((we.v1() == a && we.v2() == b) || (we.v1() == b && we.v2() == a)) edge = we;
			if (edge == null) throw new IOException("no mesh edge " + w[i] + "-" + w[i + 1]);
			edge.data.node = door;
			door.addDoorEdge(edge);
			// The width is the summed length of the door's edges.
			width += a.p.distance(b.p);
		}
		// Checked after the loop, which does not run when nv < 2.
		if (nv < 2) throw new IOException("a door needs two vertices");
		// room() gives null for outside, so an exit door has a null room.
		door.createDoorQueueData(d_kb, getParam(), room(w[2]), room(w[3]), d_kb.getDefaultFlowrate(), width);
		if (oneway) door.setDoorDir(DoorDir.POSITIVE);
	}

	/**
	 * @param adder null for an occupant added by an event: it gets the given id and is not put
	 *              into the KB (EngineOp.AddAgent does that)
	 */
	private Occupant addOcc(OccAdder adder, Mesh mesh, String[] w, List<Line> goalLines, int id) throws Exception {
		List<IGoal> goals = new ArrayList<>();
		for (Line g : goalLines)
			goals.add(g.goal);
		// An occupant with no group field gets the empty group.
		String group = "";
		List<String[]> props = new ArrayList<>();
		for (int i = 5; i < w.length; i++) {
			String[] kv = w[i].split("=", 2);
			// The limit of 2 lets the value itself contain '='.
			if (kv.length != 2) throw new IOException("expected FIELD=VALUE: " + w[i]);
			if (kv[0].equals("group")) group = kv[1];
			else props.add(kv);
		}
		Occupant occ = null;
		if (adder != null) occ = adder.add(w[1], group, goals, point(w, 2));
		else {
			TriPoint tp = mesh.projectToMesh(point(w, 2));
			if (tp != null && tp.tri != null) occ = new Occupant(id, w[1], group, goals, tp.tri, tp.p);
		}
		if (occ == null) throw new IOException("occupant not on the mesh: " + w[1]);
		for (String[] kv : props)
			setField(occ, kv[0], kv[1]);
		// The radius is copied to the shape after all fields are set, so their order on the line
		// does not matter.
		if (occ.bodyShape instanceof SphereShape) ((SphereShape)occ.bodyShape).setRadius(occ.radius);
		return occ;
	}

	/** Schedules the EngineOp of an event line; id is the id of an occupant it adds. */
	private void addEvent(Mesh mesh, String[] w, List<Line> goalLines, int id) throws Exception {
		EngineOp op;
		switch (w[2]) {
		case "close": {
			count(w, 4, 5);
			// With no reopening time, it is never expected to reopen.
			double tOpen = w.length > 4 ? num(w[4]) : Double.POSITIVE_INFINITY;
			op = new EngineOp.SetDoorClosed(door(w[3]), kb -> tOpen);
			break;
		}
		case "open":
			count(w, 4, 4);
			// A null reopening supplier marks the door open.
			op = new EngineOp.SetDoorClosed(door(w[3]), null);
			break;
		case "block": {
			count(w, 5, Integer.MAX_VALUE);
			Blockage b = new Blockage(w[3], tris(w, 4));
			// Registered with the KB now, so an unblock line can find it by name. The unblock line
			// must therefore come later in the file, whatever the event times.
			d_kb.addBlockage(b);
			op = new EngineOp.AddBlockage(b);
			break;
		}
		case "unblock": {
			count(w, 4, 4);
			EngineOp.MultiOp ops = new EngineOp.MultiOp();
			for (Blockage b : d_kb.getBlockages(w[3]))
				ops.ops.add(new EngineOp.RemoveBlockage(b));
			if (ops.ops.isEmpty()) throw new IOException("unknown blockage: " + w[3]);
			op = ops;
			break;
		}
		case "speed":
			count(w, 5, Integer.MAX_VALUE);
			op = new EngineOp.SetSpeedModifier(tris(w, 4), new SpeedModifier(num(w[3])));
			break;
		case "idle":
			count(w, 4, 4);
			if (!w[3].equals("true") && !w[3].equals("false")) throw new IOException("expected true or false");
			op = new EngineOp.SetForceIdle(Boolean.parseBoolean(w[3]));
			break;
		case "pause":
			count(w, 3, 3);
			op = new EngineOp.PauseEngine();
			break;
		case "add":
			// Dropping "event T" makes the words line up as in an occ line: NAME at 1, X Y Z from
			// 2, fields from 5.
			op = new EngineOp.AddAgent(addOcc(null, mesh, Arrays.copyOfRange(w, 2, w.length), goalLines, id), false);
			break;
		case "leave":
			count(w, 5, 5);
			op = new AgentOp(null, door(w[4]), occNames(w, 3, 4));
			break;
		case "ai": {
			count(w, 5, Integer.MAX_VALUE);
			Class<?> core = CORES.get(w[3]);
			if (core == null) throw new IOException("unknown AI core: " + w[3]);
			op = new AgentOp(core, null, occNames(w, 4, w.length));
			break;
		}
		case "relate":
		case "unrelate":
			count(w, 5, 5);
			op = new AgentOp(w[2].equals("relate") ? IRelation.AssistedBy.class : IRelation.class, null, occNames(w, 3, 5));
			break;
		default:
			throw new IOException("unknown event: " + w[2]);
		}
		// w[1] is the event time in seconds.
		d_kb.addEvent(num(w[1]), op);
	}

	private static final Map<String, Class<?>> CORES = Map.of("default", DefaultAiCore.class, "lost", LostAiCore.class,
			"severe_injury", SevereInjuryAiCore.class, "req_assisted", ReqAssistedByAiCore.class);

	/**
	 * An op on occupants named in the input: their agents exist only once the KB is initialised,
	 * so they are looked up when the op runs. Its kind: an AI core class (SetAi), AssistedBy
	 * (relate the first, assisted by the second), IRelation (unrelate them), else leave via door.
	 */
	private static class AgentOp implements EngineOp
	{
		static final long serialVersionUID = 1L;
		private final Class<?> d_kind;
		private final ANode d_door;
		private final String[] d_names;

		AgentOp(Class<?> kind, ANode door, String[] names) {
			d_kind = kind;
			d_door = door;
			d_names = names;
		}

		@Override
		public void run(Engine sim) {
			List<OccAgent> ags = new ArrayList<>();
			// Agents are looked up by name when the op runs. The first match is used, and a
			// missing name throws IllegalStateException.
			for (String n : d_names)
				ags.add(sim.getKB().getAgents().stream().filter(a -> a.getOcc().name.equals(n)).findFirst()
						.orElseThrow(() -> new IllegalStateException("no agent " + n)));
			if (d_kind == null) new EngineOp.Leave(ags.get(0), d_door).run(sim);
			else if (d_kind == IRelation.AssistedBy.class) {
				// Both sides are linked: AssistedBy on the first agent, Assisting on the second.
				new EngineOp.AddRelation(ags.get(0), new IRelation.AssistedBy(ags.get(1))).run(sim);
				new EngineOp.AddRelation(ags.get(1), new IRelation.Assisting(ags.get(0))).run(sim);
			} else if (d_kind == IRelation.class) {
				// Removes whatever relation of each type the two agents hold.
				new EngineOp.RemoveRelation(ags.get(0), ags.get(0).getRelation(IRelation.AssistedBy.class)).run(sim);
				new EngineOp.RemoveRelation(ags.get(1), ags.get(1).getRelation(IRelation.Assisting.class)).run(sim);
			} else new EngineOp.SetAi(d_kind, ags).run(sim);
		}
	}

	private IGoal parseGoal(Mesh mesh, String[] w) throws IOException {
		String[] args = Arrays.copyOfRange(w, 2, w.length);
		switch (w[1]) {
		case "exit":
			if (args.length == 0) return new ExitGoal(null);
			List<ANode> exits = nodes(args);
			for (ANode n : exits)
				if (!n.isExitDoor()) throw new IOException("not an exit: " + n);
			return new ExitGoal(exits);
		case "room":
			count(w, 3, Integer.MAX_VALUE);
			return new RoomGoal(nodes(args));
		case "point": {
			count(w, 5, 6);
			TriPoint tp = mesh.projectToMesh(point(w, 2));
			if (tp == null || tp.tri == null) throw new IOException("point not on the mesh");
			// The default radius is 0.5.
			return new PointGoal(tp, w.length > 5 ? num(w[5]) : 0.5);
		}
		case "wait":
			count(w, 3, 3);
			return new WaitGoal(num(w[2]));
		case "wait_until":
			count(w, 3, 3);
			return new WaitTime(num(w[2]));
		case "wait_interval":
			count(w, 3, 3);
			return new WaitIntervalGoal(num(w[2]));
		case "wait_inside":
			count(w, 3, Integer.MAX_VALUE);
			return new WaitUntilInsideGoal(nodes(args));
		case "wait_forever":
			count(w, 2, 2);
			return WaitForeverGoal.INSTANCE;
		default:
			throw new IOException("unknown goal: " + w[1]);
		}
	}

	/** Sets a public, non-final field of the occupant from text, by the field's type. */
	private static void setField(Occupant occ, String name, String value) throws Exception {
		// getField finds public fields only, inherited ones included. An unknown name throws
		// NoSuchFieldException.
		Field f = Occupant.class.getField(name);
		Class<?> t = f.getType();
		if (Modifier.isFinal(f.getModifiers())) throw new IOException("cannot set " + name);
		if (t == double.class) f.setDouble(occ, num(value));
		else if (t == float.class) f.setFloat(occ, (float)num(value));
		else if (t == int.class) f.setInt(occ, Integer.decode(value));
		else if (t == boolean.class && (value.equals("true") || value.equals("false")))
			f.setBoolean(occ, Boolean.parseBoolean(value));
		else throw new IOException("cannot set " + name + " to " + value);
	}

	private ANode addNode(String name) throws IOException {
		// Rooms, stairs and doors share one name space.
		if (d_nodes.containsKey(name) || name.equals(OUTSIDE)) throw new IOException("name already used: " + name);
		ANode n = new ANode(name);
		d_nodes.put(name, n);
		d_kb.addNode(n);
		return n;
	}

	private ANode node(String name) throws IOException {
		ANode n = d_nodes.get(name);
		if (n == null) throw new IOException("unknown name: " + name);
		return n;
	}

	/** a room or stair, null for outside */
	private ANode room(String name) throws IOException {
		if (name.equals(OUTSIDE)) return null;
		ANode n = node(name);
		if (d_doors.contains(n)) throw new IOException("not a room: " + name);
		return n;
	}

	private ANode door(String name) throws IOException {
		ANode n = node(name);
		if (!d_doors.contains(n)) throw new IOException("not a door: " + name);
		return n;
	}

	/** words from..to-1 of w, each the name of an occupant */
	private String[] occNames(String[] w, int from, int to) throws IOException {
		for (int i = from; i < to; i++)
			if (!d_occNames.contains(w[i])) throw new IOException("unknown occupant: " + w[i]);
		return Arrays.copyOfRange(w, from, to);
	}

	/** the triangles whose tri-line indices are w[from..] */
	private List<Tri> tris(String[] w, int from) throws IOException {
		List<Tri> ret = new ArrayList<>();
		for (int i = from; i < w.length; i++) {
			// A word that is not a number throws NumberFormatException, not IOException.
			int ix = Integer.parseInt(w[i]);
			if (ix < 0 || ix >= d_tris.size()) throw new IOException("no tri " + w[i]);
			ret.add(d_tris.get(ix));
		}
		return ret;
	}

	private List<ANode> nodes(String[] names) throws IOException {
		List<ANode> ret = new ArrayList<>();
		for (String s : names)
			ret.add(node(s));
		return ret;
	}

	private Vertex vert(String ix) throws IOException {
		int i = Integer.parseInt(ix);
		if (i < 0 || i >= d_verts.size()) throw new IOException("no vertex " + ix);
		return d_verts.get(i);
	}

	private static Point3d point(String[] w, int i) {
		return new Point3d(num(w[i]), num(w[i + 1]), num(w[i + 2]));
	}

	private static double num(String s) {
		return Double.parseDouble(s);
	}

	private static void count(String[] w, int min, int max) throws IOException {
		// Word counts include the keyword.
		if (w.length < min || w.length > max) throw new IOException("wrong number of words for " + w[0]);
	}
}
