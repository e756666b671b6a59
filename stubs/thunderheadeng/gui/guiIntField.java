// Stand-in for the outside library thunderheadeng.gui: an integer entry field.
package thunderheadeng.gui;

import java.awt.Color;

import javax.swing.JTextField;

/** Text field holding an int; getValue returns the last valid value. */
public class guiIntField extends JTextField {
	private static final long serialVersionUID = 1L;

	private Integer d_value;

	public guiIntField(int value) {
		super(Integer.toString(value), 6);
		d_value = value;
	}

	/**
	 * Parses the text; a valid int becomes the value and the text turns black, otherwise it
	 * turns red. The two flags are not used here.
	 */
	public boolean validateData(boolean flag1, boolean flag2) {
		try {
			d_value = Integer.valueOf(getText().trim());
			setForeground(Color.black);
			return true;
		} catch (NumberFormatException e) {
			setForeground(Color.red);
			return false;
		}
	}

	/** The last valid value, an Integer. */
	public Object getValue() {
		return d_value;
	}
}
