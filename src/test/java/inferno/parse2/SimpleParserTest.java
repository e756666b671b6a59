package inferno.parse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SimpleParserTest {
	private static final String ROOM = "room a\nv 0 0 0\nv 4 0 0\nv 4 4 0\nv 0 4 0\ntri a 0 1 2\ntri a 0 2 3\n";

	/** run() throws on the bad line, and getLastLineN()/getLastLine() name it. */
	private static void assertRejected(String input, int lineN, String line) {
		SimpleParser p = new SimpleParser(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		try {
			p.run();
			fail("accepted: " + line);
		} catch (Exception e) {
			assertEquals(lineN, p.getLastLineN());
			assertEquals(line, p.getLastLine());
		}
	}

	@Test
	public void badLinesAreReportedWithTheirNumberAndText() {
		assertRejected(ROOM + "param no_such_field 3\n", 8, "param no_such_field 3");
		assertRejected(ROOM + "param max_time soon\n", 8, "param max_time soon");
		assertRejected(ROOM + "walls everywhere\n", 8, "walls everywhere");
		assertRejected(ROOM + "tri b 0 1 2\n", 8, "tri b 0 1 2");
		assertRejected(ROOM + "tri a 0 1 9\n", 8, "tri a 0 1 9");
		assertRejected(ROOM + "tri a 1 2 3 stair\n", 8, "tri a 1 2 3 stair"); // stair terrain off a stair node
		assertRejected(ROOM + "goal exit\n", 8, "goal exit");
		assertRejected(ROOM + "occ p 1 1 0\ngoal fly\n", 9, "goal fly");
		assertRejected(ROOM + "occ p 1 1 0 wings=2\n", 8, "occ p 1 1 0 wings=2");
		assertRejected(ROOM + "door d a outside 1 3\n", 8, "door d a outside 1 3");
	}
}
