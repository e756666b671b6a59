// Stand-in for the outside library thunderheadeng.gui: builds GridBag rows.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Lays out rows of components in a GridBagLayout. In a row, an Integer sets the gap after the
 * component before it and a Double its horizontal weight.
 */
public class GridBagHelper {
	/** Vertical gap between rows. */
	public int d_rowSpace;

	private final Container d_container;
	private int d_row;

	public GridBagHelper(Container container) {
		d_container = container;
		container.setLayout(new GridBagLayout());
	}

	public void addRow(Object[] items) {
		GridBagConstraints last = null;
		Component lastComp = null;
		int col = 0;
		for (Object o : items) {
			if (o instanceof Component) {
				if (lastComp != null)
					d_container.add(lastComp, last);
				last = new GridBagConstraints();
				last.gridx = col++;
				last.gridy = d_row;
				last.anchor = GridBagConstraints.WEST;
				last.fill = GridBagConstraints.HORIZONTAL;
				last.insets = new Insets(d_row > 0 ? d_rowSpace : 0, 0, 0, 0);
				lastComp = (Component) o;
			} else if (o instanceof Integer && last != null) {
				last.insets.right = (Integer) o;
			} else if (o instanceof Double && last != null) {
				last.weightx = (Double) o;
			}
		}
		if (lastComp != null)
			d_container.add(lastComp, last);
		d_row++;
	}

	/** Adds a filler below the rows so they stay at the top. */
	public void finalizeRows() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = d_row++;
		c.weighty = 1;
		d_container.add(Box.createGlue(), c);
	}
}
