/*
 * Shows the location and characteristic of a Kalkulator.Parameter in a dialog that cannot take
 * focus. Values arrive as the new value of "Parameter" property events; registriere lets
 * Verfolgung attach this dialog to a source while a given action is selected and detach it
 * otherwise, and a null value clears all five fields.
 */
package milelix.oberflaeche;

import milelix.berechnung.Kalkulator;

import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Ein {@code Inspektor} ist ein Fenster, das Ort und Charakteristik
 * eines gemeldeten Parameters anzeigt.
 */
public class Inspektor extends JDialog implements PropertyChangeListener {
	private static final long serialVersionUID = 2710439465316203508L;

	private static final String PLATZHALTER_KOORDINATE = "+0.000000000000000E00+";
	private static final String PLATZHALTER_CHARAKTERISTIK = "+0.000000E00+";

	private static final Formatierer FORMAT_CHARAKTERISTIK = new Formatierer("+0.000000E00;-0.000000E00");

	private final milelix.Verfolgung<Inspektor> verfolgung = new milelix.Verfolgung<>(this);

	private final Messwert a = new Messwert(PLATZHALTER_KOORDINATE);
	private final Messwert b = new Messwert(PLATZHALTER_KOORDINATE);
	private final Messwert nu = new Messwert(PLATZHALTER_CHARAKTERISTIK);
	private final Messwert lq = new Messwert(PLATZHALTER_CHARAKTERISTIK);
	private final Messwert mulq = new Messwert(PLATZHALTER_CHARAKTERISTIK);

	public Inspektor(Fenster fenster, String titel) {
		super(fenster, titel);
		// A non-focusable window does not take keyboard focus when shown, so key input stays with
		// the window that had it.
		setFocusableWindowState(false);
		Instrument ort = new Instrument("Ort");
		ort.setToolTipText("c = a+bi");
		ort.erstelle("a = ", a);
		ort.erstelle("b = ", b);
		Instrument charakteristik = new Instrument("Charakteristik");
		charakteristik.erstelle("nu   = ", nu, "Iterationszahl außen bzw. negative Periode innen");
		charakteristik.erstelle("lq   = ", lq);
		charakteristik.erstelle("mulq = ", mulq);
		JPanel inspektor = new JPanel(new FlowLayout(FlowLayout.LEADING));
		inspektor.add(ort);
		inspektor.add(charakteristik);
		setContentPane(inspektor);
		pack();
		// Starts with all fields cleared.
		zeige(null);
	}

	/**
	 * Solange die Aktion ausgewählt ist, werden die Parameter der Quelle angezeigt.
	 */
	public void registriere(Action aktion, PropertyChangeSupport quelle) {
		verfolgung.registriere(aktion, quelle);
	}

	@Override
	public void propertyChange(PropertyChangeEvent ereignis) {
		// The cast requires a Kalkulator.Parameter or null as the new value.
		zeige((Kalkulator.Parameter) ereignis.getNewValue());
	}

	/**
	 * Die Charakteristik wird sofort abgelesen, da die nächste Berechnung sie überschreibt.
	 */
	private void zeige(Kalkulator.Parameter parameter) {
		// Reached from the constructor and from events whose new value is null.
		if (parameter == null) {
			a.setText("");
			b.setText("");
			nu.setText("");
			lq.setText("");
			mulq.setText("");
			return;
		}
		// The point's x goes to a and its y to b, matching the tooltip c = a+bi; a nu of 3 prints
		// "+3.000000E00" and -3 prints "-3.000000E00".
		a.setText(Formatierer.FORMAT_KOORDINATE.formatiere(parameter.ort().getX()));
		b.setText(Formatierer.FORMAT_KOORDINATE.formatiere(parameter.ort().getY()));
		nu.setText(FORMAT_CHARAKTERISTIK.formatiere(parameter.charakteristik().nu));
		lq.setText(FORMAT_CHARAKTERISTIK.formatiere(parameter.charakteristik().lq));
		mulq.setText(FORMAT_CHARAKTERISTIK.formatiere(parameter.charakteristik().mulq));
	}
}
