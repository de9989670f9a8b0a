/*
 * Exercises the colour design window of one program started once for all tests, so each test sees
 * the state the earlier ones left. Greyscale and the shift slider must recolour the canvas without
 * starting a computation, which is shown by an unchanged run count from laeufe. The contour radio
 * buttons must follow the computation menu switches. An import event must set the controls from
 * the parameters without rounding the parameter values. Helpers find controls by button text or by
 * border title, read the canvas pixels and read private fields by reflection.
 */
package milelix.oberflaeche;

import static milelix.Programm.edt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import milelix.Main;
import milelix.Programm;
import milelix.farbe.Modell;
import milelix.farbe.Parameter;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GestaltungTest {
	private static Programm programm;
	private static Gestaltung gestaltung;

	@BeforeAll
	static void starte() throws Exception {
		programm = Programm.starte();
		gestaltung = programm.fenster(Gestaltung.class);
	}

	/**
	 * Exact text match; orElseThrow fails the test with NoSuchElementException if no radio button
	 * has that text.
	 */
	private static JRadioButton knopf(String text) {
		return Programm.komponenten(gestaltung, JRadioButton.class).stream()
				.filter(k -> k.getText().equals(text)).findFirst().orElseThrow();
	}

	/**
	 * Assumes every slider in the window has a TitledBorder, otherwise the cast throws.
	 */
	private static JSlider regler(String titel) {
		return Programm.komponenten(gestaltung, JSlider.class).stream()
				.filter(r -> ((TitledBorder) r.getBorder()).getTitle().equals(titel)).findFirst().orElseThrow();
	}

	/**
	 * Packed ARGB values row by row with a stride of the image width, so the pixel (x, y) is at
	 * index y * width + x.
	 */
	private static int[] bildpunkte() {
		var bild = programm.leinwand.bild();
		return bild.getRGB(0, 0, bild.getWidth(), bild.getHeight(), null, 0, bild.getWidth());
	}

	/**
	 * Grey means equal red (bits 16–23), green (8–15) and blue (0–7); alpha is ignored, so
	 * 0xFF808080 is grey but 0xFF808081 is not.
	 */
	private static boolean grau(int rgb) {
		return (rgb >> 16 & 0xff) == (rgb >> 8 & 0xff) && (rgb >> 8 & 0xff) == (rgb & 0xff);
	}

	/** Die Anzahl der Berechnungen, sobald ein etwa beantragter Lauf beendet wäre. */
	private static int laeufe() throws Exception {
		// The pause gives a run started by the preceding action time to begin, so warte does not
		// return before it and the count does not miss it.
		Thread.sleep(500);
		programm.warte();
		return programm.laeufe();
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, not its superclasses; setAccessible
	 * allows reading private fields.
	 */
	private static Object feld(Object objekt, String name) throws ReflectiveOperationException {
		Field feld = objekt.getClass().getDeclaredField(name);
		feld.setAccessible(true);
		return feld.get(objekt);
	}

	@Test
	void graustufenFaerbenDieLeinwandOhneNeueBerechnung() throws Exception {
		programm.klicke("Farbgestaltung");
		assertTrue(edt(gestaltung::isVisible));
		int laeufe = laeufe();
		int[] vorher = edt(() -> bildpunkte());
		// Precondition: without coloured pixels beforehand, the greyscale check afterwards would
		// prove nothing.
		assertFalse(Arrays.stream(vorher).allMatch(GestaltungTest::grau));

		int[] nachher = edt(() -> {
			knopf("Graustufen").doClick(0);
			return bildpunkte();
		});
		assertTrue(Arrays.stream(nachher).allMatch(GestaltungTest::grau));
		assertEquals(laeufe, laeufe());
	}

	@Test
	void verschiebungAendertDieAussenfarben() throws Exception {
		int laeufe = laeufe();
		// The plane point (0.3, 0) is mapped to its canvas pixel so one colour can be compared
		// before and after.
		Point aussen = programm.ausschnitt.darstellungspunkt(new Point2D.Double(0.3, 0));
		int vorher = edt(() -> programm.leinwand.bild().getRGB(aussen.x, aussen.y));
		int nachher = edt(() -> {
			JSlider verschiebung = regler("Verschiebung");
			// Adding 25 modulo 100 always changes the value and keeps it below 100, for example 90
			// becomes 15.
			verschiebung.setValue((verschiebung.getValue() + 25) % 100);
			return programm.leinwand.bild().getRGB(aussen.x, aussen.y);
		});
		assertNotEquals(vorher, nachher);
		assertEquals(laeufe, laeufe());
	}

	@Test
	void konturenknoepfeFolgenDenBerechnungsaktionen() throws Exception {
		JRadioButton abstand = knopf("Abstandkonturen");
		JRadioButton multiplikator = knopf("Multiplikatorkonturen");
		// Expected start state: distance contours locked, multiplier contours available.
		assertFalse(edt(abstand::isEnabled));
		assertTrue(edt(multiplikator::isEnabled));

		programm.klicke("Abstandschätzung");
		programm.warte();
		assertTrue(edt(abstand::isEnabled));

		// Ohne Multiplikatoren wird auch die Abstandschätzung gesperrt und abgewählt.
		programm.klicke("Multiplikatoren");
		programm.warte();
		assertFalse(edt(multiplikator::isEnabled));
		assertFalse(edt(abstand::isEnabled));

		// Turning multipliers back on does not restore the distance estimate, so its contour
		// button stays locked.
		programm.klicke("Multiplikatoren");
		programm.warte();
		assertTrue(edt(multiplikator::isEnabled));
		assertFalse(edt(abstand::isEnabled));
	}

	@Test
	void importStelltDieReglerOhneDieWerteZuRunden() throws Exception {
		// The test changes the same Parameter object that the canvas model holds, then hands it
		// over as an imported definition.
		Object modell = feld(programm.leinwand, "modell");
		Parameter parameter = (Parameter) feld(modell, "parameter");
		edt(() -> {
			parameter.modus = Modell.Modus.LCH;
			parameter.farbperiode = 0.03f;
			parameter.korrektur = 2f;
			parameter.spektrum = 0.333f;
			parameter.verschiebung = 0.777f;
			parameter.frequenzfaktor = 7.4f;
			// The event is built as if the Import action had fired it, with the definition as its
			// new value.
			gestaltung.propertyChange(new PropertyChangeEvent(programm.punkt("Import").getAction(), "Import", null,
					new Main.Definition(null, parameter, null)));
			return null;
		});

		assertTrue(edt(knopf("LCH Farbraum")::isSelected));
		// Slider positions are whole numbers, so they only approximate the float parameters.
		assertArrayEquals(new int[] { 51, 15, 33, 78, 7 }, edt(() -> new int[] { regler("Farbfrequenz").getValue(),
				regler("Korrektur").getValue(), regler("Spektrum").getValue(), regler("Verschiebung").getValue(),
				regler("Frequenzfaktor").getValue() }));
		// The parameters must still hold the exact floats, so setting the sliders must not write
		// rounded slider values back.
		assertArrayEquals(new float[] { 0.03f, 2f, 0.333f, 0.777f, 7.4f }, new float[] { parameter.farbperiode,
				parameter.korrektur, parameter.spektrum, parameter.verschiebung, parameter.frequenzfaktor });
		// Switching the mode to LCH must also replace the model's colourer, checked by the simple
		// class name of its private field.
		assertEquals("LCH", feld(modell, "faerber").getClass().getSimpleName());
	}
}
