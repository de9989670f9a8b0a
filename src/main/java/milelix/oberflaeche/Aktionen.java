/*
 * Maps each action's command string to the action, filled once from the given array.
 */
package milelix.oberflaeche;

import java.util.HashMap;

public class Aktionen extends HashMap<Object, Aktion> {
	private static final long serialVersionUID = -1520973426656705615L;

	public Aktionen(Aktion[] aktionen) {
		for (Aktion aktion: aktionen)
			setze(aktion);
	}

	private void setze(Aktion aktion) {
		// An action with a repeated command replaces the earlier entry.
		put(aktion.getValue(Aktion.ACTION_COMMAND_KEY), aktion);
	}
}
