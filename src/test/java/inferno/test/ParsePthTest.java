/*
 * Loads a .pth project (a copy of examples/two_rooms.txt) through SimDriver.runTestSim and
 * ParsePth.load. The tests check where the results index and the other outputs land, that the
 * tweak callback gets the same KB that is returned, and how a bad statement or a missing file is
 * reported. Project files go in a TemporaryFolder through pth. One test writes its results index
 * to the working folder and deletes it afterwards.
 */
package inferno.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.sim.KB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A .pth project (here the engine's text input) loaded through ParsePth. */
public class ParsePthTest {
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/**
	 * Parent folders are made first so names such as in/model.pth work; Files.copy throws if the
	 * target exists, so each name can be used once per test.
	 */
	private File pth(String name) throws Exception {
		File f = new File(d_tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.copy(Paths.get("examples/two_rooms.txt"), f.toPath());
		return f;
	}

	@Test
	public void testSimLoadsAPthAndStopsAtTheLicenceCheck() throws Throwable {
		pth("model.pth");
		String ok = SimDriver.runTestSim(d_tmp.getRoot(), "model.pth");
		assertTrue(ok, ok.contains("No licence was found.\nunable to start license manager"));
		// the results index lies beside the project, whatever the extension's case
		File upper = pth("in/MODEL.PTH");
		// An upper-case MODEL.PTH still yields MODEL.pfr in the same folder.
		assertEquals(new File(upper.getParentFile(), "MODEL.pfr").getPath(), SimDriver.load(upper).param.out_results);
		// the project's text reaches the parser: a bad statement stops the load
		Files.write(d_tmp.newFile("bad.pth").toPath(), "room a\nbogus 1\n".getBytes("UTF-8"));
		String out = SimDriver.runTestSim(d_tmp.getRoot(), "bad.pth");
		// The parse error shows and no licence text does, so the load stopped before the licence
		// check.
		assertTrue(out, out.contains("unknown statement: bogus") && !out.contains("licence"));
	}

	@Test
	public void aLoadedPthIsTweakedAndItsOutputsLieInTheTargetFolder() throws Exception {
		File f = pth("in/model.pth");
		File target = new File(d_tmp.getRoot(), "out");
		KB[] tweaked = { null };
		// Source path, target folder, build name with a subfolder, tweak callback, and options 0.
		KB kb = ParsePth.load(f.getPath(), target, "sub/model.pth", k -> tweaked[0] = k, 0);
		assertSame(kb, tweaked[0]);
		assertTrue("the build name's folder is made", new File(target, "sub").isDirectory());
		// Outputs are named after the build name under the target: out/sub/model.pfd.
		assertEquals(new File(target, "sub/model.pfd").getPath(), kb.getParams().out_occ_time_history);
		assertEquals(6, kb.getOccs().size());
	}

	@Test
	public void withNoTargetFolderTheResultsIndexGoesToTheWorkingFolder() throws Throwable {
		// A relative name, so it resolves against the working folder; the finally block deletes it
		// so a later run cannot pass on a stale file.
		File pfr = new File("ParsePthTest-no-target.pfr");
		try (FileInputStream in = new FileInputStream(pth("model.pth"))) {
			// Loads from a stream, with no target folder and no tweak callback.
			assertNotNull(ParsePth.load(in, null, "ParsePthTest-no-target.pth", null, ParsePth.OPT_PREPARE_VIS));
			assertTrue(pfr.isFile());
		} finally {
			pfr.delete();
		}
	}

	@Test
	public void loadingAMissingFilePrintsTheErrorAndGivesNull() throws Exception {
		String missing = new File(d_tmp.getRoot(), "none.pth").getPath();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// System.err is captured to read the printed error and put back in finally, so later tests
		// print normally.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			assertNull(ParsePth.load(missing, d_tmp.getRoot(), "none.pth", null, 0));
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString("UTF-8"), err.toString("UTF-8").startsWith("java.io.FileNotFoundException: " + missing));
	}
}
