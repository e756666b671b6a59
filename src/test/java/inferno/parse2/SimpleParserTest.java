/*
 * Feeds SimpleParser models that are valid up to one bad line. It checks that run() fails with the
 * expected message while getLastLineN() and getLastLine() point at that line. Each bad line is
 * appended to a known model, so its line number follows from the model's length.
 */
package inferno.parse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import inferno.sim.StairsLiftsRegionsTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class SimpleParserTest {
	private static final String ROOM = "room a\nv 0 0 0\nv 4 0 0\nv 4 4 0\nv 0 4 0\ntri a 0 1 2\ntri a 0 2 3\n";

	/** run() throws on the bad line with the mistake as its message, and getLastLineN()/getLastLine() name it. */
	private static void assertRejected(String input, int lineN, String line, String message) {
		SimpleParser p = new SimpleParser(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		try {
			// fail throws an AssertionError, which is not an Exception, so an accepted input
			// escapes the catch below and fails the test.
			p.run();
			fail("accepted: " + line);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
			assertEquals(lineN, p.getLastLineN());
			assertEquals(line, p.getLastLine());
		}
	}

	@Test
	public void badLinesAreReportedWithTheirNumberTextAndMistake() throws Exception {
		assertRejected(ROOM + "param no_such_field 3\n", 8, "param no_such_field 3", "unknown parameter: no_such_field");
		// The message is the number parser's own NumberFormatException text, passed through
		// unchanged.
		assertRejected(ROOM + "param max_time soon\n", 8, "param max_time soon", "For input string: \"soon\"");
		assertRejected(ROOM + "walls everywhere\n", 8, "walls everywhere", "unknown statement: walls");
		assertRejected(ROOM + "tri b 0 1 2\n", 8, "tri b 0 1 2", "unknown name: b");
		assertRejected(ROOM + "tri a 0 1 9\n", 8, "tri a 0 1 9", "no vertex 9");
		assertRejected(ROOM + "tri a 1 2 3 stair\n", 8, "tri a 1 2 3 stair", "stair terrain needs a stair node: a");
		assertRejected(ROOM + "goal exit\n", 8, "goal exit", "goal before any occ");
		assertRejected(ROOM + "occ p 1 1 0\ngoal fly\n", 9, "goal fly", "unknown goal: fly");
		assertRejected(ROOM + "occ p 1 1 0 wings=2\n", 8, "occ p 1 1 0 wings=2", "wings");
		assertRejected(ROOM + "door d a outside 1 3\n", 8, "door d a outside 1 3", "no mesh edge 1-3");
		assertRejected(ROOM + "region r 0 0 4 3 0\n", 8, "region r 0 0 4 3 0", "wrong number of words for region");
		String lift = StairsLiftsRegionsTest.lift().replace("elevator lift 1.0 2 5 e0 e1", "elevator lift 1.0 2 5 e0 ex");
		assertRejected(lift, 39, "elevator lift 1.0 2 5 e0 ex", "door ex does not lead into lift");

		// The example with everything from its first occupant line removed, then one occupant with
		// an exit goal, so the events below can name p.
		String model = new String(Files.readAllBytes(Paths.get("examples/two_rooms.txt")), StandardCharsets.UTF_8)
				.replaceAll("(?s)\nocc .*", "\n") + "occ p 1 1 0\ngoal exit\n";
		// model ends with a newline, so split with limit -1 yields one more entry than it has
		// lines, which is exactly the number of the appended event line.
		int n = model.split("\n", -1).length;
		String[][] events = { { "explode", "unknown event: explode" }, { "close a", "not a door: a" },
				{ "leave q exit1", "unknown occupant: q" }, { "ai smart p", "unknown AI core: smart" }, { "speed 0.5 99", "no tri 99" },
				{ "unblock nothing", "unknown blockage: nothing" }, { "idle maybe", "expected true or false" },
				{ "add q 50 50 0", "occupant not on the mesh: q" } };
		for (String[] e : events)
			assertRejected(model + "event 1 " + e[0] + "\n", n, "event 1 " + e[0], e[1]);
	}
}
