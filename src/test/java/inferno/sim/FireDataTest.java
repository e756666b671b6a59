/*
 * Drives a whole run with fire data from a Plot3D case and reads back the occupant's time-history
 * CSV. The first test records through afterStep where the walker stands before each step. It then
 * recomputes every fire column from field() at that place and time, and checks the accumulated FED
 * against a constant per-minute rate. The second test points the model at a missing .smv and
 * expects an error on stderr, no fire data, and a CSV holding only the ten columns written without
 * it.
 */
package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.data2.Occupant;
import inferno.io.fdsout.Plot3dCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Fire data sampled at each occupant and written to its CSV, with FED. */
public class FireDataTest {
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/** The example's two rooms with one walker whose time history is written. */
	private SimDriver load(String smv) throws Throwable {
		// SimDriver.load reads the model from a file; the CSV read below sits in the same folder
		// and starts with that file's name, m.
		File in = d_tmp.newFile("m.txt");
		String model = "param smvDataEnable true\nparam smvDataFilePath " + smv + "\n"
				+ EvacuationTest.example().replaceAll("(?s)\nocc .*", "\n")
				+ "occ p1 1 1 0 outputTimeHistory=1\ngoal exit\n";
		Files.write(in.toPath(), model.getBytes("UTF-8"));
		return SimDriver.load(in);
	}

	private List<String[]> csv() throws Exception {
		List<String[]> rows = new ArrayList<>();
		// Limit -1 keeps trailing empty fields, such as the empty unit of the FED column.
		for (String line : Files.readAllLines(new File(d_tmp.getRoot(), "m_occupant_00000_p1.csv").toPath()))
			rows.add(line.split(",", -1));
		return rows;
	}

	/** Temperature and visibility vary in x, y, z and t; CO, CO2 and O2 are fixed. */
	private static double field(int q, double x, double y, double z, double t) {
		// Quantity order matches the list passed to Plot3dCase: temperature, CO, CO2, O2,
		// visibility. Both varying fields are linear, so interpolation reproduces them exactly.
		return new double[] { 20 + 10 * x + 3 * y + 5 * z + 2 * t, 0.004, 0.05, 0.15, 30 - x - 2 * z - 0.5 * t }[q];
	}

	@Test
	public void theOccupantCsvHoldsTheDataAtItsPlaceAndTheFed() throws Throwable {
		File smv = d_tmp.newFile("case.smv");
		// The grid spans x -2..12, y -1..5, z 0..3 and t 0..60, wider than the model and the run,
		// so every sample interpolates inside it.
		Plot3dCase.write(smv.toPath(), new float[] { -2, 4, 12 }, new float[] { -1, 5 }, new float[] { 0, 1, 3 },
				new float[] { 0, 30, 60 },
				new String[][] { { "TEMPERATURE", "temp", "C" }, { OccEnvData.FDS_CO, "CO", "mol/mol" },
						{ OccEnvData.FDS_CO2, "CO2", "mol/mol" }, { OccEnvData.FDS_O2, "O2", "mol/mol" },
						{ "VISIBILITY", "VIS", "m" } },
				FireDataTest::field);
		SimDriver sim = load(smv.getPath());
		Occupant occ = sim.kb.getOccs().get(0);
		OccAgent agent = sim.kb.getAgents().get(0);
		List<Point3d> at = new ArrayList<>(); // the place after each step
		sim.writeOutputs();
		sim.init();
		// at.get(k) is the position at the start of step k: index 0 is recorded after init, and
		// each later entry after a step.
		at.add(new Point3d(agent.getPos()));
		sim.afterStep = t -> at.add(new Point3d(agent.getPos()));
		sim.run(50);
		sim.finish();
		assertTrue(occ.isDone());

		List<String[]> rows = csv();
		assertEquals("\"TEMPERATURE\",\"" + OccEnvData.FDS_CO + "\",\"" + OccEnvData.FDS_CO2 + "\",\""
				+ OccEnvData.FDS_O2 + "\",\"VISIBILITY\",\"*FED_TOTAL*\"",
				String.join(",", Arrays.copyOfRange(rows.get(0), 10, 16)));
		assertEquals("\"C\",\"mol/mol\",\"mol/mol\",\"mol/mol\",\"m\",\"\"",
				String.join(",", Arrays.copyOfRange(rows.get(1), 10, 16)));
		// FED per minute from the fixed gases (CO 4000 ppm, CO2 5 %, O2 15 %)
		double perMin = 3.317e-5 * Math.pow(1e6 * (float) 0.004, 1.036) * 25 / 30
				* Math.exp(0.1903 * 100 * (float) 0.05 + 2.0004) / 7.1
				+ 1 / Math.exp(8.13 - 0.54 * (20.9 - 100 * (float) 0.15));
		// perMin is the FED gained per minute. It is the CO term at 4000 ppm, scaled by the CO2
		// factor at 5 %, plus the O2 term for 20.9 - 15 = 5.9 below air. The float casts match the
		// precision stored in the .q file.
		double dt = sim.param.dt_init;
		for (String[] r : rows.subList(3, rows.size())) {
			double t = Double.parseDouble(r[0]);
			// a row at t holds what the step from t - dt sampled, 0.9 of the height above the place
			int step = (int) Math.round(t / dt) - 1;
			// The sample uses the place at the start of the step and that step's start time; e.g.
			// with dt = 0.1, a row at t = 2 is step 19, with place at.get(19) and time 1.9.
			Point3d p = at.get(step);
			double z = p.z + 0.9 * occ.height;
			// FED grows at the fixed rate, so after step + 1 steps it is perMin times that many
			// minutes.
			double[] expect = { field(0, p.x, p.y, z, step * dt), 0.004, 0.05, 0.15, field(4, p.x, p.y, z, step * dt),
					perMin * (step + 1) * dt / 60 };
			for (int i = 0; i < 6; i++)
				assertEquals(r[0] + " column " + i, expect[i], Double.parseDouble(r[10 + i]), i == 5 ? 2e-6 : 1e-3);
		}
		// Three header rows, then one row for each whole second from 0 through the floor of the
		// end time.
		assertTrue("frames every second to the end", rows.size() > 10 && rows.size() == 3 + Math.floor(sim.engine.t()) + 1);
	}

	@Test
	public void aMissingSmvIsReportedAndTheRunGoesOnWithoutFireData() throws Throwable {
		String missing = new File(d_tmp.getRoot(), "none.smv").getPath();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// stderr is captured only while loading, and the finally block restores it even if load
		// throws.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		SimDriver sim;
		try {
			sim = load(missing);
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("NoSuchFileException: " + missing));
		assertNull(sim.kb.getFdsOutputData());
		sim.writeOutputs();
		sim.init();
		sim.run(50);
		sim.finish();
		assertTrue(sim.kb.getOccs().get(0).isDone());
		List<String[]> rows = csv();
		assertTrue(rows.size() > 10);
		// Without fire data, every row, header rows included, holds only the ten base columns.
		for (String[] r : rows)
			assertEquals(10, r.length);
	}
}
