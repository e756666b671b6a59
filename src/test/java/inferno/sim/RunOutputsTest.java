package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.data2.Occupant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Every file TestSim names is written with values computed from the run. */
public class RunOutputsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath());
	}

	/** The data rows of a CSV (after `headers` lines), as numbers. */
	List<double[]> rows(String name, int headers) throws Exception {
		List<double[]> rows = new ArrayList<>();
		// Empty fields are dropped and quoted ones read as NaN, so indices count only non-empty
		// fields.
		for (String line : read(name).subList(headers, read(name).size()))
			rows.add(Arrays.stream(line.split(",")).map(String::trim).filter(s -> !s.isEmpty())
					.map(s -> s.startsWith("\"") ? "NaN" : s).mapToDouble(Double::parseDouble).toArray());
		return rows;
	}

	static String f(String format, double v) {
		return String.format(Locale.ENGLISH, format, v);
	}

	@Test
	public void everyFileTestSimNamesIsWrittenFromTheRun() throws Throwable {
		File in = tmp.newFile("m.txt");
		// p4 (waits 5 s, then leaves) keeps a time history; region r1 is room b (5 x 4 m)
		Files.write(in.toPath(), (EvacuationTest.example().replace("occ p4 3 3 0", "occ p4 3 3 0 outputTimeHistory=1")
				+ "region r1 5.2 0 10.2 4\n").getBytes("UTF-8"));
		SimDriver sim = SimDriver.load(in);
		sim.writeOutputs();
		sim.init();
		double tEnd = sim.run(300);
		sim.finish();
		List<Occupant> occs = sim.kb.getOccs();
		double min = 1e9, max = 0, maxDist = 0;
		for (Occupant o : occs) {
			assertTrue(o.name, o.isDone());
			min = Math.min(min, o.getFinishTime());
			max = Math.max(max, o.getFinishTime());
			maxDist = Math.max(maxDist, o.totalDistanceMeters);
		}

		// .pfd: one occ line each; every occupant ends in one done line at its final place
		List<String> pfd = read("m.pfd"), pfdFrames = new ArrayList<>();
		assertEquals("PFD 1", pfd.get(0));
		assertEquals("frame 0.000 6", pfd.get(7));
		for (Occupant o : occs) {
			assertEquals(1, pfd.stream().filter(l -> l.startsWith("occ " + o.id + " ") && l.endsWith('"' + o.name + '"')).count());
			// A done line starts with the id and final x, y to three decimals and ends with " 1".
			String done = o.id + " " + f("%.3f", o.loc.x) + " " + f("%.3f", o.loc.y) + " ";
			assertEquals(o.name, 1, pfd.stream().filter(l -> l.startsWith(done) && l.endsWith(" 1")).count());
		}
		pfd.stream().filter(l -> l.startsWith("frame")).forEach(l -> pfdFrames.add(l.split(" ")[1]));
		assertEquals(f("%.3f", tEnd), pfdFrames.get(pfdFrames.size() - 1));
		// .pfg: the doors, then a frame at each .pfd frame time
		List<String> pfg = read("m.pfg");
		assertEquals(Arrays.asList("PFG 1", "door 0 \"d1\"", "door 1 \"exit1\"", "frame 0.000", "closed"), pfg.subList(0, 5));
		// substring(6) drops "frame ".
		assertEquals(pfdFrames, Arrays.asList(pfg.stream().filter(l -> l.startsWith("frame")).map(l -> l.substring(6)).toArray()));

		// rooms and doors each second: everyone is in a room or has left by exit1, when they finished
		List<double[]> rooms = rows("m_rooms.csv", 3), doors = rows("m_doors.csv", 3), density = rows("m_measurement-regions.csv", 3);
		int last = rooms.size() - 1;
		// One row per whole second from 0 to (int) tEnd, plus a final row at tEnd.
		assertEquals((int) tEnd + 1, last);
		for (int i = 0; i <= last; i++) {
			double t = rooms.get(i)[0];
			assertEquals(i < last ? i : tEnd, t, 0.006);
			assertEquals(t, doors.get(i)[0], 0);
			// Room a, room b and those who have left always add up to all six.
			assertEquals(6, rooms.get(i)[1] + rooms.get(i)[2] + doors.get(i)[2], 0);
			assertEquals(occs.stream().filter(o -> o.getFinishTime() <= t).count(), doors.get(i)[2], 0);
			if (i < last) // the region's density: room b's occupants over its 20 m2 (the last row reuses the field)
				assertEquals(rooms.get(i)[2] / 20, density.get(i)[1], 1e-9);
		}
		// Four people pass d1 over the run.
		assertEquals(4, doors.get(last)[1], 0);

		// summary: counts, exit times, distances, and per room and door
		List<String> sum = read("m_summary.txt");
		assertTrue(sum.contains("Total Occupants:    6"));
		assertEquals(f("  Min:              %5.1f", min), sum.get(sum.indexOf("Exit Times (s):    ") + 1));
		assertEquals(f("  Max:              %5.1f", max), sum.get(sum.indexOf("Exit Times (s):    ") + 2));
		assertEquals(f("  Max:              %5.1f", maxDist), sum.get(sum.indexOf("Travel Distances (m):    ") + 2));
		// exit1's flow is 6 occupants over the span from first to last exit.
		assertTrue(sum.contains(String.format(Locale.ENGLISH, "%-20s  %9.1f  %9.1f  %9d  %9.2f", "exit1", min, max, 6, 6 / (max - min))));
		assertTrue(sum.stream().anyMatch(l -> l.matches("d1 +\\d+\\.\\d +\\d+\\.\\d +4 +\\d+\\.\\d\\d")));
		assertTrue(read("m_performance.txt").get(0).matches("SIMULATION +\\d+\\.\\d{3} s +100\\.0 % +1"));

		// one row per occupant, and a time history only for p4: not active while it waits
		List<String> occRows = read("m_occupants.csv");
		for (Occupant o : occs)
			assertEquals(o.id + ",\"" + o.name + "\",1," + f("%f", o.getFinishTime()) + "," + f("%f", o.totalDistanceMeters) + ",\"\"",
					occRows.get(2 + o.id));
		List<String> p4 = read("m_occupant_00003_p4.csv");
		assertEquals(f("%f", occs.get(3).totalDistanceMeters), p4.get(p4.size() - 1).split(",")[8]);
		for (String row : p4.subList(2, p4.size() - 1)) {
			double t = Double.parseDouble(row.split(",")[0]);
			// Column 3 is 0 while p4 waits its 5 s and 1 after 6 s; between 5 and 6 either value
			// passes.
			assertEquals(row, t < 5 ? "0" : t > 6 ? "1" : row.split(",")[3], row.split(",")[3]);
		}
		// Only p4 gets a time history file.
		assertEquals(1, tmp.getRoot().list((d, n) -> n.contains("_occupant_")).length);
	}
}
