package inferno.sim.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TimeAccumTest {
	/** Each name accumulates its own intervals and counts its begins; the summary nests by name. */
	@Test
	public void timesAndCountsPerName() throws Exception {
		TimeAccum ta = new TimeAccum();
		ta.begin("ROOT");
		for (int i = 0; i < 2; i++) {
			ta.begin("A");
			Thread.sleep(30);
			ta.end("A");
		}
		ta.begin("B");
		Thread.sleep(30);
		ta.end("B");
		Thread.sleep(30);
		ta.end("ROOT");
		double a = ta.getTime("A"), b = ta.getTime("B"), root = ta.getTime("ROOT");
		assertTrue(a >= 0.06 && b >= 0.03 && root >= a + b + 0.03);
		assertEquals(a, ta.getTime("A"), 0);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ta.printSummary(new PrintStream(bytes), "ROOT");
		String[] lines = bytes.toString().split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].startsWith("ROOT ") && lines[0].endsWith(" 1"));
		assertTrue(lines[1].startsWith("  A ") && lines[1].endsWith(" 2"));
		assertTrue(lines[2].startsWith("  B ") && lines[2].endsWith(" 1"));
	}

	/** A name begun twice runs until ended twice, even when the ends come from two threads. */
	@Test
	public void beginTwiceEndOnTwoThreads() throws Exception {
		TimeAccum ta = new TimeAccum();
		ta.begin("S");
		ta.begin("S");
		ta.end("S");
		double t0 = ta.getTime("S");
		Thread.sleep(30);
		assertTrue(ta.getTime("S") >= t0 + 0.03);
		Thread other = new Thread(() -> ta.end("S"));
		other.start();
		other.join();
		double t1 = ta.getTime("S");
		Thread.sleep(30);
		assertEquals(t1, ta.getTime("S"), 0);
	}

	/** Ends without a begin, also on a restored copy of a running timer, change nothing; the
	 * restored copy keeps the time accumulated so far. */
	@Test
	public void endWithoutBeginIsHarmless() throws Exception {
		TimeAccum ta = new TimeAccum();
		ta.end("X");
		assertEquals(0, ta.getTime("X"), 0);
		ta.begin("X");
		Thread.sleep(30);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ta);
		TimeAccum copy = (TimeAccum) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
				.readObject();
		double kept = copy.getTime("X");
		assertTrue(kept >= 0.03);
		copy.end("X");
		Thread.sleep(10);
		assertEquals(kept, copy.getTime("X"), 0);
		copy.begin("X");
		Thread.sleep(30);
		copy.end("X");
		assertTrue(copy.getTime("X") >= kept + 0.03);
	}
}
