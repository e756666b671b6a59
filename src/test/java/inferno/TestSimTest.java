package inferno;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The program's start: every run stops at the licence check, which always refuses. */
public class TestSimTest {
	@Test
	public void exampleParsesBuildsTheEngineAndStopsAtTheLicenceCheck() throws Exception {
		String out = SimDriver.runTestSim(new File("."), "examples/two_rooms.txt");
		assertTrue(out, out.contains("No licence was found.\nunable to start license manager"));
		assertTrue(out, !out.contains("SIMULATION BEGIN"));
	}
}
