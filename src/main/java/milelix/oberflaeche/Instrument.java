/*
 * Panel with a titled border that stacks measurement rows vertically; each erstelle call appends
 * one row made of a monospaced label followed by the given value component, so rows appear in call
 * order.
 */
package milelix.oberflaeche;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Ein {@code Instrument} besteht aus visuellen Elementen und dient als
 * Baustein zum Zusammensetzen der Instrumententafel.
 */
class Instrument extends JPanel {
	/**
	 * Eindeutige Versionsnummer dieser Klasse für die
	 * Implementierung des Interfaces {@code java.io.Serializable}.
	 */
	private static final long serialVersionUID = 379049791542892260L;

	private static int ABSTAND = 2;

	Instrument(String titel) {
		setBorder(BorderFactory.createTitledBorder(titel));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	}

	void erstelle(String groessentitel, Messwert darstellung) {
		// Delegates with a null hint, which leaves the label without a tooltip.
		erstelle(groessentitel, darstellung, null);
	}

	void erstelle(String groessentitel, Messwert darstellung, String hinweis) {
		JLabel groesse = new JLabel(groessentitel);
		groesse.setAlignmentY(Component.TOP_ALIGNMENT);
		groesse.setToolTipText(hinweis);
		// Keeps the panel's current style and size but switches to a monospaced face, so equally
		// long labels line up across rows.
		groesse.setFont(new Font(Font.MONOSPACED, getFont().getStyle(), getFont().getSize()));

		JPanel messung = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		messung.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Replaces the FlowLayout given to the constructor, so the row is laid out as a horizontal
		// box with a border of 2 pixels above and below and 4 at the sides.
		messung.setLayout(new BoxLayout(messung, BoxLayout.LINE_AXIS));
		messung.setBorder(BorderFactory.createEmptyBorder(ABSTAND, 2*ABSTAND, ABSTAND, 2*ABSTAND));

		messung.add(groesse);
		darstellung.setAlignmentY(Component.TOP_ALIGNMENT);
		messung.add(darstellung);
		add(messung);
	}
}
