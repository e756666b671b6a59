/*
 * Tests the debug window in two ways. The first builds a native library into a temporary
 * directory, then runs TestSim in a child JVM whose shutdown hook prints the windows still
 * showing. The second drives a SimDriver in-process: it selects an occupant through the window's
 * name field and Select button, then checks the debug tables against the knowledge base's debug
 * objects, the toggle filters, and that closing the window clears show_vis. The static helpers
 * walk the Swing component tree depth-first, so the assertions rely on component order and button
 * texts.
 */
package inferno.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inferno.SimDriver;
import inferno.TestSim;
import inferno.data2.IProps;
import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.sim.steering.inverse.LaneBehavior;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendWingedEdge;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.Test;

/** The debug view (show_vis). Needs a display (xvfb-run). */
public class DebugViewTest {

	static String example() throws Exception {
		// The show_vis line is put first so the parsed model has the debug view on; the example
		// path is resolved against the working directory.
		return "param show_vis true\n" + new String(Files.readAllBytes(Paths.get("examples/two_rooms.txt")), "UTF-8");
	}

	/** Runs TestSim; as the JVM ends, prints the title of every window still showing. */
	public static class ShowingWindows {
		public static void main(String[] args) throws Throwable {
			// The hook runs as the JVM exits, so it reports windows left open even when TestSim
			// stops early, and its lines follow TestSim's own output.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				for (Frame f : Frame.getFrames())
					if (f.isShowing())
						System.out.println("showing: " + f.getTitle());
			}));
			TestSim.main(args);
		}
	}

	@Test
	public void testSimWithShowVisOpensTheDebugWindowThenStopsAtTheLicenceCheck() throws Exception {
		File dir = Files.createTempDirectory(Paths.get("target"), "show_vis").toFile().getAbsoluteFile();
		// The script gets the temporary directory so the library lands where -Djava.library.path
		// points in the child JVM; a nonzero exit fails the test before the model is written.
		Process build = new ProcessBuilder("sh", "stubs/native/build.sh", dir.getPath()).inheritIO().start();
		assertEquals(0, build.waitFor());
		Files.write(new File(dir, "m.txt").toPath(), example().getBytes("UTF-8"));
		String out = SimDriver.runJava(dir, Arrays.asList("-Djava.library.path=" + dir), ShowingWindows.class, "m.txt");
		// The expected text pins the order: the two licence messages first, then the hook's line
		// for the window titled Debug, which shows the window opened and was still up at exit.
		assertEquals("No licence was found.\nunable to start license manager\nshowing: Debug\n", out);
		// Only entries directly in dir are deleted; a subdirectory left inside would make
		// dir.delete() return false without failing the test.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	@Test
	public void debugWindowSelectsAnOccupantFillsItsTablesTogglesFiltersAndClosing() throws Exception {
		// one 6 x 4 m room with an exit in the east and in the west wall
		SimDriver sim = new SimDriver("param show_vis true\nroom a\n"
				+ "v 0 0 0\nv 6 0 0\nv 6 1.5 0\nv 6 2.5 0\nv 6 4 0\nv 0 4 0\nv 0 2.5 0\nv 0 1.5 0\n"
				+ "tri a 0 1 2\ntri a 0 2 7\ntri a 7 2 3\ntri a 7 3 6\ntri a 6 3 4\ntri a 6 4 5\n"
				+ "door east a outside 2 3\ndoor west a outside 7 6\n"
				+ "occ p1 3 2 0\ngoal exit\nocc p2 1 1 0\ngoal exit\nocc p3 4 3 0\ngoal exit\n");
		GLWindow w = sim.engine.getGLView();
		assertTrue(w.isShowing() && sim.engine.isPaused());
		assertEquals("[Show Tris, Animate, Trimmed Edges, Occupants, Priority, Full Path]", texts(w, JToggleButton.class));
		JTabbedPane tabs = find(w, JTabbedPane.class).get(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		assertEquals("[Occupant, Global, Param, Nodes, Elevators, Navigate mesh, Locally quickest, Lane behavior, "
				+ "Vehicle agent]", titles.toString());

		// select p1 by name, then init, as its steering records its debug state only while it is
		// selected (on the event thread, so the view paints p1 only once it is initialised); step;
		// find p1 again
		sim.engine.resume();
		// Selection and init run as one event-thread task, so no paint can see p1 selected before
		// it is initialised.
		EventQueue.invokeAndWait(() -> {
			selectOnEventThread(w, "p1");
			sim.init();
		});
		sim.run(0.5);
		// Selecting again after stepping refreshes the tables with the debug state recorded during
		// the run.
		select(w, "p1");
		Occupant p1 = sim.kb.getOccs().get(0);
		assertTrue(sim.kb.getAgents().get(0).isSelected() && !sim.kb.getAgents().get(1).isSelected());
		IProps props = sim.kb.getProps();

		assertEquals("p1", cell(table(tabs, "Occupant", 0), "name"));
		NavigateMeshData nav = (NavigateMeshData) props.getDbgObj(p1, "NAVMESH_DIR");
		JTable navTable = table(tabs, "Navigate mesh", 0);
		assertEquals(nav.getBestDirIndex(), navTable.getClientProperty("HIGHLIGHTED_ROW"));
		assertTrue(String.valueOf(navTable.getValueAt(nav.getData().size() - 1, 0)).startsWith("("));
		JTable lq = table(tabs, "Locally quickest", 0);
		// The highlighted row index is kept as an Integer client property; column 0 of that row
		// must equal the recorded best choice.
		assertEquals(props.getDbgObj(p1, "LOCQUICKEST_BEST"), lq.getValueAt((Integer) lq.getClientProperty("HIGHLIGHTED_ROW"), 0));
		JTable doors = table(tabs, "Locally quickest", 1);
		// the doors by name, X[i][j] == 1 if door i costs more than door j: the best costs less
		assertEquals(Arrays.asList(null, "east -> outside", "west -> outside"), row(doors, 0));
		assertEquals(Arrays.asList("east -> outside", "west -> outside"), Arrays.asList(doors.getValueAt(1, 0), doors.getValueAt(2, 0)));
		// best is row 1 for east and row 2 for west, and 3 - best is the other door; for east,
		// cell (1,2) must be -1 and cell (2,1) must be 1.
		int best = props.getDbgObj(p1, "LOCQUICKEST_BEST").toString().startsWith("east") ? 1 : 2;
		assertEquals(-1, doors.getValueAt(best, 3 - best));
		assertEquals(1, doors.getValueAt(3 - best, best));
		LaneBehavior lane = (LaneBehavior) props.getDbgObj(p1, "LANE_BEHAVIOR");
		assertNotNull(lane);
		assertEquals(String.valueOf(lane.isInCounterFlow()), cell(table(tabs, "Lane behavior", 0), "isInCounterFlow"));
		assertEquals(String.valueOf(sim.kb.getAgents().get(0)), cell(table(tabs, "Lane behavior", 0), "agent"));

		// an unknown name selects nobody and leaves the tables as they are
		select(w, "nobody");
		assertFalse(sim.kb.getAgents().get(0).isSelected());
		assertEquals("p1", cell(table(tabs, "Occupant", 0), "name"));

		// the toggles register (hide) and remove (show) their filters
		DisplayFilter filters = w.getD_glView().getFilters();
		assertTrue(filters.isFilteringAllOf(RendWingedEdge.TRI_OUTLINE_FILTER.class));
		assertFalse(filters.isFilteringAllOf(RendOccAgent.OCC_FILTER.class));
		EventQueue.invokeAndWait(() -> {
			button(w, JToggleButton.class, "Show Tris").doClick();
			button(w, JToggleButton.class, "Occupants").doClick();
		});
		assertFalse(filters.isFilteringAllOf(RendWingedEdge.TRI_OUTLINE_FILTER.class));
		assertTrue(filters.isFilteringAllOf(RendOccAgent.OCC_FILTER.class));

		// closing the window clears show_vis
		EventQueue.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		// This empty task returns only after the events queued by the closing handler have run, so
		// show_vis is read after they take effect.
		EventQueue.invokeAndWait(() -> {
		});
		assertFalse(sim.param.show_vis);
		assertNull(sim.engine.getGLView());
	}

	static void select(GLWindow w, String name) throws Exception {
		EventQueue.invokeAndWait(() -> selectOnEventThread(w, name));
	}

	static void selectOnEventThread(GLWindow w, String name) {
		for (JTextField f : find(w, JTextField.class))
			if (f.getColumns() == 15)
				f.setText(name);
		button(w, AbstractButton.class, "Select").doClick();
	}

	/**
	 * Adds the parent before its children, in component order, so index 0 of the result is the
	 * first match in that order.
	 */
	static <T> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				found.addAll(find(k, type));
		return found;
	}

	static String texts(Component c, Class<? extends AbstractButton> type) {
		List<String> texts = new ArrayList<>();
		for (AbstractButton b : find(c, type))
			texts.add(b.getText());
		return texts.toString();
	}

	static AbstractButton button(Component c, Class<? extends AbstractButton> type, String text) {
		for (AbstractButton b : find(c, type))
			if (text.equals(b.getText()))
				return b;
		// An unknown button text fails the test with the text as the message.
		throw new AssertionError(text);
	}

	static JTable table(JTabbedPane tabs, String tab, int i) {
		// An unknown tab title gives index -1, and getComponentAt then throws instead of returning
		// a component.
		return find(tabs.getComponentAt(tabs.indexOfTab(tab)), JTable.class).get(i);
	}

	static List<Object> row(JTable t, int r) {
		List<Object> row = new ArrayList<>();
		for (int c = 0; c < t.getColumnCount(); c++)
			row.add(t.getValueAt(r, c));
		return row;
	}

	/** The value column of a properties table's row. */
	static Object cell(JTable t, String property) {
		// Scans the key column top to bottom and returns the first match, so a duplicate key
		// yields its upper row.
		for (int r = 0; r < t.getRowCount(); r++)
			if (property.equals(t.getValueAt(r, 0)))
				return t.getValueAt(r, 1);
		throw new AssertionError(property);
	}
}
