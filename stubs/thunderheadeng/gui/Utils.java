// Stand-in for the outside library thunderheadeng.gui: Swing helpers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JToolBar;

/** Swing helpers. */
public final class Utils {
	private Utils() {
	}

	/** Makes the tool bar's components, present and added later, non-focusable. */
	public static void noToolBarFocus(JToolBar tb) {
		for (Component c : tb.getComponents())
			c.setFocusable(false);
		tb.addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				e.getChild().setFocusable(false);
			}
		});
	}
}
