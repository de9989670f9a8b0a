/*
 * Checks the computation layer against one running program that all tests share. Points a + bi are
 * mapped to display pixels through Ausschnitt, and Kalkulator is asked for the parameter under a
 * pointer at that pixel. Some tests read the finished image. Some feed Kalkulator a "Parameter"
 * event and collect the "Parameter" and "Zentrum" events it fires. Others build Z, W,
 * Wukleusfinder and Innendetektor directly, without the window. Tests that change options click
 * the same command again, so later checks see the starting configuration.
 */
package milelix.berechnung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import milelix.Programm;
import milelix.oberflaeche.Leinwand;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BerechnungTest {
	/**
	 * Started once before all tests. The starting call waits until the first computation has
	 * ended.
	 */
	private static Programm programm;

	@BeforeAll
	static void starte() throws Exception {
		programm = Programm.starte();
	}

	/**
	 * The result depends on the view at the moment of the call and is a whole pixel, so later
	 * lookups see the pixel's point rather than exactly (a, b).
	 */
	private static Point punkt(double a, double b) {
		return programm.ausschnitt.darstellungspunkt(new Point2D.Double(a, b));
	}

	private static Kalkulator.Parameter parameter(double a, double b) {
		return programm.kalkulator.parameter(new Leinwand.Zeiger(punkt(a, b), null, 0));
	}

	private static float nu(double a, double b) throws Exception {
		// Runs in the event thread because Kalkulator is otherwise used from Swing. Example:
		// nu(0.3, 0) looks up the pixel of 0.3 + 0i and returns its characteristic nu.
		return Programm.edt(() -> parameter(a, b).charakteristik().nu);
	}

	private static void pruefeInnenAussen(String fall) throws Exception {
		// Innen heißt nu <= 0, denn ein erkanntes Zentrum hat nu = -0.
		assertTrue(nu(0, 0) <= 0, fall + ": 0");
		// All four sample points lie on the real axis: 0 and -1 are expected inside, 1 and 0.3
		// outside.
		assertTrue(nu(-1, 0) <= 0, fall + ": -1");
		assertTrue(nu(1, 0) > 0, fall + ": 1");
		assertTrue(nu(0.3, 0) > 0, fall + ": 0.3");
	}

	@Test
	void berechnetUndFaerbtDieStandardansicht() throws Exception {
		pruefeInnenAussen("Standard");
		int innen = Programm.edt(() -> programm.leinwand.bild().getRGB(punkt(0, 0).x, punkt(0, 0).y));
		// Pixels are read in the event thread. The inside pixel must be pure black, and the
		// outside one any colour except black or gray.
		int aussen = Programm.edt(() -> programm.leinwand.bild().getRGB(punkt(0.3, 0).x, punkt(0.3, 0).y));
		assertEquals(Color.BLACK.getRGB(), innen);
		assertNotEquals(Color.BLACK.getRGB(), aussen);
		assertNotEquals(Color.GRAY.getRGB(), aussen);
	}

	/** Fordert das Zentrum zum Parameter an und liefert die gemeldeten Ereignisse. */
	private static List<PropertyChangeEvent> zentrum(Kalkulator.Parameter parameter) throws Exception {
		// The list accepts additions from whichever thread fires the events while the test thread
		// reads it later.
		List<PropertyChangeEvent> ereignisse = new CopyOnWriteArrayList<>();
		Programm.edt(() -> {
			programm.kalkulator.addPropertyChangeListener("Parameter", ereignisse::add);
			programm.kalkulator.addPropertyChangeListener("Zentrum", ereignisse::add);
			// The event is delivered straight to Kalkulator with Verfolgung as its source, so a
			// search starts without any mouse movement.
			programm.kalkulator.propertyChange(new PropertyChangeEvent(programm.verfolgung, "Parameter", null, parameter));
			return null;
		});
		// A fixed pause for the search. Events fired after the listeners are removed below are not
		// collected.
		Thread.sleep(500);
		Programm.edt(() -> {
			// Only registrations whose listener class has this test class as its enclosing class
			// are removed. Named registrations come back as PropertyChangeListenerProxy, which
			// carries the property name needed for removal.
			for (var beobachter : programm.kalkulator.getPropertyChangeListeners())
				if (beobachter instanceof java.beans.PropertyChangeListenerProxy proxy
						&& proxy.getListener().getClass().getEnclosingClass() == BerechnungTest.class)
					programm.kalkulator.removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
			return null;
		});
		return ereignisse;
	}

	private static void pruefeZentrum(double a, double b, double za, double zb) throws Exception {
		var ereignisse = zentrum(Programm.edt(() -> parameter(a, b)));
		// The last "Parameter" event holds the centre that was found; reduce((x, y) -> y) keeps
		// the last one, and orElseThrow fails the test if none came.
		var zentrum = (Kalkulator.Parameter) ereignisse.stream().filter(e -> e.getPropertyName().equals("Parameter"))
				.reduce((x, y) -> y).orElseThrow().getNewValue();
		assertEquals(za, zentrum.ort().getX(), 1e-4, a + "+" + b + "i");
		assertEquals(zb, zentrum.ort().getY(), 1e-4, a + "+" + b + "i");
		assertTrue(ereignisse.stream().anyMatch(e -> e.getPropertyName().equals("Zentrum") && e.getNewValue() != null));
	}

	@Test
	void findetDasZentrumNaheDemPunkt() throws Exception {
		// Jedes Zentrum unterscheidet sich vom vorigen, sonst bleibt "Zentrum" aus.
		pruefeZentrum(-0.6, 0.2, 0, 0);
		pruefeZentrum(-1, 0.1, -1, 0);
		pruefeZentrum(0.1, 0.1, 0, 0);
		// The expected centre -0.1226 + 0.7449i is given to four decimals, within the 1e-4
		// tolerance.
		pruefeZentrum(-0.12, 0.74, -0.1226, 0.7449);
		// Außen oder unbestimmt: kein Zentrum
		for (var parameter : List.of(Programm.edt(() -> parameter(1, 0)), new Kalkulator.Parameter(
				new Charakteristik(Charakteristik.NU_UNBESTIMMT, Charakteristik.LQ_UNBESTIMMT, 0), new Point2D.Double(-0.6, 0.2))))
			assertTrue(zentrum(parameter).stream().allMatch(e -> e.getNewValue() == null));
	}

	@Test
	void wMitProbebahnFindetDenAnziehendenZyklus() {
		var z = new Z(0);
		// The point -1 + 0.1i lies within 0.25 of -1, the disk of parameters with an attracting
		// 2-cycle. W is therefore expected to converge to a hyperbolic cycle.
		z.parametrisiere(-1, 0.1);
		var t = new Z(0, z);
		var w = new W(t, new Dz(t), 1e-12);
		var finder = Wukleusfinder.erzeuge(w, null, true);
		finder.initialisiere();
		finder.finde(2);
		assertTrue(w.konvergent());
		assertTrue(w.hyperbolisch());
	}

	@Test
	void innendetektorErkenntNurAngezogeneBahnen() {
		// a, b, innen (1) oder außen (0)
		for (double[] c : new double[][] { { 0, 0, 1 }, { -0.6, 0.2, 1 }, { 0.2, 0.3, 1 }, { 1, 0, 0 }, { 0.3, 0, 0 }, { -2.1, 0, 0 } }) {
			// Each point gets a fresh Z and detector. The loop parametrises, takes Z's first step,
			// then starts the detector, and in each round advances the detector before Z.
			var z = new Z();
			var detektor = Innendetektor.erzeuge(z, true);
			z.parametrisiere(c[0], c[1]);
			z.starte1();
			detektor.starte();
			boolean innen = false;
			// The loop stops on detection, on escape or after 100000 rounds. A point with neither
			// outcome fails both assertions below.
			for (int i = 0; i < 100_000 && !innen && !z.gefluechtet(); i++) {
				detektor.iteriere();
				z.iteriere();
				innen = detektor.innen();
			}
			assertEquals(c[2] == 1, innen, c[0] + "+" + c[1] + "i");
			// Inside and escape must exclude each other: outside points have to escape and inside
			// points must not.
			assertEquals(c[2] == 0, z.gefluechtet());
		}
		// A detector created with false reports no interior and leaves its multiplier
		// undetermined, without iterating.
		var aus = Innendetektor.erzeuge(new Z(), false);
		assertFalse(aus.innen());
		assertTrue(Charakteristik.unbestimmt(aus.mulq()));
	}

	@Test
	void jedeOptionBerechnetInnenUndAussenRichtig() throws Exception {
		for (String kommando : List.of("Abstandschätzung", "Zentrumdetektion", "Innenblockschätzung", "Außenblockschätzung",
				"Distanzschätzung", "Innendetektion", "Körper-Kopf-Erkennung", "Schrittschätzung", "Bildfrequenzoptimierung",
				"Geschwindigkeit", "Vorschau", "Prinzipien", "Multiplikatoren")) {
			// Each command is clicked, the recomputation is awaited, and the four sample points
			// are checked. The second click is expected to undo the first, so every option is
			// tested on the starting configuration alone.
			programm.klicke(kommando);
			programm.warte();
			pruefeInnenAussen(kommando);
			programm.klicke(kommando);
			programm.warte();
		}
	}
}
