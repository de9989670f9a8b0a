/*
 * Checks that Tafel, Definitionseingabe and the Inspektor windows show the values of the current
 * computation. Each test starts its own program. A value is found through the Messwert whose row
 * label starts with a given title. The expected texts are built with BigDecimal and String.format
 * instead of the program's own formatters. Mouse events are dispatched to the canvas inside the
 * event thread, so the windows can be read right after dispatch.
 */
package milelix.oberflaeche;

import static milelix.Programm.edt;
import static milelix.Programm.komponenten;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import milelix.Programm;
import milelix.berechnung.Kalkulator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class AnzeigeTest {
	/** Unabhängig von Formatierer, wie DecimalFormat halbgerade gerundet und mit Exponent ohne "+". */
	private static String text(String format, double zahl, int stellen) {
		// new BigDecimal(zahl) takes the exact binary value. It is then rounded to stellen + 1
		// significant digits, which %E shows as one leading digit and stellen fraction digits.
		// Example: text("%.1E", 1024, 1) rounds to 1.0E3, which formats as "1.0E+03" and becomes
		// "1.0E03"; a negative exponent keeps its "-".
		BigDecimal wert = new BigDecimal(zahl).round(new MathContext(stellen + 1, RoundingMode.HALF_EVEN));
		return String.format(Locale.ROOT, format, wert).replace("E+", "E");
	}

	private static String koordinate(double zahl) {
		// Always signed, with 16 significant digits. Example: -0.5 becomes
		// "-5.000000000000000E-01".
		return text("%+.15E", zahl, 15);
	}

	private static Object feld(Object objekt, String name) throws ReflectiveOperationException {
		Field feld = objekt.getClass().getDeclaredField(name);
		feld.setAccessible(true);
		return feld.get(objekt);
	}

	/** Der Text des Messwerts, dessen Zeile mit dem Titel beginnt. */
	private static String wert(Container behaelter, String titel) {
		// The label is the first component of the Messwert's parent row. The first row whose label
		// starts with the title wins, so titles must be distinct prefixes.
		for (Messwert messwert : komponenten(behaelter, Messwert.class))
			if (((JLabel) messwert.getParent().getComponent(0)).getText().startsWith(titel))
				return messwert.getText();
		return fail("kein Messwert " + titel);
	}

	private static Inspektor inspektor(Programm programm, String art) {
		// Matches only windows owned by the main window whose title contains the given text.
		for (Window fenster : programm.fenster.getOwnedWindows())
			if (fenster instanceof Inspektor inspektor && inspektor.getTitle().contains(art))
				return inspektor;
		return fail("kein Inspektor " + art);
	}

	private static void maus(Component leinwand, int art, Point punkt) {
		// A synthetic event with the current time, no modifiers and click count 0. It is
		// dispatched directly, not queued.
		leinwand.dispatchEvent(new MouseEvent(leinwand, art, System.currentTimeMillis(), 0, punkt.x, punkt.y, 0, false));
	}

	@Test
	void tafelUndEingabeZeigenGitterLimitUndSichtfensterDesLaufs() throws Exception {
		Programm programm = Programm.starte();
		// The last request kept by Kalkulator after the first computation supplies the grid size
		// and the configuration the windows should show.
		Object antrag = feld(programm.kalkulator, "altantrag");
		Dimension gitter = (Dimension) feld(antrag, "rechengroesse");
		Object konfiguration = feld(antrag, "konfiguration");
		double a0 = (double) feld(konfiguration, "a0");
		double b0 = (double) feld(konfiguration, "b0");
		float pxs = (float) feld(konfiguration, "pxs");
		int limit = (int) feld(konfiguration, "iterationslimitoptimum");
		// Wie Kalkulator: Ausdehnung als float
		float breite = gitter.width * pxs;
		float hoehe = gitter.height * pxs;
		// The limit is shown as a power of two plus its value. Example: 1024 has 10 trailing
		// zeros, giving "2^10=1.0E03".
		String limittext = String.format("2^%02d=", Integer.numberOfTrailingZeros(limit)) + text("%.1E", limit, 1);

		Tafel tafel = programm.fenster(Tafel.class);
		edt(() -> {
			assertEquals(Integer.toString(gitter.width), wert(tafel, "m = "));
			assertEquals(Integer.toString(gitter.height), wert(tafel, "n = "));
			assertEquals(limittext, wert(tafel, "#!: "));
			// Tafel wraps each coordinate in HTML with an empty subscript, while
			// Definitionseingabe below shows plain text.
			assertEquals("<html>" + koordinate(a0) + "<sub> </sub></html>", wert(tafel, "<html>a<sub>1"));
			// Upper bounds add the float extent to the double origin.
			assertEquals("<html>" + koordinate(a0 + breite) + "<sub> </sub></html>", wert(tafel, "<html>a<sub>2"));
			assertEquals("<html>" + koordinate(b0) + "<sub> </sub></html>", wert(tafel, "<html>b<sub>1"));
			assertEquals("<html>" + koordinate(b0 + hoehe) + "<sub> </sub></html>", wert(tafel, "<html>b<sub>2"));
			return null;
		});

		Definitionseingabe eingabe = programm.fenster(Definitionseingabe.class);
		edt(() -> {
			assertEquals(limittext, wert(eingabe, "#!: "));
			// The pixel size is shown with four significant digits.
			assertEquals(text("%.3E", pxs, 3), wert(eingabe, "d = "));
			assertEquals(koordinate(a0), wert(eingabe, "a1 = "));
			assertEquals(koordinate(a0 + breite), wert(eingabe, "a2 = "));
			assertEquals(koordinate(b0), wert(eingabe, "b1 = "));
			assertEquals(koordinate(b0 + hoehe), wert(eingabe, "b2 = "));
			return null;
		});
	}

	@Test
	void pipetteZeigtDenPunktUnterDerMausUndLeertSichBeimVerlassen() throws Exception {
		Programm programm = Programm.starte();
		programm.klicke("Pipette");
		// The Pipette command opens an Inspektor whose title contains "Parameter".
		Inspektor pipette = inspektor(programm, "Parameter");
		Point punkt = new Point(40, 30);
		edt(() -> {
			maus(programm.leinwand, MouseEvent.MOUSE_MOVED, punkt);
			// The expected parameter is looked up for the same pixel the pointer was moved to.
			Kalkulator.Parameter parameter = programm.kalkulator.parameter(new Leinwand.Zeiger(punkt, null, 0));
			assertEquals(koordinate(parameter.ort().getX()), wert(pipette, "a = "));
			assertEquals(koordinate(parameter.ort().getY()), wert(pipette, "b = "));
			float nu = parameter.charakteristik().nu;
			assertTrue(nu > 0);
			// nu is compared with a relative tolerance of one millionth, since the text carries
			// only its printed digits.
			assertEquals(nu, Double.parseDouble(wert(pipette, "nu")), 1e-6 * nu);
			// Die Werte passen ungekürzt in die Breite ihres Musters.
			for (Messwert messwert : komponenten(pipette, Messwert.class))
				assertTrue(messwert.getFontMetrics(messwert.getFont()).stringWidth(messwert.getText()) <= messwert.getWidth());

			// Leaving the canvas must empty all three values, not keep the last ones.
			maus(programm.leinwand, MouseEvent.MOUSE_EXITED, punkt);
			assertEquals("", wert(pipette, "a = "));
			assertEquals("", wert(pipette, "b = "));
			assertEquals("", wert(pipette, "nu"));
			return null;
		});
	}

	@Test
	void zentrumZeigtDenNukleusZuEinemPunktDerHauptkardioide() throws Exception {
		Programm programm = Programm.starte();
		programm.klicke("Zentrum");
		Inspektor zentrum = inspektor(programm, "Zentrum");
		edt(() -> {
			// 0.1 + 0.1i lies in the main cardioid, whose nucleus is 0, so both coordinates should
			// approach 0.
			maus(programm.leinwand, MouseEvent.MOUSE_MOVED, programm.ausschnitt.darstellungspunkt(new Point2D.Double(0.1, 0.1)));
			return null;
		});
		// Der Nukleus wird im Hintergrund gesucht.
		long ende = System.currentTimeMillis() + 30_000;
		String a, b;
		do {
			Thread.sleep(50);
			a = edt(() -> wert(zentrum, "a = "));
			b = edt(() -> wert(zentrum, "b = "));
		} while ((a.isEmpty() || Math.abs(Double.parseDouble(a)) > 1e-9) && System.currentTimeMillis() < ende);
		assertEquals(0, Double.parseDouble(a), 1e-9);
		assertEquals(0, Double.parseDouble(b), 1e-9);
	}
}
