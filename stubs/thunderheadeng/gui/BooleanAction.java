// Stand-in for the outside library thunderheadeng.gui: an on/off action for toggle buttons.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action with a selected state (Action.SELECTED_KEY), for toggle buttons. stateChanged() runs on
 * every change of the state after construction.
 */
public class BooleanAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	public BooleanAction(String name, boolean selected) {
		super(name);
		putValue(Action.SELECTED_KEY, selected);
		addPropertyChangeListener(e -> {
			if (Action.SELECTED_KEY.equals(e.getPropertyName()))
				stateChanged();
		});
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
	}

	/** Called when the selected state changes. */
	protected void stateChanged() {
	}

	/** The toggle button already updates the selected state. */
	@Override
	public void actionPerformed(ActionEvent e) {
	}
}
