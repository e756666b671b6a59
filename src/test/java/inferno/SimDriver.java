package inferno;

import inferno.parse2.SimpleParser;
import inferno.data2.ANode;
import inferno.io.SerializedOutputStream;
import inferno.sim.CameraAgent;
import inferno.sim.CycleBreaker;
import inferno.sim.DensityWriter;
import inferno.sim.DoorUsageWriter;
import inferno.sim.Engine;
import inferno.sim.GeomVisWriter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccDataCumulativeWriter;
import inferno.sim.OccDataWriter;
import inferno.sim.OccVisWriter;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.RoomUsageWriter;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;

import thunderheadeng.util.TeciProps;

/**
 * Runs a model behind the licence check: parses the input with the program's own SimpleParser,
 * builds the Engine as TestSim does, then drives the KB and agents in the order
 * Engine.runSingleThread does (the licence manager refuses every real run). With writeOutputs(),
 * the Engine's writers are called where runSingleThread calls them.
 */
public class SimDriver {
	public final KB kb;
	public final Param param;
	public final Engine engine;
	private final Method d_updateTime;
	/** Called with the new time after each step's time update (where the engine writes its outputs). */
	public DoubleConsumer afterStep = t -> {
	};
	private Outputs d_out;

	public SimDriver(String input) throws Exception {
		this(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
	}

	public SimDriver(InputStream in) throws Exception {
		this(parse(in));
	}

	/** Drives a KB that has been initialised (kb.init()) elsewhere, e.g. loaded from a .pth. */
	public SimDriver(KB kb) throws Exception {
		this.kb = kb;
		param = kb.getParams();
		engine = new Engine(new TeciProps(), kb, param, new TimeAccum());
		d_updateTime = Engine.class.getDeclaredMethod("updateTime", BigDecimal.class);
		d_updateTime.setAccessible(true);
	}

	/** Drives an Engine built elsewhere: by TestSim (see load) or read back from a snapshot. */
	public SimDriver(Engine engine) throws Exception {
		this.engine = engine;
		kb = engine.getKB();
		param = kb.getParams();
		d_updateTime = Engine.class.getDeclaredMethod("updateTime", BigDecimal.class);
		d_updateTime.setAccessible(true);
	}

	/** Builds the Engine with TestSim's own loadEngine, so the outputs lie beside the input. */
	public static SimDriver load(File input) throws Throwable {
		Method load = TestSim.class.getDeclaredMethod("loadEngine", File.class, TimeAccum.class);
		load.setAccessible(true);
		return new SimDriver((Engine) load.invoke(null, input, new TimeAccum()));
	}

	/**
	 * Opens the Engine's output streams as runSingleThread does; a fresh run then gets its headers
	 * and time-zero frames in init(), a restored one appends. Call finish() after the last run.
	 */
	public void writeOutputs() throws Exception {
		d_out = new Outputs();
	}

	private static KB parse(InputStream in) throws Exception {
		SimpleParser parser = new SimpleParser(in);
		parser.run();
		return parser.getKB();
	}

	/** Trimming, time-zero events, path estimates and agent init, as at the start of a run. */
	public void init() {
		kb.trimMeshes(param.max_trim_error);
		runEvents();
		kb.getPathEstimates().init();
		List<OccAgent> failed = new ArrayList<>();
		for (OccAgent a : kb.getAgents())
			if (!a.isDone() && !a.init(kb, param))
				failed.add(a);
		kb.invalidateAgents(failed);
		for (CameraAgent ca : kb.getCameraAgents())
			ca.init(kb, param);
		kb.updateNodeCounts();
		if (d_out != null)
			d_out.start();
	}

	/** Steps until every agent is done or maxTime passes; returns the simulated time reached. */
	public double run(double maxTime) throws Exception {
		double dt = param.dt_init, qN = Double.NEGATIVE_INFINITY;
		double cycleInterval = CycleBreaker.getUpdateInterval(kb.getAgents());
		double nextCycle = cycleInterval == 0 ? Double.POSITIVE_INFINITY : cycleInterval;
		while (!kb.getActiveAgents().isEmpty() && engine.t() <= maxTime) {
			Runnable nop = () -> {};
			call("checkPause", param.out, nop, nop); // blocks while the engine is paused
			kb.clearPerTimeStepCaches();
			runEvents();
			if (param.handle_collisions)
				kb.updateOccFinder(dt);
			if (qN <= engine.t() + 1e-6) {
				kb.getPathEstimates().updateDoorQueues();
				qN = engine.t() + param.door_queue_update_interval;
			}
			kb.getOccEnvData().update(kb, engine.t(), dt);
			for (OccAgent a : new ArrayList<>(kb.getAgents()))
				if (!a.isDone())
					a.preMove(kb, param, dt);
			for (CameraAgent ca : kb.getCameraAgents())
				ca.preMove(kb, param, dt);
			for (OccAgent a : new ArrayList<>(kb.getAgents()))
				if (!a.isDone())
					a.update(kb, param, dt);
			for (CameraAgent ca : kb.getCameraAgents())
				ca.update(kb, param, dt);
			kb.updateNodeCounts();
			kb.updateDoors(dt);
			kb.getElevatorControl().update(kb);
			if (nextCycle <= engine.t()) {
				kb.getCycleBreaker().resolve(kb, dt, kb.getAgents());
				nextCycle += cycleInterval;
			}
			for (OccAgent a : new ArrayList<>(kb.getAgents()))
				if (!a.isDone())
					a.getAiCore().update(engine, kb, a);
			d_updateTime.invoke(engine, BigDecimal.valueOf(dt));
			afterStep.accept(engine.t());
			if (param.handle_collisions)
				for (OccAgent a : kb.getAgents())
					if (a.isDone())
						kb.getOccFinder().remove(a);
			if (d_out != null)
				d_out.step(kb.getActiveAgents().isEmpty() || engine.t() > maxTime);
		}
		return engine.t();
	}

	/** The end of a run: last CSV frames, summary, performance, occupants CSV; closes the files. */
	public void finish() throws Exception {
		d_out.finish();
	}

	/** The Engine's writers (private fields), called as runSingleThread calls them. */
	private class Outputs {
		final OccVisWriter occVis = get("d_occHistWriter");
		final GeomVisWriter geomVis = get("d_geomHistWriter");
		final RoomUsageWriter rooms = get("d_roomUsageWriter");
		final DoorUsageWriter doors = get("d_doorUsageWriter");
		final Collection<OccDataWriter> occData = get("d_occDataWriters");
		final Collection<DensityWriter> density = get("d_densityWriters");
		final TimeAccum ticks = get("d_ticks");
		final PrintStream roomOut, doorOut;
		final List<ANode> densityNodes = new ArrayList<>();
		double visNext, csvNext;

		Outputs() throws Exception {
			roomOut = Output.openTxtStream(this.<SerializedOutputStream> get("d_roomUsageStream"));
			doorOut = Output.openTxtStream(this.<SerializedOutputStream> get("d_doorUsageStream"));
			for (OccDataWriter w : occData)
				w.open(param);
			for (DensityWriter w : density)
				w.open();
			ticks.end("STARTUP");
			ticks.begin("SIMULATION");
			LinkedHashSet<ANode> nodes = new LinkedHashSet<>();
			for (DensityWriter w : density)
				w.getNodes(kb, nodes);
			densityNodes.addAll(nodes);
			visNext = next(param.dt_vis);
			csvNext = next(param.dt_csv_data);
		}

		@SuppressWarnings("unchecked")
		<T> T get(String field) {
			try {
				Field f = Engine.class.getDeclaredField(field);
				f.setAccessible(true);
				return (T) f.get(engine);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}

		/** Engine.getInitTime: the first multiple of the interval after now (never for 0). */
		double next(double dt) {
			double t0 = Math.ceil(engine.t() / dt) * dt;
			return dt == 0 ? Double.POSITIVE_INFINITY : t0 == engine.t() ? t0 + dt : t0;
		}

		void start() {
			visNext = 0;
			for (ANode n : densityNodes)
				n.updateDensityField(kb);
			try {
				occVis.writeHeader(kb);
				geomVis.writeHeader(kb);
				occVis.writeFrame(kb, engine.t(), kb.getAgents());
				geomVis.writeFrame(kb, engine.t());
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
			rooms.writeHeader(roomOut);
			doors.writeHeader(doorOut);
			for (OccDataWriter w : occData)
				w.writeHeader();
			for (DensityWriter w : density)
				w.writeHeader();
			csvFrame();
		}

		void csvFrame() {
			rooms.writeFrame(roomOut, engine.t());
			doors.writeFrame(doorOut, engine.t());
			for (OccDataWriter w : occData)
				w.writeFrame(engine.t());
			for (DensityWriter w : density)
				w.writeFrame(kb, engine.t());
		}

		void step(boolean done) throws Exception {
			if (engine.t() >= visNext || done) {
				occVis.writeFrame(kb, engine.t(), kb.getAgents());
				visNext += param.dt_vis;
				kb.pruneFinishedAgents();
				geomVis.writeFrame(kb, engine.t());
			}
			if (engine.t() >= csvNext) {
				for (ANode n : densityNodes)
					n.updateDensityField(kb);
				csvFrame();
				csvNext += param.dt_csv_data;
			}
		}

		void finish() throws Exception {
			csvFrame();
			ticks.end("SIMULATION");
			print(param.out_summary, "printSummary");
			print(param.out_performance, "printPerformance");
			PrintStream occs = OccDataCumulativeWriter.open(param);
			OccDataCumulativeWriter.writeHeader(occs);
			OccDataCumulativeWriter.writeData(occs, kb, kb.getOccStats());
			OccDataCumulativeWriter.close(occs);
			occVis.close();
			geomVis.close();
			Output.close(roomOut);
			Output.close(doorOut);
			for (OccDataWriter w : occData)
				Output.close(w);
			for (DensityWriter w : density)
				Output.close(w);
		}

		/** Calls the Engine's private printSummary / printPerformance on a new file. */
		void print(String path, String method) throws Exception {
			PrintStream ps = Output.openTxtStream(path);
			for (Method m : Engine.class.getDeclaredMethods())
				if (m.getName().equals(method)) {
					m.setAccessible(true);
					m.invoke(engine, m.getParameterCount() == 1 ? new Object[] { ps } : new Object[] { ps, kb });
				}
			Output.close(ps);
		}
	}

	/** Runs every scheduled event at or before the current time once, then the ops pushed, as Engine does. */
	private void runEvents() {
		call("processTimeBasedEvents");
		call("processOpQueue");
	}

	/** Calls the Engine's private method of this name. */
	private void call(String name, Object... args) {
		try {
			for (Method m : Engine.class.getDeclaredMethods())
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					m.invoke(engine, args);
				}
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs TestSim in its own JVM (it ends with System.exit) in dir; returns what it printed. */
	public static String runTestSim(File dir, String... args) throws Exception {
		return runJava(dir, TestSim.class, args);
	}

	/** Runs a main class in its own JVM in dir; returns what it printed. */
	public static String runJava(File dir, Class<?> main, String... args) throws Exception {
		return runJava(dir, new ArrayList<>(), main, args);
	}

	/** Runs a main class in its own JVM started with the options jvmArgs, in dir; returns what it printed. */
	public static String runJava(File dir, List<String> jvmArgs, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
		cmd.addAll(jvmArgs);
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = File.createTempFile("testsim", ".out", dir);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		String text = new String(java.nio.file.Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		out.delete();
		return text;
	}
}
