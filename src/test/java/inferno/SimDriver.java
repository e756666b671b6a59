package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.CameraAgent;
import inferno.sim.CycleBreaker;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;
import java.util.concurrent.TimeUnit;

import thunderheadeng.util.TeciProps;

/**
 * Runs a model behind the licence check: parses the input with the program's own SimpleParser,
 * builds the Engine as TestSim does, then drives the KB and agents in the order
 * Engine.runSingleThread does (the licence manager refuses every real run).
 */
public class SimDriver {
	public final KB kb;
	public final Param param;
	public final Engine engine;
	private final Method d_updateTime;

	public SimDriver(String input) throws Exception {
		this(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
	}

	public SimDriver(InputStream in) throws Exception {
		SimpleParser parser = new SimpleParser(in);
		parser.run();
		kb = parser.getKB();
		param = kb.getParams();
		engine = new Engine(new TeciProps(), kb, param, new TimeAccum());
		d_updateTime = Engine.class.getDeclaredMethod("updateTime", BigDecimal.class);
		d_updateTime.setAccessible(true);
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
	}

	/** Steps until every agent is done or maxTime passes; returns the simulated time reached. */
	public double run(double maxTime) throws Exception {
		double dt = param.dt_init, qN = Double.NEGATIVE_INFINITY;
		double cycleInterval = CycleBreaker.getUpdateInterval(kb.getAgents());
		double nextCycle = cycleInterval == 0 ? Double.POSITIVE_INFINITY : cycleInterval;
		while (!kb.getActiveAgents().isEmpty() && engine.t() <= maxTime) {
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
			if (param.handle_collisions)
				for (OccAgent a : kb.getAgents())
					if (a.isDone())
						kb.getOccFinder().remove(a);
		}
		return engine.t();
	}

	/** Runs every scheduled event at or before the current time once, as Engine does. */
	private void runEvents() {
		NavigableMap<Double, EngineOp> past = kb.getEvents().headMap(engine.t(), true);
		for (EngineOp op : new ArrayList<>(past.values()))
			op.run(engine);
		past.clear();
	}

	/** Runs TestSim in its own JVM (it ends with System.exit) in dir; returns what it printed. */
	public static String runTestSim(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), TestSim.class.getName()));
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
