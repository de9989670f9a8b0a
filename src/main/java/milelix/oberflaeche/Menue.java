/*
 * Builds the main window's menu bar from seven menus. Items built from actions out of Aktionen and
 * Delegation take their text, enabled state and selected state from those actions. Plain items
 * made by fuegeHinzu only send a command string to a listener: all view commands go to one
 * listener, the four quality commands to Delegation's quality listener and the two offset commands
 * to the colour model.
 */
package milelix.oberflaeche;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.KeyEvent.VK_ADD;
import static java.awt.event.KeyEvent.VK_DIVIDE;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_MULTIPLY;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_SUBTRACT;
import static java.awt.event.KeyEvent.VK_UP;

import milelix.Main;
import milelix.berechnung.Kalkulator;
import milelix.farbe.Modell;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Das {@code Menue} ist die Menüleiste des Hauptfensters. Es gibt jeder Aktion
 * und jedem Kommando der Oberfläche einen Menüeintrag.
 */
public class Menue extends JMenuBar {
	private static final long serialVersionUID = -3551409370417427153L;

	public Menue(Main.Betrieb betrieb, Kalkulator kalkulator,
			Modell farbmodellbeobachter, Gestaltung gestaltung,
			Delegation delegation, ActionListener ausschnittsbeobachter,
			Aktionen aktionen) {
		// JMenuBar.add returns its argument, so each menu is kept for filling.
		JMenu datei = add(new JMenu("Datei"));
		datei.add(aktionen.get("Eingabe"));
		datei.add(aktionen.get("Export"));
		datei.add(aktionen.get("Import"));
		datei.addSeparator();
		datei.add(aktionen.get("Foto"));
		datei.addSeparator();
		datei.add(aktionen.get("Ende"));

		JMenu ausschnitt = add(new JMenu("Ausschnitt"));
		// One listener handles all view items and tells them apart by command: the plain arrow
		// sends "<" for a step, and Ctrl plus the same arrow sends "<<" for the far variant.
		fuegeHinzu(ausschnitt, "Links", "<", VK_LEFT, 0, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Rechts", ">", VK_RIGHT, 0, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Hoch", "H", VK_UP, 0, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Runter", "R", VK_DOWN, 0, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Weit links", "<<", VK_LEFT, CTRL_DOWN_MASK, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Weit rechts", ">>", VK_RIGHT, CTRL_DOWN_MASK, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Weit hoch", "HH", VK_UP, CTRL_DOWN_MASK, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Weit runter", "RR", VK_DOWN, CTRL_DOWN_MASK, ausschnittsbeobachter);
		ausschnitt.addSeparator();
		fuegeHinzu(ausschnitt, "Zentrierung", "O", VK_ENTER, 0, ausschnittsbeobachter);
		ausschnitt.addSeparator();
		// VK_ADD, VK_SUBTRACT, VK_MULTIPLY and VK_DIVIDE are numeric keypad keys, so these
		// shortcuts need the keypad.
		fuegeHinzu(ausschnitt, "Zoom hinein", "+", VK_ADD, 0, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Zoom hinaus", "-", VK_SUBTRACT, 0, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Zoom weit hinein", "++", VK_ADD, CTRL_DOWN_MASK, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Zoom weit hinaus", "--", VK_SUBTRACT, CTRL_DOWN_MASK, ausschnittsbeobachter);
		ausschnitt.addSeparator();
		fuegeHinzu(ausschnitt, "Skalierung hinein", "*", VK_MULTIPLY, 0, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Skalierung hinaus", "/", VK_DIVIDE, 0, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Skalierung weit hinein", "**", VK_MULTIPLY, CTRL_DOWN_MASK, ausschnittsbeobachter);
		fuegeHinzu(ausschnitt, "Skalierung weit hinaus", "//", VK_DIVIDE, CTRL_DOWN_MASK, ausschnittsbeobachter);

		JMenu berechnung = add(new JMenu("Berechnung"));
		// The principle item also switches the principle colouring, which reads the item itself.
		JCheckBoxMenuItem prinzipien = new JCheckBoxMenuItem(aktionen.get("Prinzipien"));
		prinzipien.addActionListener(farbmodellbeobachter.prinzipienwaechter());
		berechnung.add(prinzipien);
		berechnung.add(new JCheckBoxMenuItem(aktionen.get("Multiplikatoren")));
		berechnung.add(new JCheckBoxMenuItem(aktionen.get("Abstandschätzung")));
		// Items built from an Action follow its SELECTED_KEY, so this check box stays in step with
		// every other control bound to the same action.
		berechnung.add(new JCheckBoxMenuItem(delegation.distanzschaetzungsaktion()));
		berechnung.addSeparator();
		berechnung.add(new JCheckBoxMenuItem(aktionen.get("Zentrumdetektion")));
		// Innendetektion first: the Optimum action switches this cached instance.
		berechnung.add(new JCheckBoxMenuItem(delegation.innendetektionsaktion()));
		berechnung.add(new JCheckBoxMenuItem(aktionen.get("Innenblockschätzung")));
		berechnung.add(new JCheckBoxMenuItem(delegation.aussenblockschaetzungsaktion()));
		berechnung.add(new JCheckBoxMenuItem(delegation.koerperkopferkennungsaktion()));
		berechnung.add(new JCheckBoxMenuItem(delegation.schrittschaetzungsaktion()));
		berechnung.addSeparator();
		Aktion antialiasing = delegation.antialiasingaktion();
		// Only the full mode sizes the map for the doubled grid.
		antialiasing.setEnabled(betrieb == Main.Betrieb.VOLLSTAENDIG);
		berechnung.add(new JCheckBoxMenuItem(antialiasing));
		// Vorschau first: the speed action switches this cached instance.
		berechnung.add(new JCheckBoxMenuItem(delegation.vorschauaktion()));
		berechnung.add(new JCheckBoxMenuItem(delegation.bildfrequenzaktion()));
		berechnung.add(new JCheckBoxMenuItem(delegation.geschwindigkeitsaktion()));
		berechnung.addSeparator();
		// Abbruch is a plain item rather than a check box.
		berechnung.add(aktionen.get("Abbruch"));

		JMenu qualitaet = add(new JMenu("Qualität"));
		ButtonGroup qualitaetsgruppe = new ButtonGroup();
		// The group keeps at most one of the three quality modes selected.
		for (Aktion aktion : new Aktion[] { delegation.qualitaetsautomatikaktion(),
				delegation.qualitaetswahlaktion(), delegation.qualitaetsoptimumaktion() }) {
			JRadioButtonMenuItem eintrag = new JRadioButtonMenuItem(aktion);
			qualitaetsgruppe.add(eintrag);
			qualitaet.add(eintrag);
		}
		qualitaet.addSeparator();
		// These commands get no shortcut, and each uses the same word as label and command.
		for (String kommando : new String[] { "Erhöhung", "Reduktion", "Standard", "Anpassung" })
			fuegeHinzu(qualitaet, kommando, kommando, 0, 0, delegation.qualitaetsbeobachter());

		JMenu farbe = add(new JMenu("Farbe"));
		farbe.add(new JCheckBoxMenuItem(aktionen.get("Farbgestaltung")));
		farbe.addSeparator();
		// The colour model itself receives these two commands, "Ab" and "Auf".
		fuegeHinzu(farbe, "Versatz ab", "Ab", 0, 0, farbmodellbeobachter);
		fuegeHinzu(farbe, "Versatz auf", "Auf", 0, 0, farbmodellbeobachter);
		// This item has no action; it starts unchecked and reports each change only through its
		// item listener.
		JCheckBoxMenuItem zentrumhervorhebung = new JCheckBoxMenuItem("Zentrumhervorhebung");
		zentrumhervorhebung.addItemListener(farbmodellbeobachter.zentrumhervorhebungswaechter());
		farbe.add(zentrumhervorhebung);

		JMenu anzeige = add(new JMenu("Anzeige"));
		// Each of these display actions gets a check box, looked up by its command name.
		for (String kommando : new String[] { "Tafel", "Pipette", "Zentrum", "Andreaskreuz", "Scheibe" })
			anzeige.add(new JCheckBoxMenuItem(aktionen.get(kommando)));

		JMenu hilfe = add(new JMenu("Hilfe"));
		// Info is a plain item, not a check box.
		hilfe.add(aktionen.get("Info"));
	}

	/** Fügt einen Eintrag für ein Kommando ohne Aktion hinzu, bei Taste 0 ohne Tastenkürzel. */
	private static void fuegeHinzu(JMenu menue, String name, String kommando,
			int taste, int modifizierer, ActionListener beobachter) {
		// menue.add(String) creates a JMenuItem with that text; without setActionCommand the
		// command would default to the text, so "Links" would arrive instead of "<".
		JMenuItem eintrag = menue.add(name);
		eintrag.setActionCommand(kommando);
		// Key 0, which is VK_UNDEFINED, means no accelerator, and the modifier is then ignored.
		if (taste != 0)
			eintrag.setAccelerator(KeyStroke.getKeyStroke(taste, modifizierer));
		eintrag.addActionListener(beobachter);
	}
}
