package inferno.io.fdsout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a small one-mesh Plot3D case as a fire simulation saves it: the .smv index, the grid
 * (case_1.xyz) and one .q file of five quantities per time, beside the .smv.
 */
public class Plot3dCase {
	/** Value of quantity q at (x,y,z,t). */
	public interface Field {
		double at(int q, double x, double y, double z, double t);
	}

	/** @param quantities five rows of {FDS name, short name, unit} */
	public static void write(Path smv, float[] xs, float[] ys, float[] zs, float[] times,
			String[][] quantities, Field f) throws IOException {
		Path dir = smv.toAbsolutePath().getParent();
		// After the grid, each time adds "PL3D <time> 1", its .q file and five name/short/unit
		// lines. For example, time 0.5 writes "PL3D 0.50 1" and case_1.q.
		StringBuilder index = new StringBuilder("CHID\n case\nXYZ\n case_1.xyz\n");
		for (int it = 0; it < times.length; it++) {
			index.append(String.format("PL3D %.2f 1\n case_%d.q\n", times[it], it));
			for (String[] q : quantities)
				index.append(String.format(" %s\n %s\n %s\n", q[0], q[1], q[2]));
			writeQ(dir.resolve("case_" + it + ".q"), xs, ys, zs, times[it], f);
		}
		Files.write(smv, index.toString().getBytes(StandardCharsets.US_ASCII));
		writeXyz(dir.resolve("case_1.xyz"), xs, ys, zs);
	}

	private static void writeXyz(Path file, float[] xs, float[] ys, float[] zs) throws IOException {
		int n = xs.length * ys.length * zs.length;
		// 16 bytes per point: three float coordinates plus one int flag.
		ByteBuffer b = ByteBuffer.allocate(n * 16).order(ByteOrder.LITTLE_ENDIAN);
		// Each coordinate is a whole block with x varying fastest and z slowest.
		for (int axis = 0; axis < 3; axis++) {
			for (float z : zs)
				for (float y : ys)
					for (float x : xs)
						b.putFloat(axis == 0 ? x : axis == 1 ? y : z);
		}
		// One int flag per point, all 0.
		for (int i = 0; i < n; i++)
			b.putInt(0);
		writeRecords(file, dims(xs, ys, zs), b);
	}

	private static void writeQ(Path file, float[] xs, float[] ys, float[] zs, float t, Field f) throws IOException {
		int n = xs.length * ys.length * zs.length;
		ByteBuffer head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// The time is the fourth float of the header.
		head.putFloat(0).putFloat(0).putFloat(0).putFloat(t);
		// 20 bytes per point: one float for each of the five quantities.
		ByteBuffer b = ByteBuffer.allocate(n * 20).order(ByteOrder.LITTLE_ENDIAN);
		for (int q = 0; q < 5; q++) {
			for (float z : zs)
				for (float y : ys)
					for (float x : xs)
						b.putFloat((float) f.at(q, x, y, z, t));
		}
		writeRecords(file, dims(xs, ys, zs), head, b);
	}

	/**
	 * Three ints, for example 5, 6, 4, for a 12-byte record.
	 */
	private static ByteBuffer dims(float[] xs, float[] ys, float[] zs) {
		return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(xs.length)
				.putInt(ys.length).putInt(zs.length);
	}

	/** Writes Fortran unformatted sequential records, little-endian, as FDS does. */
	private static void writeRecords(Path file, ByteBuffer... records) throws IOException {
		// Each record costs 8 extra bytes: its 4-byte length before it and again after it.
		int size = 0;
		for (ByteBuffer r : records)
			size += r.position() + 8;
		ByteBuffer all = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		for (ByteBuffer r : records) {
			int len = r.position();
			// The flip makes put copy exactly the bytes written so far.
			r.flip();
			all.putInt(len).put(r).putInt(len);
		}
		Files.write(file, all.array());
	}
}
