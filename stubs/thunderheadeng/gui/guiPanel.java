// Stand-in for the outside library thunderheadeng.gui: a panel.
package thunderheadeng.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** Panel. */
public class guiPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public guiPanel() {
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}
}
