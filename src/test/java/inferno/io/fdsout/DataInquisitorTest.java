/*
 * Checks DataInquisitor against a Plot3D case from Plot3dCase whose five quantities are linear in
 * x, y, z and t, so interpolated probes equal value() exactly. The first test runs main in a child
 * JVM whose working folder holds the case under the fixed .smv name. It then compares the printed
 * table with rows built by row(), passing both sides through format() so only four decimals count.
 * The second test probes in-process, rewrites the case with every value 100 higher and a later
 * timestamp, and expects the next probe to see the new data.
 */
package inferno.io.fdsout;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DataInquisitor.main on a small Plot3D case whose fields are linear in x, y, z and t, so the
 * probed values are exact.
 */
public class DataInquisitorTest {
	/** The fixed .smv name main opens; on Linux it is a plain name relative to the working folder. */
	private static final String SMV =
			"C:\\Users\\user\\Desktop\\roomfire\\room_fire-multi\\room_fire-multi\\room_fire-multi.smv";
	/**
	 * A grid of 5 x 6 x 4 nodes. The probe column (3.2, 3.9) at z 1.5..1.8 lies inside it, and the
	 * probed times 0..0.75 lie inside 0..1.
	 */
	private static final float[] XS = {0, 1, 2, 3, 4}, YS = {0, 1, 2, 3, 4, 5}, ZS = {0, 0.7f, 1.4f, 2.1f};
	private static final float[] TIMES = {0, 0.5f, 1};
	/** Short names in the .smv's order, and that order sorted by "short name (unit)", as VTK gives the columns. */
	private static final String[] SHORT = {"temp", "X_CO", "X_O2", "U-VEL", "HRRPUV"};
	/**
	 * Sorting the labels puts uppercase before lowercase: HRRPUV (4), U-VEL (3), X_CO (1), X_O2
	 * (2), then temp (0).
	 */
	private static final int[] SORTED = {4, 3, 1, 2, 0};

	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/** Quantity n at (x,y,z,t). */
	private static double value(int n, double x, double y, double z, double t) {
		// Linear in every coordinate, so interpolating between grid nodes returns it exactly; e.g.
		// n = 4 at (3.2, 3.9, 1.5, 0) gives 5*3.2 - 3.9 + 2*1.5 + 0 + 4 = 19.1.
		return (n + 1) * x - y + 0.5 * n * z + (n + 2) * t + n;
	}

	@Test
	public void mainPrintsProbedValuesOverTime() throws Exception {
		Path dir = d_tmp.getRoot().toPath();
		String[][] quantities = new String[5][];
		for (int n = 0; n < 5; n++)
			quantities[n] = new String[] { "QUANTITY " + n, SHORT[n], "u" + n };
		// Plot3dCase writes the grid and .q files beside the resolved .smv, so they all land in
		// dir, where the child process starts.
		Plot3dCase.write(dir.resolve(SMV), XS, YS, ZS, TIMES, quantities, DataInquisitorTest::value);

		List<String> cmd = new ArrayList<>();
		// A separate JVM is used because main reads its case relative to the working folder, and
		// that folder can only be chosen when a process starts. The child gets the same classpath
		// and native library settings, with an empty value for an unset property.
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-ea");
		for (String prop : new String[] {"vtk.lib.dir", "java.library.path"})
			cmd.add("-D" + prop + "=" + System.getProperty(prop, ""));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(DataInquisitor.class.getName());
		File out = d_tmp.newFile("out.txt");
		File err = d_tmp.newFile("err.txt");
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(out)
				.redirectError(err).start();
		// If the child is still running after 60 s, exitValue throws; a nonzero exit fails with
		// the child's stderr as the message.
		p.waitFor(60, TimeUnit.SECONDS);
		assertEquals(new String(Files.readAllBytes(err.toPath())), 0, p.exitValue());

		StringBuilder expected = new StringBuilder("t,  HRRPUV(u4), U-VEL(u3), X_CO(u1), X_O2(u2), temp(u0) \n");
		// t takes 0, 0.25, 0.5, 0.75 and z takes 1.5, 1.6, 1.7, 1.8, giving 16 rows after the
		// header.
		for (double t = 0; t < 1; t += 0.25) {
			for (double z = 1.5; z < 1.85; z += 0.1)
				expected.append(row(t, z));
		}
		StringBuilder actual = new StringBuilder();
		for (String line : Files.readAllLines(out.toPath())) {
			// Header lines are compared as text. Every other line is parsed and reprinted with
			// four decimals, so differences beyond that precision do not count.
			if (line.startsWith("t,")) {
				actual.append(line).append('\n');
				continue;
			}
			String[] cells = line.trim().split(", ");
			double[] v = new double[cells.length];
			for (int i = 0; i < v.length; i++)
				v[i] = Double.parseDouble(cells[i]);
			actual.append(format(v));
		}
		assertEquals(expected.toString(), actual.toString());
	}

	@Test
	public void aCaseChangedOnDiskIsProbedAfresh() throws Exception {
		// Here DataInquisitor runs inside this JVM, so the VTK native libraries must be loaded
		// first.
		VtkLibLoader.loadReq();
		File smv = d_tmp.newFile("case.smv");
		String[][] quantities = new String[5][];
		for (int n = 0; n < 5; n++)
			quantities[n] = new String[] { "QUANTITY " + n, SHORT[n], "u" + n };
		Plot3dCase.write(smv.toPath(), XS, YS, ZS, TIMES, quantities, DataInquisitorTest::value);
		DataInquisitor data = new DataInquisitor(new DataFinderSmvPlot3d(smv));
		data.getQuantities();
		List<Point3d> at = Arrays.asList(new Point3d(3.2, 3.9, 1.5));
		double before = data.probeDirect(0, at)[0][0];
		// The case is rewritten with every value raised by 100, and its timestamp is moved 10 s
		// later so the change shows even when both writes fall in the same clock tick. After the
		// second getQuantities, the first probe must rise by exactly 100.
		long modified = smv.lastModified();
		Plot3dCase.write(smv.toPath(), XS, YS, ZS, TIMES, quantities, (n, x, y, z, t) -> value(n, x, y, z, t) + 100);
		smv.setLastModified(modified + 10000);
		data.getQuantities();
		assertEquals(before + 100, data.probeDirect(0, at)[0][0], 1e-3);
	}

	/** The expected row at (3.2, 3.9, z): t, the five quantities in column order, then VTK's valid-point mask. */
	private static String row(double t, double z) {
		// Seven columns; e.g. t = 0, z = 1.5 gives 0.0000, HRRPUV 19.1000, U-VEL 14.1500, and so
		// on, ending in 1.0000 for the mask.
		double[] v = new double[7];
		v[0] = t;
		for (int k = 0; k < 5; k++)
			v[k + 1] = value(SORTED[k], 3.2, 3.9, z, t);
		v[6] = 1;
		return format(v);
	}

	/**
	 * Each value is written as %.4f plus a space, then a newline, matching the spacing of the
	 * header line.
	 */
	private static String format(double[] v) {
		StringBuilder sb = new StringBuilder();
		for (double d : v)
			sb.append(String.format("%.4f ", d));
		return sb.append('\n').toString();
	}
}
