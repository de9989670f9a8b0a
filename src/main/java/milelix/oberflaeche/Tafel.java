/*
 * Shows computation parameters and timings in a non-focusable dialog made of five titled
 * instrument panels. The dialog registers as a property change listener: each event name selects a
 * branch in propertyChange, which converts the new value and writes text into one or more value
 * fields. These are the same components that tafel() places in the panels. Timings arrive in
 * separate parts, so the split durations are cached in int fields, and each total is rebuilt
 * whenever either of its parts changes.
 */
package milelix.oberflaeche;

import milelix.berechnung.Ausschnitt;
import milelix.berechnung.Option;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Eine {@code Tafel} ist ein Fenster, das zur Anzeige von Instrumenten,
 * also von Messwerten oder generell von Parametern, dient.
 */
public class Tafel extends JDialog implements PropertyChangeListener {
	private static final long serialVersionUID = 1926712717463360602L;

	/**
	 * The same pattern strings are given both to value fields as initial text and to the
	 * formatters below.
	 */
	private static final String PLATZHALTER_DAUER = "#####0";
	private static final String PLATZHALTER_DARSTELLUNGSDAUER = "##0";
	private static final String PLATZHALTER_GESAMTDARSTELLUNGSDAUER = "###0";
	private static final String PLATZHALTER_AUSDEHNUNG = "0.000000E00";
	private static final String PLATZHALTER_AUFLOESUNG = "0.000E00";
	private static final String PLATZHALTER_GEOMETRIE = "###0";
	private static final String PLATZHALTER_ANTIALIASING = "nein";
	private static final String PLATZHALTER_ZOOM_STUFE = "#0.000";
	private static final String PLATZHALTER_ZOOM_EXP = "0.0E0";
	private static final String PLATZHALTER_DIMENSION = "0.0000";

	private static final Formatierer FORMAT_ZOOM_STUFE = new Formatierer(PLATZHALTER_ZOOM_STUFE);
	private static final Formatierer FORMAT_ZOOM_EXP = new Formatierer(PLATZHALTER_ZOOM_EXP);
	private static final Formatierer FORMAT_AUSDEHNUNG = new Formatierer(PLATZHALTER_AUSDEHNUNG);
	private static final Formatierer FORMAT_AUFLOESUNG = new Formatierer(PLATZHALTER_AUFLOESUNG);
	private static final Formatierer FORMAT_GEOMETRIE = new Formatierer(PLATZHALTER_GEOMETRIE);
	private static final Formatierer FORMAT_DIMENSION = new Formatierer(PLATZHALTER_DIMENSION);

	/**
	 * Wraps text in HTML with an empty subscript, so coordinate values get the same subscript line
	 * structure as the subscripted labels built in ausschnitt().
	 */
	private static String indexzeile(String text) {
		return "<html>" + text + "<sub> </sub></html>";
	}

	private final Messwert a1 = new Messwert("+0.000000000000000E00+");
	private final Messwert b1 = new Messwert("+0.000000000000000E00+");
	private final Messwert a2 = new Messwert("+0.000000000000000E00+");
	private final Messwert b2 = new Messwert("+0.000000000000000E00+");
	private final Messwert g = new Messwert("0.000000E00+");
	private final Messwert h = new Messwert("0.000000E00+");
	private final Messwert pxs = new Messwert(
			"0.000000E00+");
	private final Messwert zoom = new Messwert(
			"2^" + PLATZHALTER_ZOOM_STUFE + "=" + PLATZHALTER_ZOOM_EXP + "#+");
	private final Messwert m = new Messwert(PLATZHALTER_GEOMETRIE);
	private final Messwert n = new Messwert(PLATZHALTER_GEOMETRIE);
	private final Messwert iterationslimit = new Messwert("2^00=0.0E00+");
	private final Messwert rechendauer = new Messwert(PLATZHALTER_DAUER);
	private final Messwert gesamtfaerbedauer = new Messwert(PLATZHALTER_GESAMTDARSTELLUNGSDAUER + '='
		+ PLATZHALTER_DARSTELLUNGSDAUER + "+" + PLATZHALTER_DARSTELLUNGSDAUER);
	private final Messwert gesamtmaldauer = new Messwert(PLATZHALTER_GESAMTDARSTELLUNGSDAUER + '='
		+ PLATZHALTER_DARSTELLUNGSDAUER + "+" + PLATZHALTER_DARSTELLUNGSDAUER);
	private final Messwert iterationsmaximum = new Messwert("0.0E00+");
	private final Messwert dimension = new Messwert(PLATZHALTER_DIMENSION);
	private final Messwert antialiasing = new Messwert(PLATZHALTER_ANTIALIASING);
	private final Messwert bevorzugung = new Messwert(Option.BEVORZUGUNGSSTANDARD.toString());
	private final Messwert qualitaet = new Messwert(Option.QUALITAETSSTANDARD.toString());

	/**
	 * Last received durations in milliseconds; each arrives in its own event, yet every total line
	 * needs both parts of its pair.
	 */
	private int faerbedauerwert;
	private int restfaerbedauerwert;
	private int maldauerwert;
	private int restmaldauerwert;

	public Tafel(Fenster fenster) {
		super(fenster, "Ebflmännle: Instrumententafel");
		// The dialog never takes keyboard focus, so input stays with the parent window while the
		// dialog is shown.
		setFocusableWindowState(false);
		setContentPane(tafel());
		pack();
		setLocationRelativeTo(fenster);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String name = event.getPropertyName();
		// Evaluated for every event, so each event handled here needs a non-null new value.
		String wert = event.getNewValue().toString();
		// Names are compared by reference, so an event only matches when its name is the identical
		// String object, such as the same interned literal.
		if (name == "Rechendauer") {
			// The new value must be a Long. Nanoseconds become milliseconds by integer division,
			// which drops the remainder: 2345678901 ns shows as 2345.
			int rechendauerwert = (int) ((Long)event.getNewValue() / 1000000);
			rechendauer.setText(Integer.toString(rechendauerwert));
		}
		else if (name == "Färbedauer") {
			faerbedauerwert = (int) ((Long)event.getNewValue() / 1000000);
			aktualisiereGesamtfaerbedauer();
		}
		else if (name == "Restfärbedauer") {
			restfaerbedauerwert = (int) ((Long)event.getNewValue() / 1000000);
			aktualisiereGesamtfaerbedauer();
		}
		else if (name == "Maldauer") {
			maldauerwert = (int) ((Long)event.getNewValue() / 1000000);
			aktualisiereGesamtmaldauer();
		}
		else if (name == "Restmaldauer") {
			restmaldauerwert = (int) ((Long)event.getNewValue() / 1000000);
			aktualisiereGesamtmaldauer();
		}
		else if (name == "Auflösung") {
			pxs.setText(FORMAT_AUFLOESUNG.format(event.getNewValue()));
			// The new value must be a Float. Zoom is the ratio of the base pixel size to the
			// current one, shown both as a power of two and as a plain factor: a pixel size of one
			// eighth of the base gives an exponent of 3 and a factor of 8.
			double zoomwert = Ausschnitt.BASISPXS / (Float)event.getNewValue();
			zoom.setText("2^" + FORMAT_ZOOM_STUFE.formatiere(Math.log(zoomwert)/Math.log(2.0D)) + "="
				+ FORMAT_ZOOM_EXP.formatiere(zoomwert));
		}
		else if (name == "Berechnung") {
			boolean rechnend = ((Boolean)event.getNewValue()).booleanValue();
			// The timing and iteration-maximum fields are greyed out while a computation runs and
			// are enabled again when it stops.
			rechendauer.setEnabled(!rechnend);
			gesamtfaerbedauer.setEnabled(!rechnend);
			gesamtmaldauer.setEnabled(!rechnend);
			iterationsmaximum.setEnabled(!rechnend);
		}
		else if (name == "Iterationslimit") {
			int limit = ((Integer)event.getNewValue()).intValue();
			// The exponent is the base-2 logarithm of the limit: 1024 yields 10 before the equals
			// sign and 1024 in exponential form after it.
			iterationslimit.setText("2^" + Formatierer.FORMAT_LIMIT_STUFE.formatiere(Math.log(limit)/Math.log(2.0D))
				+ "=" + Formatierer.FORMAT_LIMIT_EXP.formatiere(limit));
		}
		else if (name == "Iterationsmaximum") {
			int limit = ((Integer)event.getNewValue()).intValue();
			iterationsmaximum.setText(Formatierer.FORMAT_LIMIT_EXP.formatiere(limit));
		}
		else if (name == "Qualitaet") {
			qualitaet.setText(wert);
		}
		else if (name == "Dimension") {
			double zahl = ((Double)event.getNewValue()).doubleValue();
			// Both NaN and zero count as not available.
			if (Double.isNaN(zahl) || zahl == 0.0D)
				dimension.setText("n/a");
			else
				dimension.setText(FORMAT_DIMENSION.format(zahl));
		}
		else if (name == "Bildgröße") {
			Dimension ausschnitt = (Dimension)event.getNewValue();
			m.setText(FORMAT_GEOMETRIE.formatiere(ausschnitt.width));
			n.setText(FORMAT_GEOMETRIE.formatiere(ausschnitt.height));
		}
		else if (name == "Antialiasing") {
			// A factor of 1 shows the placeholder text; any other factor shows a multiplication
			// sign followed by the factor, so 4 displays as ×4.
			antialiasing.setText(((Integer)event.getNewValue()).intValue() == 1 ? PLATZHALTER_ANTIALIASING : "<html>&times;" + wert + "</html>");
		}
		else if (name == "Sichtfenster") {
			Rectangle2D fenster = (Rectangle2D)event.getNewValue();
			// The rectangle spans from (x, y) to (x + width, y + height): with x = -2 and width 3,
			// a1 shows -2 and a2 shows 1, while g and h show the width and height themselves.
			a1.setText(indexzeile(Formatierer.FORMAT_KOORDINATE.formatiere(fenster.getX())));
			a2.setText(indexzeile(Formatierer.FORMAT_KOORDINATE.formatiere(fenster.getX() + fenster.getWidth())));
			b1.setText(indexzeile(Formatierer.FORMAT_KOORDINATE.formatiere(fenster.getY())));
			b2.setText(indexzeile(Formatierer.FORMAT_KOORDINATE.formatiere(fenster.getY() + fenster.getHeight())));
			g.setText(FORMAT_AUSDEHNUNG.formatiere(fenster.getWidth()));
			h.setText(FORMAT_AUSDEHNUNG.formatiere(fenster.getHeight()));
		}
		else if (name == "Bevorzugung") {
			bevorzugung.setText(wert);
		}
	}

	private void aktualisiereGesamtfaerbedauer() {
		// Shows the sum first, then its parts: 120 during computation and 30 afterwards give
		// 150=120+30.
		gesamtfaerbedauer.setText(Integer.toString(faerbedauerwert + restfaerbedauerwert)
			+ "=" + faerbedauerwert + "+" + restfaerbedauerwert);
	}

	private void aktualisiereGesamtmaldauer() {
		gesamtmaldauer.setText(Integer.toString(maldauerwert + restmaldauerwert)
			+ "=" + maldauerwert + "+" + restmaldauerwert);
	}

	private JPanel ausdehnung() {
		Instrument ausdehnung = new Instrument("Ausdehnung");
		ausdehnung.erstelle("b = ", g, "Ausschnittsbreite");
		ausdehnung.erstelle("h = ", h, "Ausschnittshöhe");
		ausdehnung.erstelle("d = ", pxs, "Länge der elementaren Zellen um einen Punkt");
		ausdehnung.erstelle("* : ", zoom, "Vergrößerungsfaktor");
		return ausdehnung;
	}

	private JPanel ausschnitt() {
		Instrument ausschnitt = new Instrument("Parameterraum");
		// The tooltip describes the shown region as the set of complex numbers whose real part
		// lies between a1 and a2 and whose imaginary part lies between b1 and b2.
		ausschnitt.setToolTipText("<html>{c&thinsp;=&thinsp;a+bi | a<sub>1</sub>&thinsp;&le;&thinsp;a&thinsp;&le;&thinsp;a<sub>2</sub> ,"
			+ " b<sub>1</sub>&thinsp;&le;&thinsp;b&thinsp;&le;&thinsp;b<sub>2</sub>}</html>");
		ausschnitt.erstelle("<html>a<sub>1</sub>&thinsp;=&thinsp;</html>", a1);
		ausschnitt.erstelle("<html>a<sub>2</sub>&thinsp;=&thinsp;</html>", a2);
		ausschnitt.erstelle("<html>b<sub>1</sub>&thinsp;=&thinsp;</html>", b1);
		ausschnitt.erstelle("<html>b<sub>2</sub>&thinsp;=&thinsp;</html>", b2);
		return ausschnitt;
	}

	private JPanel gitteriteration() {
		Instrument gitteriteration = new Instrument("Gitter / Iterationen");
		gitteriteration.erstelle("m = ", m, "Horizontale Anzahl der Gitterpunkte");
		gitteriteration.erstelle("n = ", n, "Vertikale Anzahl der Gitterpunkte");
		gitteriteration.erstelle("#!: ", iterationslimit, "Mindestgrenze für die erlaubte maximale Anzahl"
			+ " der Iterationsschritte");
		return gitteriteration;
	}

	private JPanel messungen() {
		Instrument messungen = new Instrument("Zeiten(ms) / Iterationen");
		messungen.erstelle("Berechnung: ", rechendauer);
		messungen.erstelle("Färbung: ", gesamtfaerbedauer, "Während Berechnung"
			+ " plus zusätzlicher Finalisierung");
		messungen.erstelle("Malen: ", gesamtmaldauer, "Während Berechnung"
			+ " plus zusätzlicher Finalisierung");
		messungen.erstelle("# = ", iterationsmaximum, "Tatsächlich auftretendes Maximum der Anzahl der"
			+ " Iterationsschritte pro Punkt");
		return messungen;
	}

	private JPanel modi() {
		Instrument modi = new Instrument("Modi");
		modi.erstelle("A : ", antialiasing, "Antialiasing");
		modi.erstelle("B : ", bevorzugung, "Bevorzugung Geschwindigkeit versus Präzision");
		modi.erstelle("#?: ", qualitaet, "Anzuwendende Methode der Qualitaet");
		return modi;
	}

	/**
	 * Panels flow left to right in this order and wrap when the dialog is narrower than their
	 * combined width.
	 */
	private JPanel tafel() {
		JPanel tafel = new JPanel();
		tafel.setLayout(new FlowLayout(FlowLayout.LEADING));
		tafel.add(modi());
		tafel.add(gitteriteration());
		tafel.add(ausschnitt());
		tafel.add(ausdehnung());
		tafel.add(messungen());
		return tafel;
	}
}
