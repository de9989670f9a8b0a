/*
 * Abstract Swing action that keeps its accelerator, selection state, command string and tooltip in
 * the action's value map. Every public constructor ends in the private six-argument one, and most
 * use the display name as the command.
 */
package milelix.oberflaeche;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public abstract class Aktion extends AbstractAction {
	private static final long serialVersionUID = -1520973426656705615L;

	private Aktion(String name, int taste, int modifizierer, boolean selektiert, String hilfe, String kommando) {
		super(name);
		// A modifier of 0 gives a plain key stroke with no Ctrl, Shift or Alt.
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(taste, modifizierer));
		putValue(SELECTED_KEY, selektiert);
		putValue(ACTION_COMMAND_KEY, kommando);
		putValue(SHORT_DESCRIPTION, hilfe);
	}

	private Aktion(String name, int taste, String hilfe, String kommando) {
		this(name, taste, 0, false, hilfe, kommando);
	}

	public Aktion(String name, int taste, int modifizierer, String kommando) {
		this(name, taste, modifizierer, false, null, kommando);
	}

	public Aktion(String name, int taste, boolean selektiert, String hilfe) {
		this(name, taste, 0, selektiert, hilfe, name);
	}

	public Aktion(String name, int taste, boolean selektiert) {
		this(name, taste, selektiert, null);
	}

	public Aktion(String name, int taste) {
		this(name, taste, false);
	}

	public Aktion(String name, int taste, String hilfe) {
		this(name, taste, hilfe, name);
	}

	@Override
	public void setEnabled(boolean aktiviert) {
		super.setEnabled(aktiviert);
		// Disabling also clears the selection, so a toggle item never stays checked while
		// unusable.
		if (!aktiviert)
			setSelected(false);
	}

	public boolean isSelected() {
		// The unboxing cast relies on the Boolean that every constructor stores under
		// SELECTED_KEY.
		return (Boolean) getValue(SELECTED_KEY);
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}
}
