// Stand-in for the outside library thunderheadeng.gui: a label.
package thunderheadeng.gui;

import javax.swing.JLabel;

/** Label. */
public class guiLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public guiLabel(String text) {
		super(text);
	}
}
