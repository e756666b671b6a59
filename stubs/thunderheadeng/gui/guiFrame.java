// Stand-in for the outside library thunderheadeng.gui: the application frame.
package thunderheadeng.gui;

import javax.swing.JFrame;

/** Top-level window. */
public class guiFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public guiFrame(String title) {
		super(title);
	}
}
