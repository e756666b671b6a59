// Stand-in for the outside library thunderheadeng.gui: a number entry field.
package thunderheadeng.gui;

import javax.swing.JTextField;

/** Text field for a double. */
public class guiDoubleField extends JTextField {
	private static final long serialVersionUID = 1L;

	public guiDoubleField(double value) {
		super(Double.toString(value), 6);
	}
}
