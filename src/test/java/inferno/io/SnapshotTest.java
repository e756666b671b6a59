/*
 * Runs the example model for a while, writes two snapshot records, reads the second back as an
 * Engine and checks it against the original: same time, occupants and positions, and matching
 * finish times once both run to the end. It also checks the output files the restored run appends
 * to.
 */
package inferno.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.data2.Occupant;
import inferno.sim.Engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A snapshot record reads back as the same Engine, which steps on and appends its outputs. */
public class SnapshotTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Asserts the times (first word, up to a comma or blank) of the lines with the prefix rise. */
	static void rising(List<String> lines, String prefix) {
		// Starting at -1 lets the first time be zero; each later time must be strictly greater.
		double last = -1;
		for (String l : lines)
			if (l.startsWith(prefix)) {
				// For "frame 1.5, ..." this takes "1.5"; with the empty prefix the line's first
				// field is read.
				double t = Double.parseDouble(l.substring(prefix.length()).trim().split("[, ]")[0]);
				assertTrue(l, t > last);
				last = t;
			}
	}

	@Test
	public void aSnapshotReadsBackAtTheSameStateAndStepsOn() throws Throwable {
		File in = tmp.newFile("m.txt");
		Files.write(in.toPath(), Files.readAllBytes(Paths.get("examples/two_rooms.txt")));
		SimDriver sim = SimDriver.load(in);
		sim.writeOutputs();
		sim.init();
		File snap = new File(tmp.getRoot(), "m.snapshot");
		SnapshotWriter sw = new SnapshotWriter(snap.getPath());
		sim.run(3);
		// Two records are written, so the reader must skip the first to reach the second.
		sw.write(sim.engine);
		double t = sim.run(5);
		sw.write(sim.engine);
		// Positions at the second snapshot, the state the restored Engine should hold.
		List<Point3d> places = new ArrayList<>();
		for (Occupant o : sim.kb.getOccs())
			places.add(new Point3d(o.loc));
		Engine e;
		try (DataInputStream din = new DataInputStream(new FileInputStream(snap))) {
			// Each record is a length, the time, then that many bytes of serialized Engine.
			long n = din.readLong();
			assertEquals(3.025, din.readDouble(), 1e-9);
			din.skipBytes((int) n);
			byte[] b = new byte[(int) din.readLong()];
			assertEquals(t, din.readDouble(), 0);
			din.readFully(b);
			// No bytes remain, so the file holds exactly two records.
			assertEquals(0, din.available());
			e = new InfernoOIS(new ByteArrayInputStream(b), snap).readSnapshot();
		}
		// the original runs to its end, writing past the snapshot
		sim.run(300);
		sim.finish();

		assertEquals(t, e.t(), 0);
		List<Occupant> was = sim.kb.getOccs(), is = e.getKB().getOccs();
		assertEquals(was.size(), is.size());
		for (int i = 0; i < is.size(); i++) {
			assertEquals(was.get(i).name, is.get(i).name);
			assertEquals(places.get(i), is.get(i).loc);
			// At the snapshot p1 to p4 are still walking and every other occupant is already done.
			assertTrue(is.get(i).name + " walks on", is.get(i).name.matches("p[1-4]") ^ is.get(i).isDone());
		}
		SimDriver restored = new SimDriver(e);
		restored.writeOutputs();
		restored.run(300);
		restored.finish();
		for (int i = 0; i < is.size(); i++) {
			assertTrue(is.get(i).name, is.get(i).isDone());
			// Finish times may differ by up to one initial time step.
			assertEquals(is.get(i).name, was.get(i).getFinishTime(), is.get(i).getFinishTime(), restored.param.dt_init);
		}
		// the outputs were cut back to the snapshot and appended to: one header, times rising
		List<String> pfd = Files.readAllLines(new File(tmp.getRoot(), "m.pfd").toPath());
		assertEquals(1, pfd.stream().filter(l -> l.startsWith("PFD")).count());
		rising(pfd, "frame ");
		List<String> rooms = Files.readAllLines(new File(tmp.getRoot(), "m_rooms.csv").toPath());
		// The three quoted lines are the header; every row after them must start with a rising
		// time.
		assertEquals(3, rooms.stream().filter(l -> l.contains("\"")).count());
		rising(rooms.subList(3, rooms.size()), "");
	}
}
