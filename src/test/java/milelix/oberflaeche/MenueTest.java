/*
 * Checks the menu against the program's actions and options. Every switch, quality and command
 * must have a menu item of the right kind, enabled items must match their action, and keyboard
 * shortcuts must be unique. Clicking switches must change the calculator's Option and the canvas
 * Parameter, qualities must exclude one another, and pan and zoom commands must move or scale the
 * view rectangle. Option and Parameter are read by reflection from the calculator and from the
 * canvas model. The program is started once, so state carries over between tests.
 */
package milelix.oberflaeche;

import static milelix.Programm.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import milelix.Programm;
import milelix.berechnung.Option;
import milelix.farbe.Parameter;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenueTest {
	/**
	 * On/off switches, each expected as a check-box menu item.
	 */
	private static final List<String> SCHALTER = List.of("Farbgestaltung", "Prinzipien", "Tafel", "Pipette",
			"Zentrum", "Andreaskreuz", "Multiplikatoren", "Zentrumdetektion", "Abstandschätzung", "Scheibe",
			"Innenblockschätzung", "Antialiasing", "Außenblockschätzung", "Bildfrequenzoptimierung",
			"Distanzschätzung", "Geschwindigkeit", "Innendetektion", "Körper-Kopf-Erkennung", "Schrittschätzung",
			"Vorschau", "Zentrumhervorhebung");
	/**
	 * Order must match Option.Qualitaet.values(), because the quality test maps a name to its enum
	 * constant by list position.
	 */
	private static final List<String> QUALITAETEN = List.of("Automatik", "Benutzer", "Optimum");
	/**
	 * Plain commands, including the short symbol keys for moving and zooming, each looked up with
	 * programm.punkt.
	 */
	private static final List<String> KOMMANDOS = List.of("Eingabe", "Export", "Import", "Foto", "Info",
			"Abbruch", "Ende", "Erhöhung", "Reduktion", "Standard", "Anpassung", "Ab", "Auf",
			"<", ">", "H", "R", "<<", ">>", "HH", "RR", "O", "+", "-", "++", "--", "/", "//", "*", "**");

	private static Programm programm;
	private static Option option;
	private static Parameter parameter;

	@BeforeAll
	static void starte() throws Exception {
		programm = Programm.starte();
		option = (Option) feld(programm.kalkulator, "option");
		parameter = (Parameter) feld(feld(programm.leinwand, "modell"), "parameter");
	}

	private static Object feld(Object objekt, String name) throws ReflectiveOperationException {
		Field feld = objekt.getClass().getDeclaredField(name);
		feld.setAccessible(true);
		return feld.get(objekt);
	}

	/** Klickt den Punkt und liefert das Sichtfenster der danach angestoßenen Berechnung. */
	private static Rectangle2D sichtfenster(String kommando) throws Exception {
		programm.klicke(kommando);
		programm.warte();
		return programm.sichtfenster();
	}

	@Test
	void jedeAktionUndJedesKommandoHatEinenPunkt() throws Exception {
		edt(() -> {
			// HashSet.add returns false for a KeyStroke already seen, so a shortcut used by two
			// items fails with the command's name.
			Set<KeyStroke> tasten = new HashSet<>();
			List<String> alle = new ArrayList<>(SCHALTER);
			alle.addAll(QUALITAETEN);
			alle.addAll(KOMMANDOS);
			for (String kommando : alle) {
				JMenuItem punkt = programm.punkt(kommando);
				if (SCHALTER.contains(kommando))
					assertInstanceOf(JCheckBoxMenuItem.class, punkt, kommando);
				if (QUALITAETEN.contains(kommando))
					assertInstanceOf(JRadioButtonMenuItem.class, punkt, kommando);
				// Items without an action skip the enabled check.
				if (punkt.getAction() != null)
					assertEquals(punkt.getAction().isEnabled(), punkt.isEnabled(), kommando);
				if (punkt.getAccelerator() != null)
					assertTrue(tasten.add(punkt.getAccelerator()), "doppelte Taste bei " + kommando);
			}
			// Eingabe is expected to be locked in the starting state.
			assertFalse(programm.punkt("Eingabe").isEnabled());
			return null;
		});
	}

	@Test
	void abstandschaetzungSetztOptionUndRechnetNeu() throws Exception {
		int laeufe = programm.laeufe();
		programm.klicke("Abstandschätzung");
		// The option flag is checked before waiting, so the click must set it at once, not after
		// the run.
		assertTrue(edt(() -> option.abstandschaetzung));
		programm.warte();
		// A strictly higher run count shows that the click started a recomputation.
		assertTrue(programm.laeufe() > laeufe);
	}

	@Test
	void qualitaetenSchliessenEinanderAus() throws Exception {
		for (String gewaehlt : List.of("Optimum", "Benutzer", "Automatik")) {
			programm.klicke(gewaehlt);
			programm.warte();
			edt(() -> {
				for (String qualitaet : QUALITAETEN)
					assertEquals(qualitaet.equals(gewaehlt), programm.punkt(qualitaet).isSelected(), qualitaet);
				// The name is mapped by position, e.g. Automatik to values()[0] and Optimum to
				// values()[2].
				assertEquals(Option.Qualitaet.values()[QUALITAETEN.indexOf(gewaehlt)], option.qualitaet);
				return null;
			});
		}
	}

	@Test
	void antialiasingNurImVollstaendigenBetrieb() throws Exception {
		assertFalse(edt(() -> programm.punkt("Antialiasing").isEnabled()));
	}

	@Test
	void verschiebungUndZoomVeraendernDasSichtfenster() throws Exception {
		var bildschirm = Toolkit.getDefaultToolkit().getScreenSize();
		// The pointer goes to the bottom right corner and the window to the origin, so the view
		// checks below run with the pointer outside the canvas, as the null mouse position
		// confirms.
		new Robot().mouseMove(bildschirm.width - 1, bildschirm.height - 1);
		edt(() -> {
			programm.fenster.setLocation(0, 0);
			return null;
		});
		assertNull(edt(() -> programm.leinwand.getMousePosition()));

		// Anpassung provides the baseline rectangle for the moves that follow.
		Rectangle2D vorher = sichtfenster("Anpassung");
		Rectangle2D verschoben = sichtfenster("<");
		// "<" moves the view left by a sixteenth of its width and keeps y and size, e.g. width 3.2
		// gives x smaller by 0.2; the tolerances are 0.1 % of the size.
		assertEquals(vorher.getX() - vorher.getWidth() / 16, verschoben.getX(), vorher.getWidth() * 1e-3);
		assertEquals(vorher.getY(), verschoben.getY(), vorher.getHeight() * 1e-3);
		assertEquals(vorher.getWidth(), verschoben.getWidth(), vorher.getWidth() * 1e-3);

		Rectangle2D gezoomt = sichtfenster("+");
		// "+" halves the width about the same centre, with the centre allowed to differ by 1 % of
		// the size.
		assertEquals(verschoben.getWidth() / 2, gezoomt.getWidth(), verschoben.getWidth() * 1e-3);
		assertEquals(verschoben.getCenterX(), gezoomt.getCenterX(), verschoben.getWidth() * 1e-2);
		assertEquals(verschoben.getCenterY(), gezoomt.getCenterY(), verschoben.getHeight() * 1e-2);
	}

	@Test
	void prinzipienSchaltenOptionUndFarbdarstellung() throws Exception {
		// Two clicks first switch the principles on and then off again, so the assumed off state
		// is restored for the other tests.
		for (boolean erwartet : new boolean[] { true, false }) {
			programm.klicke("Prinzipien");
			assertEquals(erwartet, edt(() -> option.prinzipien));
			// The same click must switch both the calculator option and the colour parameter.
			assertEquals(erwartet, edt(() -> parameter.prinzipdarstellung));
			programm.warte();
		}
	}
}
