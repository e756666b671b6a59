package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import merlin.MerlinApp;

import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/** Command-line interface for the Inferno simulation engine.  To run the
 * simulation, give it the name of an Inferno input file, eg:
 *   TestSim railway_station.txt
 */
public class TestSim
{

	public TestSim()
	{
	}

	static {
		/* Global exception handler for Swing applications */
		System.setProperty("sun.awt.exception.handler", TestSim.class.getName());

		// A failure here is only printed, and startup continues with the default look and feel.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/** Exception handler for Swing applications */
	public void handle(Throwable ex) {
		// Named by the handler property set in the static block. Any uncaught Swing exception ends
		// the process with status 1.
		ex.printStackTrace();
		System.exit(1);
	}

	private static class EngineObserver implements Observer {
		@Override
		public void update(Observable o, Object arg) {
			// The notification argument must be an IPropertySet, or this cast throws
			// ClassCastException.
			IPropertySet metadata = (IPropertySet)arg;
			
			long ts = metadata.get(Engine.META_TIME_TS);
			double t = metadata.get(Engine.META_TIME_SIM);
			double tWall = metadata.get(Engine.META_TIME_WALL);
			int occsRem = metadata.get(Engine.META_OCCS_REM);
			double dtgMin = metadata.get(Engine.META_DTG_MIN);
			
			System.out.printf("TS=%5d  T=%8.3f  T_WALL=%8.3f  OCCS=%5d  DTG_MIN=%8.2f\n", ts, t, tWall, occsRem, dtgMin);
		}
	}

	private static KB createKbFromTxt(File containingFolder, String simFileName, InputStream inputStream) throws FileNotFoundException {
		SimpleParser parser = new SimpleParser(inputStream);
		try {
			parser.run();
		} catch (Exception e) {
			// A parse error ends the process with status 1 instead of propagating.
			System.err.println("parse error [line " + parser.getLastLineN() + "]: "
					+ parser.getLastLine());
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
			System.exit(1);
		}

		Param param = parser.getParam();

		//inject some output parameters, all placed next to the input file
		String removeExt = simFileName.substring(0, simFileName.lastIndexOf('.'));

		// removeExt drops the last extension, so "railway_station.txt" writes
		// "railway_station_summary.txt" into the same folder. A name with no dot makes lastIndexOf
		// return -1, and substring throws.
		param.set("out_occ_time_history", new File(containingFolder, removeExt + ".pfd").getPath());
		param.set("out_geom_time_history", new File(containingFolder, removeExt + ".pfg").getPath());
		param.set("out_room_usage", new File(containingFolder, removeExt + "_rooms.csv").getPath());
		param.set("out_door_usage", new File(containingFolder, removeExt + "_doors.csv").getPath());
		param.set("out_summary", new File(containingFolder, removeExt + "_summary.txt").getPath());
		param.set("out_performance", new File(containingFolder, removeExt + "_performance.txt").getPath());
		param.set("out_snapshot_base", new File(containingFolder, removeExt).getPath());
		param.set("out_occ_cumulative", new File(containingFolder, removeExt + "_occupants.csv").getPath());
		param.set("out_occ_individual", new File(containingFolder, removeExt + "_occupant_{id}.csv").getPath());
		param.set("out_results", new File(containingFolder, removeExt + ".pfr").getPath());

		return parser.getKB();
	}
	
	private static Engine loadEngine(File file, TimeAccum timeAccum) throws FileNotFoundException, Throwable {
		//keep it around for input and output parameter paths
		File parentFolder = file.getParentFile();

		// The extension is compared in lower case, so "ZIP" is accepted too.
		if (FilenameManager.splitFilename(file.getName())[1].toLowerCase().equals("zip")) {
			try (ZipFile zipFile = new ZipFile(file)) {
				// Exactly one entry is accepted. That entry's own name then selects the parser,
				// and all outputs go next to the zip file.
				if (zipFile.size() != 1) {
					throw new IOException(String.format("Expected \"%s\" to contain exactly one file but contains %d.", file.getName(), zipFile.size()));
				}
				
				//We've checked that the zip contains one file. Load it.
				ZipEntry zipEntry = zipFile.entries().nextElement();
				// Both resources close as soon as loadEngine returns, so loading must finish
				// reading the entry before it returns.
				try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
					return loadEngine(parentFolder, zipEntry.getName(), timeAccum, inputStream);
				}
			}
		} else {
			try (InputStream inputStream = new FileInputStream(file)) {
				return loadEngine(parentFolder, file.getName(), timeAccum, inputStream);
			}
		}
	}
	
	private static Engine loadEngine(File containingFolder, String simFileName, TimeAccum timeAccum, InputStream inputStream) throws FileNotFoundException, Throwable {
		KB kb;

		final String extension = FilenameManager.splitFilename(simFileName)[1].toLowerCase();
		
		// The extension of simFileName decides the parser; for a zip this is the inner entry's
		// name. Anything other than pth or txt falls through to the IOException.
		switch (extension) {
			case "pth":
				kb = ParsePth.load(inputStream, containingFolder, simFileName, null, 0);
				// Only out_results is injected for pth input, and it must be set before kb.init().
				kb.getParams().out_results = new File(containingFolder, FilenameManager.splitFilename(simFileName)[0] + ".pfr").getPath();
				kb.init();
				initGraphics(kb.getParams());
				return new Engine(loadPrefs(), kb, kb.getParams(), timeAccum);
				
			case "txt":
				kb = createKbFromTxt(containingFolder, simFileName, inputStream);
				initGraphics(kb.getParams());
				return new Engine(loadPrefs(), kb, kb.getParams(), timeAccum);
		}
		
		throw new IOException(String.format("Unsupported file type for file: %s", simFileName));
	}

	private static TeciProps loadPrefs() {
		//load application's prefs from disk
		TeciProps prefs;
		// Only an IOException falls back to defaults; other failures propagate.
		try {
			prefs = MerlinApp.loadAppPreferences();
		} catch (IOException e) {
			prefs = new TeciProps(); //use defaults
		}
		return prefs;
	}
	
	private static void initGraphics(Param params) {
		if (params.show_vis) {
			// With visualization on, a slower value of 0 is replaced by 15.
			if (params.slower == 0) {
				params.slower = 15;
			}
			
			//load the native libraries needed for visualization
			System.loadLibrary("FreeImage");
			System.loadLibrary("Pathfinder_jni");
		}

	}
	
	/**
	 * Main entry point for running Inferno models from a command-line.
	 * 
	 * @param args
	 *            Should contain the filename of the Inferno simulation input (a
	 *            .txt file, a .pth file, or a .zip holding one of them), and
	 *            optionally a name for a file to which STDOUT will be redirected.
	 */
	public static void main(String[] args) throws Throwable {
		File file = null;
		
		//use the file named on the command line, if any
		if (args.length > 0) {
			file = new File(args[0]);
		}

		// The chooser is shown when no argument is given or the named file does not exist.
		if (file == null || !file.exists()) {
			//get the File to load
			Properties props = new Properties();
			File propsFile = new File("inferno.props");
			// An empty inferno.props is created in the working directory so the first run can load
			// it.
			if (!propsFile.exists()) {
				propsFile.createNewFile();
			}
			try (FileInputStream in = new FileInputStream(propsFile)) {
				props.load(in);
			}

			// Without a saved last_dir, the chooser starts from an empty path.
			File startDir = new File(props.getProperty("last_dir", ""));

			guiFileChooser fc = new guiFileChooser();
			fc.setAllSupportedTypesFilterEnabled(true);
			fc.addChoosableFileFilter(new ExampleFileFilter("txt", "Inferno files"));
			fc.addChoosableFileFilter(new ExampleFileFilter("pth", "Pathfinder files"));
			fc.addChoosableFileFilter(new ExampleFileFilter("zip", "ZIP files"));
			fc.setSelectedFile(startDir);
			//set the filter to whatever will be appropriate
			fc.selectFirstAppropriateFilter(startDir);

			//quit if we cancel
			if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			file = fc.getSelectedFile();

			//Update the property for the next run
			props.setProperty("last_dir", file.getAbsolutePath());
			try (FileOutputStream out = new FileOutputStream("inferno.props")) {
				props.store(out, "");
			}
		}

		//track timing as inferno runs
		TimeAccum timeAccum = new TimeAccum();
		timeAccum.begin("INFERNO");
		
		//time our startup
		timeAccum.begin("STARTUP");

		final Engine engine = loadEngine(file, timeAccum);
		Param params = engine.getKB().getParams();
		
		//redirect stdout/stderr to file if requested
		if (args.length > 1) {
			// The output name is resolved against the input's folder. It is set after loading, so
			// messages printed during loading still reach the console.
			File outFile = new File(file.getParentFile(), args[1]);
			final PrintStream ps = new PrintStream(outFile);
			params.out = ps;
			params.err = ps;
		}
		
		//Add exit-on-close behaviour only when visualization is enabled.
		if (engine.getGLView() != null) {
			// Closing the view exits at once if the run is finished. Otherwise the user is asked,
			// and No leaves the process running with the window closed.
			engine.getGLView().addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					//if the simulation is finished, exit right away
					if (engine.isFinished()) {
						System.exit(0);
					}

					int opt = JOptionPane.showConfirmDialog(null, "Would you like to exit inferno?", "Exit?",
							JOptionPane.YES_NO_OPTION);
					
					if (opt == JOptionPane.YES_OPTION) {
						System.exit(0);
					}
				}
			});
		}

		timeAccum.end("STARTUP");

		//add something to self-report progress via stdout
		engine.addObserver(new EngineObserver());
		engine.run();
		engine.waitUntilFinished(100);

		timeAccum.end("INFERNO");

		//If we're being run in command-line mode we need to explicitly end here.
		if (engine.getGLView() == null) {
			System.exit(0);
		}
	}
}
