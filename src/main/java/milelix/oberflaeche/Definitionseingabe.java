/*
 * Displays the current iteration limit, cell length and visible parameter window as read-only text
 * in a dialog owned by the main window. As a PropertyChangeListener it must be registered with
 * whoever publishes "Iterationslimit", "Auflösung" and "Sichtfenster" events, and each event
 * rewrites only the fields of its own property.
 */
package milelix.oberflaeche;

import java.awt.FlowLayout;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Die {@code Definitionseingabe} ist ein Fenster, das die aktuellen Werte
 * der Definition zeigt: Iterationslimit, Auflösung und Sichtfenster.
 */
public class Definitionseingabe extends JDialog implements PropertyChangeListener {
	private static final long serialVersionUID = -1533937372766045184L;

	/**
	 * Serves both as the pattern of FORMAT_AUFLOESUNG and, with a trailing "+", as the argument of
	 * the pxs Messwert, so changing it affects both.
	 */
	private static final String PLATZHALTER_AUFLOESUNG = "0.000E00";

	private static final Formatierer FORMAT_AUFLOESUNG = new Formatierer(PLATZHALTER_AUFLOESUNG);

	private final Messwert iterationslimit = new Messwert("2^00=0.0E00+");
	private final Messwert pxs = new Messwert(PLATZHALTER_AUFLOESUNG + "+");
	private final Messwert a1 = new Messwert("+0.000000000000000E00+");
	private final Messwert a2 = new Messwert("+0.000000000000000E00+");
	private final Messwert b1 = new Messwert("+0.000000000000000E00+");
	private final Messwert b2 = new Messwert("+0.000000000000000E00+");

	public Definitionseingabe(Fenster fenster) {
		super(fenster, "Ebflmännle: Definitionseingabe");
		Instrument definition = new Instrument("Definition");
		definition.erstelle("#!: ", iterationslimit, "Iterationslimit");
		definition.erstelle("d = ", pxs, "Länge der elementaren Zellen um einen Punkt");
		Instrument ausschnitt = new Instrument("Parameterraum");
		ausschnitt.erstelle("a1 = ", a1);
		ausschnitt.erstelle("a2 = ", a2);
		ausschnitt.erstelle("b1 = ", b1);
		ausschnitt.erstelle("b2 = ", b2);
		JPanel eingabe = new JPanel(new FlowLayout(FlowLayout.LEADING));
		eingabe.add(definition);
		eingabe.add(ausschnitt);
		setContentPane(eingabe);
		pack();
	}

	@Override
	public void propertyChange(PropertyChangeEvent ereignis) {
		String name = ereignis.getPropertyName();
		if ("Iterationslimit".equals(name)) {
			int limit = (Integer) ereignis.getNewValue();
			// Shows the limit as a power of two and in scientific form: 1024 gives log2 = 10 and
			// prints "2^10=1.0E03", while 1000 gives log2 ≈ 9.97, which the "00" pattern rounds to
			// the same "2^10=1.0E03".
			iterationslimit.setText("2^" + Formatierer.FORMAT_LIMIT_STUFE.formatiere(Math.log(limit)/Math.log(2.0D))
				+ "=" + Formatierer.FORMAT_LIMIT_EXP.formatiere(limit));
		}
		else if ("Auflösung".equals(name))
			pxs.setText(FORMAT_AUFLOESUNG.format(ereignis.getNewValue()));
		else if ("Sichtfenster".equals(name)) {
			// The rectangle's x range becomes a1..a2 and its y range b1..b2, so a window at x = -2
			// with width 3 shows a1 as "-2.000000000000000E00" and a2 as "+1.000000000000000E00".
			Rectangle2D fenster = (Rectangle2D) ereignis.getNewValue();
			a1.setText(Formatierer.FORMAT_KOORDINATE.formatiere(fenster.getX()));
			a2.setText(Formatierer.FORMAT_KOORDINATE.formatiere(fenster.getX() + fenster.getWidth()));
			b1.setText(Formatierer.FORMAT_KOORDINATE.formatiere(fenster.getY()));
			b2.setText(Formatierer.FORMAT_KOORDINATE.formatiere(fenster.getY() + fenster.getHeight()));
		}
	}
}
