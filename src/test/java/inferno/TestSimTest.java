/*
 * Runs the program's start on the example two-room model copied into a temporary folder, checking
 * only the text it prints and the files it leaves. Each accepted run stops at the licence check,
 * so the tests cover what comes before it: reading text and zip inputs, refusing bad inputs,
 * placing the output file, and the file chooser with its remembered folder, which PickFile
 * answers.
 */
package inferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program's start: every run stops at the licence check, which always refuses. */
public class TestSimTest {
	/**
	 * The message that every accepted input ends with.
	 */
	static final String LICENCE = "No licence was found.\nunable to start license manager";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File model(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Creates folders such as "models" so nested names can be used.
		f.getParentFile().mkdirs();
		Files.copy(Paths.get("examples/two_rooms.txt"), f.toPath());
		return f;
	}

	File zip(String name, String... entries) throws Exception {
		File f = new File(tmp.getRoot(), name);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String e : entries) {
				z.putNextEntry(new ZipEntry(e));
				// Every entry gets the same example model, so a one-entry zip is as valid as the
				// text file.
				z.write(Files.readAllBytes(Paths.get("examples/two_rooms.txt")));
				z.closeEntry();
			}
		}
		return f;
	}

	@Test
	public void txtAndZipParseBuildTheEngineAndStopAtTheLicenceCheck() throws Exception {
		model("m.txt");
		zip("z.zip", "inside.txt");
		for (String in : new String[] { "m.txt", "z.zip" }) {
			String out = SimDriver.runTestSim(tmp.getRoot(), in);
			assertTrue(out, out.contains(LICENCE));
			// An accepted input must stop before the simulation begins and print no exception
			// text.
			assertFalse(out, out.contains("Exception") || out.contains("SIMULATION BEGIN"));
		}
	}

	@Test
	public void aZipOfTwoFilesAndOtherFileTypesAreRefused() throws Exception {
		zip("two.zip", "a.txt", "b.txt");
		model("m.dat");
		String out = SimDriver.runTestSim(tmp.getRoot(), "two.zip");
		assertTrue(out, out.contains("Expected \"two.zip\" to contain exactly one file but contains 2."));
		out = SimDriver.runTestSim(tmp.getRoot(), "m.dat");
		assertTrue(out, out.contains("Unsupported file type for file: m.dat"));
		// Only the m.dat run is checked for the licence message here.
		assertFalse(out, out.contains(LICENCE));
	}

	@Test
	public void aSecondArgumentNamesTheOutputFileBesideTheInput() throws Exception {
		model("models/m.txt");
		String out = SimDriver.runTestSim(tmp.getRoot(), "models/m.txt", "log.txt");
		assertTrue(out, out.contains(LICENCE));
		// The output name is resolved against the input's folder, models, not the working folder.
		assertTrue(new File(tmp.getRoot(), "models/log.txt").isFile());
		assertFalse(new File(tmp.getRoot(), "log.txt").exists());
	}

	@Test
	public void withoutAnInputTheChooserOpensAtLastDirCancelEndsChoosingRuns() throws Exception {
		File chosen = model("models/m.txt");
		// a file that does not exist: choose the model; it runs, and its path is stored
		String out = SimDriver.runJava(tmp.getRoot(), PickFile.class, chosen.getPath(), "missing.txt");
		// The chooser offers one filter for all supported types plus one per extension.
		assertTrue(out, out.contains("filter All supported types\n"));
		for (String ext : new String[] { "txt", "pth", "zip" })
			assertTrue(out, out.contains("(*." + ext + ")\n"));
		assertTrue(out, out.contains(LICENCE));
		// "main returned" is missing because the run ended the process before TestSim.main came
		// back to PickFile.
		assertFalse(out, out.contains("main returned"));
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "inferno.props"))) {
			props.load(in);
		}
		// The stored value is the chosen file's full path, not its folder.
		assertEquals(chosen.getAbsolutePath(), props.getProperty("last_dir"));
		// no argument: the chooser starts there; Cancel ends the program without a run
		out = SimDriver.runJava(tmp.getRoot(), PickFile.class, "cancel");
		// The chooser opens in the folder holding the file stored as last_dir, so the setting was
		// read back.
		assertTrue(out, out.contains("start " + chosen.getParentFile().getCanonicalPath() + "\n"));
		assertTrue(out, out.contains("main returned"));
		assertFalse(out, out.contains(LICENCE));
	}

	/** Runs TestSim.main (args 1..) and answers its file chooser: "cancel", or approves args[0]. */
	public static class PickFile {
		public static void main(String[] args) throws Exception {
			// TestSim.main runs on its own thread because it waits in the chooser until this
			// thread answers it.
			Thread main = new Thread(() -> {
				try {
					TestSim.main(Arrays.copyOfRange(args, 1, args.length));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			});
			main.start();
			JFileChooser found = null;
			// Polls every 100 ms, for up to 600 tries (about a minute), until a showing window
			// holds a file chooser.
			for (int i = 0; found == null && i < 600; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w.isShowing() && found == null)
						found = find(w);
			}
			JFileChooser fc = found;
			System.out.println("start " + fc.getCurrentDirectory().getCanonicalPath());
			for (FileFilter f : fc.getChoosableFileFilters())
				System.out.println("filter " + f.getDescription());
			// The answer is given on the Swing event thread, and invokeAndWait applies it before
			// this thread waits on main.
			SwingUtilities.invokeAndWait(() -> {
				if (args[0].equals("cancel"))
					fc.cancelSelection();
				else {
					fc.setSelectedFile(new File(args[0]));
					fc.approveSelection();
				}
			});
			main.join();
			System.out.println("main returned");
			// Ends the process even while Swing threads are still alive.
			System.exit(0);
		}

		static JFileChooser find(Component c) {
			if (c instanceof JFileChooser)
				return (JFileChooser) c;
			// Searches nested containers depth first and returns the first chooser found.
			if (c instanceof Container)
				for (Component k : ((Container) c).getComponents())
					if (find(k) != null)
						return find(k);
			return null;
		}
	}
}
